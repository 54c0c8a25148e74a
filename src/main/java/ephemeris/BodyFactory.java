package ephemeris;

import java.io.IOException;
import utils.AstroTypes;

/**
 * Crea el cos corresponent a cada tipus de cos celeste per al càlcul de les seves posicions.
 */
public class BodyFactory {

    /**
     * SUN and EARTH return shared single instances, and all other types get a new object.
     * IOException and ClassNotFoundException are printed and give null, as does any type not
     * listed. Other exceptions propagate.
     */
    public static CelestialBody createBody(AstroTypes.BodyType body) throws Exception {
        try {
            if (body.equals(AstroTypes.BodyType.SUN)) {
                return  AppContext.getInstance();
            } else if (body.equals(AstroTypes.BodyType.SUN_MEEUS)) {
                return new SunMeeusBody();
            } else if (body.equals(AstroTypes.BodyType.MERCURY)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.BodyType.VENUS)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.BodyType.EARTH)) {
                return Terra.getInstance();
            } else if (body.equals(AstroTypes.BodyType.MARS)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.BodyType.JUPITER)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.BodyType.SATURN)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.BodyType.URANUS)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.BodyType.NEPTUNE)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.BodyType.EMB)) {
                return new Vsop87Body(body);
            } else if (body.equals(AstroTypes.BodyType.MOON_ELP2000_82B)) {
                return new MoonElp2000Body();
            } else if (body.equals(AstroTypes.BodyType.MOON_ELP_MPP02)) {
                return new MoonElpMpp02Body(true);
            } else if (body.equals(AstroTypes.BodyType.MOON_MEEUS)) {
                return new BaseEphemeris();
            } else if (body.equals(AstroTypes.BodyType.PLUTO)) {
                return new PlutoEphemeris();
            } else if (body.equals(AstroTypes.BodyType.STAR)) {
                return new OrbitingBody();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
