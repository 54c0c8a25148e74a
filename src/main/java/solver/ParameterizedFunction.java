package solver;

import eclipse.ShadowOutlineTracer;
import eclipse.SolarEclipse;
import roots.UnivariateFunction;
import utils.AstroTypes;

/**
 * Adapts the model's discriminant to a one-variable function of x.
 */
public class ParameterizedFunction implements UnivariateFunction
{
    private final ShadowOutlineTracer model;
    private AstroTypes.ShadowType parameters;
    private double offset;

    public ParameterizedFunction(SolarEclipse eclipse, ShadowOutlineTracer model)
    {
        this.model = model;
    }

    @Override
    public double evaluate(double x)
    {
        return model.discriminant(offset, x, parameters);
    }

    /**
     * Must be called before evaluate. Otherwise parameters is null and offset is 0.
     */
    public void setState(double offset, AstroTypes.ShadowType parameters)
    {
        this.offset = offset;
        this.parameters = parameters;
    }
}
