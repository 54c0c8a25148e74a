package ephemeris;

import astro.Angle;
import astro.Position;
import geometry.Vector3;
import utils.AstroTypes;
import utils.AstroTypes.DistanceUnit;
import utils.AstroTypes.EpochType;
import utils.AstroTypes.OriginCenter;
import utils.Angles;

/**
 * Classe principal per a la representació de cossos celestes. Proporciona mètodes per realitzar diverses transformacions a les posicions dels cossos celestes.
 * <p>
 * Declara el mètode getBarycentricPosition que calcula la posició barycèntrica d'un cos en un instant de temps J2000 determinat.
 * <p>
 * Aquest mètode s'ha d'implementar a les diferents classes que deriven directament de {@code CelestialBody}.
 */
public abstract class CelestialBody {
    protected boolean visible;
    double magnitude;
    String name;
    public double radius;

    private double apparentLongitude;
    private double apparentLatitude;

    final boolean fixedPosition;
    final boolean lightTimeCorrected;
    AstroTypes.EpochType referenceFrame;

    /**
     * referenceFrame stays null until a subclass sets it, and it is passed as is to
     * Angles.convertEpoch.
     */
    public CelestialBody() {
        referenceFrame = null;
        lightTimeCorrected = true;
        fixedPosition = false;
        visible = true;
        magnitude = 0;
    }

    public double getApparentLongitude() {
        return apparentLongitude;
    }

    /**
     * Returns the length of the position about the chosen origin, converted from AU. center must
     * be BARYCENTER, HELIOCENTER or GEOCENTER, since any other value leaves v null before length()
     * is called.
     */
    double distance(double julian, OriginCenter center, DistanceUnit unit) throws Exception {
        Vector3 v = null;

        if (center.equals(OriginCenter.BARYCENTER)) {
            v = getBarycentricPosition(julian);
        } else if (center.equals(OriginCenter.HELIOCENTER)) {
            v = getHeliocentricPosition(julian);
        } else if (center.equals(OriginCenter.GEOCENTER)) {
            v = getGeocentricPosition(julian);
        }

        double distance = v.length();
        // Factors are metres per AU (1.4959787066E11), per parsec and per light year. For 1 AU, KM
        // gives 149597870.66 and PC gives about 4.848E-6. Any other unit, such as UA, returns the
        // AU value unchanged.
        if (unit.equals(DistanceUnit.M)) {
            distance = distance * 1.4959787066E11;
        } else if (unit.equals(DistanceUnit.KM)) {
            distance = (distance * 1.4959787066E11) / 1000;
        } else if (unit.equals(DistanceUnit.PC)) {
            distance = (distance * 1.4959787066E11) / 3.085677582E16;
        } else if (unit.equals(DistanceUnit.AL)) {
            distance = (distance * 1.4959787066E11) / 9.46073047E15;
        }
        return distance;
    }

    double distanceFromEarth(double julian, DistanceUnit unit) throws Exception {
        return distance(julian, OriginCenter.GEOCENTER, unit);
    }

    /**
     * Calcula la posició barycèntrica d'aquest cos en un instant de temps donat.
     * <p>
     * Aquest mètode s'ha d'implementar a les diferents classes que deriven directament de {@code CelestialBody}.
     *
     * @param julianDate Dia Julià J2000.
     * @return Vector3 que indica la posició barycèntrica del cos, en Unitats Astronòmiques.
     * @see geometry.Vector3
     */
    protected abstract Vector3 getBarycentricPosition(double julianDate) throws Exception;

    /**
     * Corregeix la deflexió gravitatòria de la llum produïda pel Sol.
     *
     * @param julianDate Dia Julià J2000.
     * @param position   Objecte {@code Vector3} que indica la posició d'aquest cos, en Unitats Astronòmiques.
     * @return Objecte {@code Vector3} amb la posició corregida del cos, en Unitats Astronòmiques.
     * @see geometry.Vector3
     */
    Vector3 correctLightDeflection(double julianDate, Vector3 position) throws Exception {
        // The caller's vector is copied as a unit vector, so position is left unchanged.
        Vector3 correctedPosition = position.copy().normalize();

        // This is the body's direction as seen from the Sun, normalized to a unit vector before
        // the dot products.
        Vector3 sunPos = getPositionFrom(julianDate, OriginCenter.HELIOCENTER);
        sunPos.normalize();

        Vector3 tmp2 = Terra.getInstance().getHeliocentricPosition(julianDate);
        tmp2.normalize();

        // 2.65424876E20 is about twice the Sun's gravitational parameter and 8.987551787368176E16
        // is c squared in m²/s². With Earth at 1 AU this gives about 1.974E-8 rad.
        double tmp1 = 2.65424876E20 / (8.987551787368176E16 * Terra.getInstance().distance(julianDate, OriginCenter.HELIOCENTER, DistanceUnit.M));
        double p = (1.0 + sunPos.dot(tmp2));
        double q = correctedPosition.dot(sunPos);
        double r = (tmp2.dot(correctedPosition));

        tmp2.scale(q);
        sunPos.scale(r);
        tmp2.subtract(sunPos);
        tmp2.scale(tmp1 / p);
        correctedPosition.add(tmp2);

        correctedPosition.scale(position.length());

        return correctedPosition;
    }

