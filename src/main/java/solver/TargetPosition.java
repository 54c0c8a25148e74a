package solver;

import astro.Angle;
import geometry.Vector3;
import eclipse.EclipseCalculator;
import utils.AstroTypes;
import utils.Axis;

/**
 * Root function for the moment a given location touches the shadow.
 */
public class TargetPosition extends RootFinder
{
    private final EclipseCalculator calculator;
    private final double latitude, longitude;
    private Angle[] opticalLibration = null;
    private double axisAngle = 0;
    private Angle r0 = null;

    /**
     * @param calculator the eclipse calculator providing the shadow and ephemeris.
     * @param longitude the longitude of the location.
     * @param latitude  the latitude of the location.
     */
    public TargetPosition(EclipseCalculator calculator, double longitude, double latitude)
    {
        this.calculator = calculator;
        this.longitude = longitude;
        this.latitude = latitude;

        // Ephemeris values are fixed at the clock's current day when the object is built, and
        // evaluate only varies the shadow.
        double jd = calculator.position.getJulianDay();

        try
        {
            opticalLibration = calculator.frame.libration(jd, AstroTypes.MagnitudeType.OPTICA);

            axisAngle = calculator.frame.axisPositionAngle(jd);
            r0 = new Angle(Math.toRadians(calculator.evaluatePoly2(jd) / 3600D));
        }
        catch(Exception exception)
        {
             // After a failure the libration and radius stay null and the axis angle stays 0, so
             // evaluate cannot run.
             exception.printStackTrace();
        }
    }

    @Override
    public double evaluate(double gast)
    {
        double u = Math.sin(longitude - opticalLibration[0].radians) * Math.cos(latitude)  ;
        double v = Math.sin(latitude) * Math.cos(opticalLibration[1].radians)
                                - Math.cos(latitude) * Math.cos(longitude - opticalLibration[0].radians) * Math.sin(opticalLibration[1].radians);

        Vector3 u_vector = new Vector3(u * r0.radians, v * r0.radians, 0).rotate(Axis.Z, axisAngle);

        double x0 = calculator.evaluatePoly0(gast), y0 = calculator.evaluatePoly1(gast);
        double dx = -x0 + u_vector.getX();
        double dy = y0 + u_vector.getY();

        double arcseconds = calculator.evaluatePoly4(gast);
        // Converts the shadow radius from arcseconds to radians. For example, 36 arcsec is 0.01°,
        // about 1.745e-4 rad.
        double radians = Math.toRadians(arcseconds / 3600D);

        // squared distance from the shadow axis minus the squared shadow radius
        return dx * dx + dy * dy - radians * radians;
    }
}
