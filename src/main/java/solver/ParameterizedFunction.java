/*
 * Presents the shadow tracer's discriminant as a function of one variable, x. The offset and
 * shadow type are fixed beforehand by setState.
 */
package solver;

import eclipse.ShadowOutlineTracer;
import eclipse.SolarEclipse;
import roots.UnivariateFunction;
import utils.AstroTypes;

public class ParameterizedFunction implements UnivariateFunction
{
    private final ShadowOutlineTracer model;
    private AstroTypes.ShadowType shadowType;
    private double offset;

    public ParameterizedFunction(SolarEclipse eclipse, ShadowOutlineTracer model)
    {
        this.model = model;
    }

    @Override
    public double evaluate(double x)
    {
        // Uses the offset and shadow type from the latest setState call, so the same instance
        // serves any number of evaluations per setting.
        return model.discriminant(offset, x, shadowType);
    }

    /**
     * Must be called before evaluate. Otherwise shadowType is null and offset is 0.
     */
    public void setState(double offset, AstroTypes.ShadowType shadowType)
    {
        this.offset = offset;
        this.shadowType = shadowType;
    }
}