    /**
     * Corregeix l'efecte de l'aberració de la llum.
     *
     * @param julianDate           Dia Julià J2000.
     * @param position             Objecte {@code Vector3} que indica la posició d'aquest cos, en Unitats Astronòmiques.
     * @param observerVelocity     Velocitat de l'observador, en fracció de la velocitat de la llum.
     * @param relativistic         Si s'aplica la fórmula relativista.
     * @return Objecte {@code Vector3} que indica la posició aparent del cos, en Unitats Astronòmiques.
     * @see geometry.Vector3
     */
    Vector3 applyAberration(double julianDate, Vector3 position, Vector3 observerVelocity, boolean relativistic) throws Exception {
        // observerVelocity is in units of c. Both vectors are changed in
        // place, and callers rely on position being modified.
        if (relativistic) {
            // This is sqrt(1 - v²), the reciprocal of the Lorentz factor.
            double gamma = Math.sqrt(1 - observerVelocity.lengthSquared());
            double beta = position.copy().dot(observerVelocity);
            position.scale(gamma);
            observerVelocity.scale((beta / (1 + gamma) + 1) * distanceFromEarth(julianDate, DistanceUnit.UA));
            position.add(observerVelocity);
            position.scale(1 / (1 + beta));
        } else {
            // Classical form: it shifts the position by v/c times the geocentric distance in AU.
            observerVelocity.scale(distanceFromEarth(julianDate, DistanceUnit.UA));
            position.add(observerVelocity);
        }
        return position;
    }

    /**
     * Calcula la posició del cos respecte del centre indicat, corregida pel temps de llum.
     */
    Vector3 getPositionFrom(double julianDate, OriginCenter center) throws Exception {
        // Each pass moves the date back by the light travel time for the current distance. For 1
        // AU that is about 499 s, or 0.005776 days.
        Vector3 position;
        double distance = distanceFromEarth(julianDate, DistanceUnit.M);

        int counter = 0;

        double newJulianDate;
        do {
            double time = distance / 2.99792458E08;
            newJulianDate = julianDate - time / 86400.0;
            double distance2 = distanceFromEarth(newJulianDate, DistanceUnit.M);
            counter++;
            // Iteration stops once the distance changes by no more than 1 mm, or after 20 passes.
            if (!(Math.abs(distance2 - distance) > 0.001) || counter >= 20) {
                break;
            }
            distance = distance2;
        } while (true);

        // The body is taken at the retarded date, but the centre below is taken at the observation
        // date.
        position = getBarycentricPosition(newJulianDate);

        // HELIOCENTER subtracts the Sun's position and any other centre subtracts
        // Earth's. The centre is first brought from J2000 into this body's frame.
        Vector3 centerPosition = (center.equals(OriginCenter.HELIOCENTER) ? Sun.getInstance() : Terra.getInstance()).getBarycentricPosition(julianDate);
        Angles.convertEpoch(centerPosition, julianDate, EpochType.J2000, this.referenceFrame);
        position.subtract(centerPosition);

        return position;
    }

    /**
     * Obté les coordenades del cos en un temps determinat per a l'observador indicat.
     * <p>
     * Utilitza el mètode {@code getTopocentricPosition} per obtenir la posició topocèntrica.
     *
     * @param julian   Dia Julià J2000.
     * @param location Objecte tipus {@code Position} que indica les coordenades terrestres de l'observador.
     * @return Objecte tipus {@code Coordinates} amb les coordenades del cos subjecte.
     * @see Position
     * @see Coordinates
     */
    public astro.CelestialBody getCoordinates(double julian, Position location) throws Exception {
        return new astro.CelestialBody(getTopocentricPosition(julian, location));
    }

    /**
     * Obté un array amb les hores de sortida i posta del cos en el temps i posició establerts per {@code time} i {@code location} respectivament.
     *
     * @param time     Instant de temps a utilitzar.
     * @param location Coordenades de l'observador.
     * @param rise     Criteri de càlcul.
     * @return Array amb les hores de sortida i posta del cos, a la posició i temps donats.
     */
    public Angle[] getCoordinatesArray(double time, Position location, boolean rise) throws Exception {
        return getCoordinates(time, location).computeRiseSet(time, location, rise);
    }

