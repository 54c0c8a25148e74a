/*
 * Maps each AstroTypes.CelestialBody value to an object that computes that body's positions. Both
 * Sun values and EARTH return shared singletons. The planets and EMB each get a new Vsop87Body
 * built from the enum value. The three Moon values get a new LunarLibration, PLUTO gets a
 * PlutoEphemeris and STAR gets an empty OrbitingBody.
 */
package ephemeris;

import java.io.IOException;
import utils.AstroTypes;

/**
 * Crea el cos corresponent a cada tipus de cos celeste per al càlcul de les seves posicions.
 */
public class BodyFactory {

    /**
     * Returns null for any value not listed here, and also when construction throws IOException or
     * ClassNotFoundException, so callers must check the result for null. A null argument throws on
     * the first equals call.
     */
    public static CelestialBody createBody(AstroTypes.CelestialBody body) throws Exception {
        try {
            if (body.equals(AstroTypes.CelestialBody.SUN)) {
                return  Sun.getInstance();
            } else if (body.equals(AstroTypes.CelestialBody.SUN_MEEUS)) {
                return Sun.getInstance();
            } else if (body.equals(AstroTypes.CelestialBody.MERCURY)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.CelestialBody.VENUS)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.CelestialBody.EARTH)) {
                return Terra.getInstance();
            } else if (body.equals(AstroTypes.CelestialBody.MARS)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.CelestialBody.JUPITER)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.CelestialBody.SATURN)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.CelestialBody.URANUS)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.CelestialBody.NEPTUNE)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.CelestialBody.EMB)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.CelestialBody.MOON_ELP2000_82B)) {
                // None of the three Moon variants is passed to the constructor, so all three yield
                // equivalent objects.
                return new LunarLibration();
            } else if (body.equals(AstroTypes.CelestialBody.MOON_ELP_MPP02)) {
                return new LunarLibration();
            } else if (body.equals(AstroTypes.CelestialBody.MOON_MEEUS)) {
                return new LunarLibration();
            } else if (body.equals(AstroTypes.CelestialBody.PLUTO)) {
                return new PlutoEphemeris();
            } else if (body.equals(AstroTypes.CelestialBody.STAR)) {
                return new OrbitingBody();
            }
        } catch (IOException e) {
            // The stack trace is printed and control falls through to the final return null.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