    /**
     * Retorna la distància de la posició aparent del cos, en la unitat de distància especificada.
     *
     * @param julian Dia julià J2000
     * @param unit   unitat de distància.
     * @return distància aparent del cos.
     */
    public double getDistance(double julian, DistanceUnit unit) throws Exception {
        // Same unit factors as distance(), but measured from the apparent position, so light time
        // and aberration are included.
        double distance = getApparentPosition(julian).length();
        if (unit.equals(DistanceUnit.M)) {
            distance = distance * 1.4959787066E11;
        } else if (unit.equals(DistanceUnit.KM)) {
            distance = (distance * 1.4959787066E11) / 1000;
        } else if (unit.equals(DistanceUnit.PC)) {
            distance = (distance * 1.4959787066E11) / 3.085677582E16;
        } else if (unit.equals(DistanceUnit.AL)) {
            distance = (distance * 1.4959787066E11) / 9.46073047E15;
        }
        return distance;
    }

    /**
     * Calcula la posició topocèntrica aparent del cos per a l'observador indicat.
     *
     * @param julian   Dia Julià J2000.
     * @param location Coordenades de l'observador.
     * @return Vector3 amb la posició topocèntrica del cos.
     */
    Vector3 getTopocentricPosition(double julian, Position location) throws Exception {
        Vector3 central = getPositionFrom(julian, OriginCenter.GEOCENTER);
        // The observer's vector is subtracted in the true-of-date frame. The result then goes back
        // to J2000 for deflection and aberration.
        Angles.convertEpoch(central, julian, this.referenceFrame, EpochType.TRUE_DATE);

        Vector3 terrestialCadCart = location.toCartesian(julian);
        // Converts metres to AU (1 / 1.4959787066E11).
        terrestialCadCart.scale(6.684587124055793e-12);
        central.subtract(terrestialCadCart);
        Angles.convertEpoch(central, julian, EpochType.TRUE_DATE, EpochType.J2000);

        Vector3 position = correctLightDeflection(julian, central);

        Vector3 velocitatTerraAUS = Terra.getInstance().velocity(julian);
        // The observer's own velocity is added to Earth's before scaling.
        velocitatTerraAUS.add(location.toTopocentric(julian));
        // Converts AU per day to a fraction of c. 0.005775518329892718 is the light time for 1 AU
        // in days, so about 0.0172 AU/day gives about 9.9E-5.
        velocitatTerraAUS.scale(0.005775518329892718);

        // The return value is ignored and the change to position is used instead.
        applyAberration(julian, position, velocitatTerraAUS, false);


        Angles.convertEpoch(position, julian, EpochType.J2000, EpochType.TRUE_DATE);
        return position;
    }

    /**
     * Calcula la posició equatorial aparent del cos en el temps determinat pel paràmetre {@code julianDate}.
     * <p>
     * Per calcular aquesta posició, realitza la correcció del temps de llum de la posició barycèntrica del cos i l'aberració de la llum al resultat.
     *
     * @param julianDate Dia Julià J2000.
     * @return Objecte {@code Coordinates} que indica la posició equatorial d'aquest cos.
     * @see Coordinates
     */
    public astro.CelestialBody getEquatorialCoordinates(double julianDate) throws Exception {
        Vector3 v = this.getApparentPosition(julianDate);
        return new astro.CelestialBody(v);
    }

    public String getName() {
        return name;
    }

    public double getApparentLatitude() {
        return apparentLatitude;
    }

    /**
     * Calcula la posició geocèntrica d'aquest cos en un instant de temps donat.
     * <p>
     * Aquest mètode s'ha d'implementar a les diferents classes que deriven directament de {@code CelestialBody}.
     *
     * @param julianDate Dia Julià J2000.
     * @return Vector3 que indica la posició geocèntrica del cos, en Unitats Astronòmiques.
     * @see geometry.Vector3
     */
    protected abstract Vector3 getGeocentricPosition(double julianDate) throws Exception;

    /**
     * Calcula la paral·laxe del cos vista per l'observador indicat.
     *
     * @param julianDate Dia Julià J2000.
     * @param location   Coordenades de l'observador.
     * @return Objecte de tipus {@code Angle} amb la paral·laxe.
     */
    public Angle getParallax(double julianDate, Position location) throws Exception {
        Vector3 geo = this.getTopocentricPosition(julianDate, location);
        double distance = geo.length();
        // radius is in metres and distance is in AU, so dividing by 1.4959787066E11 gives a pure
        // ratio. For the Moon at 384400 km this is about 0.00452, and asin gives about 0.259°.
        double est = this.radius / distance;
        est /= 1.4959787066E11;
        double parallax = Math.asin(est);
        return new Angle(parallax);
    }

    /**
     * Calcula la posició heliocèntrica d'aquest cos en un instant de temps donat.
     * <p>
     * Aquest mètode s'ha d'implementar a les diferents classes que deriven directament de {@code CelestialBody}.
     *
     * @param julianDate Dia Julià J2000.
     * @return Vector3 que indica la posició heliocèntrica del cos, en Unitats Astronòmiques.
     * @see geometry.Vector3
     */
    protected abstract Vector3 getHeliocentricPosition(double julianDate) throws Exception;

    @SuppressWarnings("SpellCheckingInspection")
    void initRadius() {
        // name must be non-null. Radii are in metres. MOON matches any name containing it, and
        // every unmatched name gets 696000 km.
        if (this.name.equals("MERCURY")) {
            radius = 2439700;
        } else if (this.name.equals("VENUS")) {
            radius = 6051900;
        } else if (this.name.equals("EARTH")) {
            radius = 6378140;
        } else if (this.name.contains("MOON")) {
            radius = 1737400;
        } else if (this.name.equals("JUPITER")) {
            radius = 71492000;
        } else if (this.name.equals("SATURN")) {
            radius = 60268000;
        } else if (this.name.equals("URANUS")) {
            radius = 25559000;
        } else if (this.name.equals("NEPTUNE")) {
            radius = 24764000;
        } else if (this.name.equals("PLUTO")) {
            radius = 1151000;
        } else {
            // La resta de cossos prenen el radi del Sol
            this.name.contains("SUN");
            radius = 696000000;
        }
    }

    /**
     * Calcula la paral·laxe de la terra per al cos en un instant de temps donat.
     *
     * @param julianDate Dia Julià J2000.
     * @return Objecte de tipus {@code Angle} que indica la paral·laxe observada.
     * @see Angle
     */
    public Angle getEarthParallax(double julianDate) throws Exception {
        // 6378140 m is the same Earth radius as in initRadius. For the Moon at 384400 km this
        // gives about 0.951°.
        double parallaxRadians = Math.asin(6378140 / distanceFromEarth(julianDate, DistanceUnit.M));
        return new Angle(parallaxRadians);
    }

    /**
     * Calcula la magnitud aparent d'aquest cos en un instant de temps donat. Despite the name,
     * every body returns its apparent magnitude here and every caller reads it as such.
     * Aquest mètode s'ha d'implementar a les diferents classes que deriven directament de {@code CelestialBody}.
     *
     * @param julianDate Dia Julià J2000.
     * @return Magnitud aparent.
     */
    public abstract double getEclipticLongitude(double julianDate) throws Exception;

    /**
     * Calcula la posició equatorial aparent d'aquest cos en un instant de temps donat.
     * <p>
     * Per calcular aquesta posició, realitza la correcció del temps de llum i l'aberració de la llum per a la posició barycèntrica del cos.
     *
     * @param julianDate Dia Julià J2000.
     * @return Vector3 amb la posició aparent del cos, en Unitats Astronòmiques.
     */
    public Vector3 getApparentPosition(double julianDate) throws Exception {
        // Order matters: light time and deflection come first, then aberration in J2000, then
        // conversion to the true-of-date frame.
        Vector3 position = correctLightDeflection(julianDate, getPositionFrom(julianDate, OriginCenter.GEOCENTER));
        Vector3 earthVelocity = Terra.getInstance().velocity(julianDate);
        earthVelocity.scale(0.005775518329892718);

        Angles.convertEpoch(position, julianDate, this.referenceFrame, EpochType.J2000);

        applyAberration(julianDate, position, earthVelocity, false);

        Angles.convertEpoch(position, julianDate, EpochType.J2000, EpochType.TRUE_DATE);

        return position;
    }

    /**
     * Calcula la paral·laxe horitzontal del cos en un instant de temps donat.
     *
     * @param julianDate Dia Julià J2000.
     * @return Objecte de tipus {@code Angle} que indica la paral·laxe observada.
     */
    public Angle getHorizontalParallax(double julianDate) throws Exception {
        double distance = distanceFromEarth(julianDate, DistanceUnit.M);
        // Uses this body's own radius, so the result is 0 until radius is set. Math.asin returns
        // radians.
        double parallaxDegrees = Math.asin(radius / distance);
        return new Angle(parallaxDegrees);
    }

    public void setMagnitude(double magnitude) {
        this.magnitude = magnitude;
    }

    public void setApparentLongitude(double apparentLongitude) {
        this.apparentLongitude = apparentLongitude;
    }

    public void setApparentLatitude(double apparentLatitude) {
        this.apparentLatitude = apparentLatitude;
    }
}
