/*
 * Builds two longitude–latitude outlines, one for the superior kinds of event and one for the
 * inferior, around a time taken from the observer's third record. The constructor fixes an offset
 * angle, referenceAngle, from the viewpoint. Then initialize traces four limit points and two
 * boundary points, splits the longitude circle into event intervals, and samples every interval
 * into two maps keyed by tenths of a degree. Each sample's latitude comes from an iteration that
 * alternates between the body's coordinates and the observer's contact time. superiorPath and
 * inferiorPath then sort the valid samples and close each outline around one pole.
 */
package ephemeris;

import astro.Position;
import astro.SkyPosition;
import eclipse.SatelliteTrack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import roots.RootFinder;
import utils.Angles;
import utils.AstroTypes;
import utils.DeltaT;
import utils.GeoMath;
import utils.SolarCalc;

public class HorizonTrack {

    /**
     * Sign of the body's declination at julianDate: +1, -1 or 0. Any value that is not positive
     * takes the second set of branches in initialize and the +89.5 closure in the path methods.
     */
    private byte hemisphereSign;

    /**
     * Both maps hold one entry per key from -1800 to 1800, filled as invalid in initialize. A scan
     * replaces an entry with a valid one once a latitude is found, and later scans skip keys that
     * are already valid.
     */
    private final HashMap<Integer, Sample> superiorSamples = new HashMap<Integer, Sample>();
    private final HashMap<Integer, Sample> inferiorSamples = new HashMap<Integer, Sample>();

    /**
     * Results of traceLimit in degrees, {longitude, latitude}; the scans reuse element 1 as the
     * latitude for EXTREM_NORD and EXTREM_SUD intervals.
     */
    private double[] northTrack = null;
    private double[] southTrack = null;
    /**
     * Boundary points from computeBoundaries in degrees, the first with the higher latitude; each
     * path adds one of them before sorting.
     */
    private double[] firstBoundary = null;
    private double[] secondBoundary = null;

    /**
     * Longitude ranges in degrees, tagged with the event kind; a range that crosses ±180 is stored
     * as two pieces so that contains can match it.
     */
    private final ArrayList<Interval> superiorEvents = new ArrayList<Interval>();
    private final ArrayList<Interval> inferiorEvents = new ArrayList<Interval>();

    public AstroTypes.Direction hemisphere = AstroTypes.Direction.NORD;

    /**
     * Raw Comparator used to order the path points before their end points are pinned.
     */
    private final Comparator longitudeComparator = new FirstValueComparator(this);

    private final SatelliteTrack observer;
    private final BodyEphemeris model;

    private final double julianDate;
    /**
     * Holds degrees only inside the constructor and radians afterwards; traceLimit and
     * findCrossingTime use it as the altitude term of their formulas.
     */
    private double referenceAngle;

    public HorizonTrack(SatelliteTrack observer, boolean reflect, AstroTypes.Alignment viewpoint) throws Exception {
        this.observer = observer;
        this.model = this.observer.epoch;
        this.observer.computePhase(new Position(0, 0), true, false);

        // Every iteration in this class starts from this single time.
        julianDate = observer.records[2].getSentinel().getJulianDay();

        // SUPERIOR uses minus the horizontal parallax in degrees, INFERIOR plus it, and CENTRE
        // zero; any other value leaves the field at its default of 0.
        switch (viewpoint) {
            case SUPERIOR:
                referenceAngle = -model.getHorizontalParallax(julianDate).degrees;
                break;
            case INFERIOR:
                referenceAngle = model.getHorizontalParallax(julianDate).degrees;
                break;
            case CENTRE:
                referenceAngle = 0;
                break;
            default:
                break;
        }

        // Normalization applies only when reflect is set, and it happens before the value reaches
        // setMagnitude.
        referenceAngle = reflect ? Angles.normalizeDegrees(referenceAngle) : referenceAngle;

        model.setMagnitude(referenceAngle);
        // setMagnitude receives degrees; from here on the field is in radians, which initialize
        // relies on.
        referenceAngle = Math.toRadians(referenceAngle);

        initialize();
    }

    // Sampling step in degrees of longitude for a zoom level.
    private double stepFor(float zoom) {
        // Each threshold is an exclusive upper bound: zoom 2.9 gives 5.0, zoom 3 gives 4.0, and 13
        // or more gives 0.01. initialize uses zoom 1, so its scan visits every 5 degrees from -180
        // to 180, which is 73 longitudes.
        if (zoom < 3) {
            return 5.0;
        } else if (zoom < 4) {
            return 4.0;
        } else if (zoom < 5) {
            return 2.0;
        } else if (zoom < 6) {
            return 1.0;
        } else if (zoom < 9) {
            return 0.5;
        } else if (zoom < 11) {
            return 0.2;
        } else if (zoom < 13) {
            return 0.1;
        }
        return 0.01;
    }

    /**
     * Walks longitude up to limit by the zoom's step and fills only keys that are still invalid.
     * Longitudes must lie within [-180, 180] so that the key (int)(10 × longitude) exists; the
     * cast truncates toward zero, so -179.95 maps to -1799.
     */
    private void scanInferiorEvents(double longitude, double limit, float zoom) throws Exception {
        double step = stepFor(zoom);

        while (longitude <= limit) {
            if (!inferiorSamples.get((int) (10.0 * longitude)).isValid()) {
                double latitude = 0.0;
                // Only the first interval that contains the longitude is used; the break after it
                // ends the search.
                for (int i = 0; i < inferiorEvents.size(); i++) {
                    if (inferiorEvents.get(i).contains(longitude)) {
                        switch (inferiorEvents.get(i).kind) {
                            // OCAS_I and ORTO_IV are solved with contact types 1 and 4; the
                            // extreme kinds reuse the fixed latitude of the traced limit.
                            case OCAS_I:
                                latitude = findCrossingTime(observer, (byte) 1, longitude, julianDate);
                                break;
                            case ORTO_IV:
                                latitude = findCrossingTime(observer, (byte) 4, longitude, julianDate);
                                break;
                            case EXTREM_NORD:
                                latitude = northTrack[1];
                                break;
                            case EXTREM_SUD:
                                latitude = southTrack[1];
                                break;
                        }

                        // 999 marks no crossing, so the entry stays invalid and any later scan
                        // tries it again.
                        if (latitude != 999) {
                            inferiorSamples.put((int) (10.0 * longitude),
                                new Sample(longitude, latitude, true));
                        }
                        break;
                    }
                }
            }
            longitude += step;
        }
    }

    /**
     * Iterates a limit point for the given contact type. From the body's current right ascension
     * and declination it sets a target latitude, solves for the hour angle at which the altitude
     * equals referenceAngle, and asks the observer for the contact time there. It repeats until
     * the longitude moves by 0.0001 rad or less, then returns {longitude, latitude} in degrees.
     */
    private double[] traceLimit(SatelliteTrack observer, byte contactType, AstroTypes.Direction direction) throws Exception {
        double timestamp = julianDate;

        SkyPosition centre = model.getEquatorialCoordinates(timestamp);

        double targetLatitude = 0.0;
        double correctionDelta = Double.MAX_VALUE;
        double previous = Double.MAX_VALUE;

        while (Math.abs(correctionDelta) > 0.0001) {
            double rightAscension = centre.getLongitude().radians;
            double declination = centre.getLatitude().radians;

            if (direction.equals(AstroTypes.Direction.NORD)) {
                // With declination +20° and referenceAngle 0, NORD gives 90° − 20° = 70° and SUD
                // gives −70°; the sign of the declination decides which way referenceAngle shifts
                // the result.
                targetLatitude = +1.5707963267948966 - Math.abs(declination) + (Math.signum(declination) * referenceAngle);
            } else {
                targetLatitude = -1.5707963267948966 + Math.abs(declination) + (Math.signum(declination) * referenceAngle);
            }

            // This is cos H = (sin h − sin δ sin φ) / (cos δ cos φ) with referenceAngle as h.
            // Clamping to [-1, 1] keeps acos from returning NaN when rounding pushes the term past
            // a limit.
            double hourAngleTerm = (Math.sin(referenceAngle) - (Math.sin(declination) * Math.sin(targetLatitude))) /
                (Math.cos(declination) * Math.cos(targetLatitude));
            double hourAngle = Math.acos(Math.min(Math.max(hourAngleTerm, -1), +1));
            // IEEEremainder by 2π wraps the longitude into [-π, π] before it is compared with the
            // previous pass.
            double refinedLongitude = Math.IEEEremainder(rightAscension - SolarCalc.apparentSiderealTime(timestamp).radians + hourAngle, 6.283185307179586);

            final Position target = new Position(refinedLongitude, targetLatitude);
            // Each pass moves the time to the observer's contact time at the new point, and the
            // body's coordinates are recomputed for that point and time.
            timestamp = observer.timeAt(target, false, contactType);

            centre = model.getCoordinates(timestamp, target);

            // previous starts at MAX_VALUE, so the first pass never ends the loop.
            correctionDelta = refinedLongitude - previous;
            previous = refinedLongitude;
        }

        // previous equals the last refinedLongitude; the remainder by 360 keeps the result in
        // [-180, 180].
        return new double[]{Math.IEEEremainder(Math.toDegrees(previous), 360.0), Math.toDegrees(targetLatitude)};
    }

    /**
     * Finds two longitudes where RateDifference is zero by bracketing [-180, 180] and refining
     * each bracket with the secant method to 1e-08, then attaches latitudes from contact types 1
     * and 4. Indexing brackets[1] needs findBrackets to return at least two brackets, and only the
     * first two are used.
     */
    private double[][] computeBoundaries(SatelliteTrack observer) throws Exception {
        final RateDifference rateDifference = new RateDifference(this);
        double[][] brackets = RootFinder.findBrackets(rateDifference, -180, 180, 12, 2);

        double lowLongitude = RootFinder.secant(rateDifference, brackets[0][0], brackets[0][1], 1e-08);
        double highLongitude = RootFinder.secant(rateDifference, brackets[1][0], brackets[1][1], 1e-08);

        double lowLatitude = findCrossingTime(observer, (byte) 1, lowLongitude, julianDate);
        double highLatitude = findCrossingTime(observer, (byte) 4, highLongitude, julianDate);

        double[] pointA = new double[]{lowLongitude, lowLatitude};
        double[] pointB = new double[]{highLongitude, highLatitude};

        // The point with the higher latitude comes first.
        if (pointA[1] < pointB[1]) {
            final double[] temp = pointB;
            pointB = pointA;
            pointA = temp;
        }

        return new double[][]{pointA, pointB};
    }

    /**
     * Same walk as scanInferiorEvents, but over superiorEvents, with ORTO_I solved by contact type
     * 1 and OCAS_IV by contact type 4.
     */
    private void scanSuperiorEvents(double start, double end, float zoom) throws Exception {
        double step = stepFor(zoom);

        while (start <= end) {
            if (!superiorSamples.get((int) (10.0 * start)).isValid()) {
                double value = 0;
                for (int i = 0; i < superiorEvents.size(); i++) {
                    if (superiorEvents.get(i).contains(start)) {
                        switch (superiorEvents.get(i).kind) {
                            case ORTO_I:
                                value = findCrossingTime(observer, (byte) 1, start, julianDate);
                                break;
                            case OCAS_IV:
                                value = findCrossingTime(observer, (byte) 4, start, julianDate);
                                break;
                            case EXTREM_NORD:
                                value = northTrack[1];
                                break;
                            case EXTREM_SUD:
                                value = southTrack[1];
                                break;
                        }

                        if (value != 999) {
                            superiorSamples.put((int) (10.0 * start), new Sample(start, value, true));
                        }
                        break;
                    }
                }
            }

            start += step;
        }
    }

    private void scanEvents(double start, double end, float zoom) throws Exception {
        // Covers both maps over the same longitude range and step.
        scanSuperiorEvents(start, end, zoom);
        scanInferiorEvents(start, end, zoom);
    }

    private void initialize() throws Exception {
        // Samples are keyed by tenths of a degree of longitude.
        int offset = -1800;
        int span = 1800;
        // -1800 to 1800 inclusive gives 3601 keys per map, covering -180.0 to 180.0 degrees in
        // tenths; every scan lookup depends on these entries existing.
        for (int i = offset; i <= span; i++) {
            superiorSamples.put(i, new Sample(0.0, 0.0, false));
            inferiorSamples.put(i, new Sample(0.0, 0.0, false));
        }

        double initialMoonLatitude = model.getEquatorialCoordinates(julianDate).getLatitude().radians;
        // A declination of exactly zero gives 0 here and follows the same branches as a negative
        // one.
        hemisphereSign = (byte) Math.signum(initialMoonLatitude);

        // The four traces and the boundaries need referenceAngle already in radians, and the scans
        // at the end need northTrack and southTrack set.
        northTrack = traceLimit(observer, (byte) 1, AstroTypes.Direction.NORD);
        southTrack = traceLimit(observer, (byte) 1, AstroTypes.Direction.SUD);
        final double[] fourEastExtreme = traceLimit(observer, (byte) 4, AstroTypes.Direction.NORD);
        final double[] fourWestExtreme = traceLimit(observer, (byte) 4, AstroTypes.Direction.SUD);

        double[][] boundaries = computeBoundaries(observer);

        firstBoundary = boundaries[0];
        secondBoundary = boundaries[1];

        // Each pair (a, b) becomes one interval [a, b] when a < b, otherwise two pieces [a, 180]
        // and [-180, b]; for example, a = 170 and b = -160 yield [170, 180] and [-180, -160]. With
        // a positive sign, the superior list cycles through northTrack, secondBoundary and
        // fourEastExtreme, and the inferior list through fourWestExtreme, southTrack and
        // firstBoundary.
        if (hemisphereSign > 0) {
            if (northTrack[0] < secondBoundary[0]) {
                superiorEvents.add(new Interval(northTrack[0], secondBoundary[0], AstroTypes.RiseSetPhaseExtremes.ORTO_I));
            } else {
                superiorEvents.add(new Interval(northTrack[0], 180, AstroTypes.RiseSetPhaseExtremes.ORTO_I));
                superiorEvents.add(new Interval(-180, secondBoundary[0], AstroTypes.RiseSetPhaseExtremes.ORTO_I));
            }

            if (secondBoundary[0] < fourEastExtreme[0]) {
                superiorEvents.add(new Interval(secondBoundary[0], fourEastExtreme[0], AstroTypes.RiseSetPhaseExtremes.OCAS_IV));
            } else {
                superiorEvents.add(new Interval(secondBoundary[0], 180, AstroTypes.RiseSetPhaseExtremes.OCAS_IV));
                superiorEvents.add(new Interval(-180, fourEastExtreme[0], AstroTypes.RiseSetPhaseExtremes.OCAS_IV));
            }

            if (fourEastExtreme[0] < northTrack[0]) {
                superiorEvents.add(new Interval(fourEastExtreme[0], northTrack[0], AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD));
            } else {
                superiorEvents.add(new Interval(fourEastExtreme[0], 180, AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD));
                superiorEvents.add(new Interval(-180, northTrack[0], AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD));
            }

            if (fourWestExtreme[0] < southTrack[0]) {
                inferiorEvents.add(new Interval(fourWestExtreme[0], southTrack[0], AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD));
            } else {
                inferiorEvents.add(new Interval(fourWestExtreme[0], 180, AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD));
                inferiorEvents.add(new Interval(-180, southTrack[0], AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD));
            }

            if (southTrack[0] < firstBoundary[0]) {
                inferiorEvents.add(new Interval(southTrack[0], firstBoundary[0], AstroTypes.RiseSetPhaseExtremes.OCAS_I));
            } else {
                inferiorEvents.add(new Interval(southTrack[0], 180, AstroTypes.RiseSetPhaseExtremes.OCAS_I));
                inferiorEvents.add(new Interval(-180, firstBoundary[0], AstroTypes.RiseSetPhaseExtremes.OCAS_I));
            }

            if (firstBoundary[0] < fourWestExtreme[0]) {
                inferiorEvents.add(new Interval(firstBoundary[0], fourWestExtreme[0], AstroTypes.RiseSetPhaseExtremes.ORTO_IV));
            } else {
                inferiorEvents.add(new Interval(firstBoundary[0], 180, AstroTypes.RiseSetPhaseExtremes.ORTO_IV));
                inferiorEvents.add(new Interval(-180, fourWestExtreme[0], AstroTypes.RiseSetPhaseExtremes.ORTO_IV));
            }
        } else {
            // Otherwise the superior list cycles through firstBoundary, fourWestExtreme and
            // southTrack, and the inferior list through secondBoundary, fourEastExtreme and
            // northTrack, with the event kinds swapped to match.
            if (firstBoundary[0] < fourWestExtreme[0]) {
                superiorEvents.add(new Interval(firstBoundary[0], fourWestExtreme[0], AstroTypes.RiseSetPhaseExtremes.OCAS_IV));
            } else {
                superiorEvents.add(new Interval(firstBoundary[0], 180, AstroTypes.RiseSetPhaseExtremes.OCAS_IV));
                superiorEvents.add(new Interval(-180, fourWestExtreme[0], AstroTypes.RiseSetPhaseExtremes.OCAS_IV));
            }

            if (fourWestExtreme[0] < southTrack[0]) {
                superiorEvents.add(new Interval(fourWestExtreme[0], southTrack[0], AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD));
            } else {
                superiorEvents.add(new Interval(fourWestExtreme[0], 180, AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD));
                superiorEvents.add(new Interval(-180, southTrack[0], AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD));
            }

            if (southTrack[0] < firstBoundary[0]) {
                superiorEvents.add(new Interval(southTrack[0], firstBoundary[0], AstroTypes.RiseSetPhaseExtremes.ORTO_I));
            } else {
                superiorEvents.add(new Interval(southTrack[0], 180, AstroTypes.RiseSetPhaseExtremes.ORTO_I));
                superiorEvents.add(new Interval(-180, firstBoundary[0], AstroTypes.RiseSetPhaseExtremes.ORTO_I));
            }

            if (secondBoundary[0] < fourEastExtreme[0]) {
                inferiorEvents.add(new Interval(secondBoundary[0], fourEastExtreme[0], AstroTypes.RiseSetPhaseExtremes.ORTO_IV));
            } else {
                inferiorEvents.add(new Interval(secondBoundary[0], 180, AstroTypes.RiseSetPhaseExtremes.ORTO_IV));
                inferiorEvents.add(new Interval(-180, fourEastExtreme[0], AstroTypes.RiseSetPhaseExtremes.ORTO_IV));
            }

            if (fourEastExtreme[0] < northTrack[0]) {
                inferiorEvents.add(new Interval(fourEastExtreme[0], northTrack[0], AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD));
            } else {
                inferiorEvents.add(new Interval(fourEastExtreme[0], 180, AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD));
                inferiorEvents.add(new Interval(-180, northTrack[0], AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD));
            }

            if (northTrack[0] < secondBoundary[0]) {
                inferiorEvents.add(new Interval(northTrack[0], secondBoundary[0], AstroTypes.RiseSetPhaseExtremes.OCAS_I));
            } else {
                inferiorEvents.add(new Interval(northTrack[0], 180, AstroTypes.RiseSetPhaseExtremes.OCAS_I));
                inferiorEvents.add(new Interval(-180, secondBoundary[0], AstroTypes.RiseSetPhaseExtremes.OCAS_I));
            }
        }

        // Zoom 1 samples every 5 degrees; longitudes outside every interval get no sample.
        scanEvents(-180.0, 180.0, 1);
    }

    // Returns the latitude in degrees for the given longitude, or 999 when there is none.
    public double findCrossingTime(SatelliteTrack observer, byte contactType, double longitude, double timestamp) throws Exception {
        // Dividing by 86400 turns the DeltaT value into days. It is added only to the times passed
        // to getCoordinates, not to the first coordinate lookup or to the sidereal time.
        double correctedTime = DeltaT.getInstance().valueFor(timestamp) / 86400.0;
        double longitudeRadians = Math.toRadians(longitude);

        SkyPosition centre = model.getEquatorialCoordinates(timestamp);
        double rightAscension = centre.getLongitude().radians;
        double declination = centre.getLatitude().radians;

        double hourAngleDegrees = 0.0;
        double correctionDelta = Double.MAX_VALUE;
        double previous = Double.MAX_VALUE;

        while (Math.abs(correctionDelta) > 0.0001) {
            // The hour angle uses the timestamp of the previous pass; on the first pass that is
            // the caller's timestamp.
            double hourAngle = SolarCalc.apparentSiderealTime(timestamp).radians + longitudeRadians - rightAscension;

            // hourAngleDegrees holds this latitude in degrees, and convergence is judged on it:
            // the loop stops once it changes by 0.0001 degrees or less.
            double latitudeRadians = GeoMath.sphericalAngle(declination, hourAngle, referenceAngle);
            // NaN: the horizon at this offset has no point on this meridian.
            if (Double.isNaN(latitudeRadians)) {
                return 999;
            }
            hourAngleDegrees = Math.toDegrees(latitudeRadians);

            final Position target = new Position(longitudeRadians, latitudeRadians);

            // The timestamp parameter is overwritten with the contact time at the current point,
            // so each pass refines both the time and the latitude.
            timestamp = observer.timeAt(target, false, contactType);
            centre = model.getCoordinates(timestamp + correctedTime, target);

            rightAscension = centre.getLongitude().radians;
            declination = centre.getLatitude().radians;

            correctionDelta = hourAngleDegrees - previous;
            previous = hourAngleDegrees;
        }

        return hourAngleDegrees;
    }

    /**
     * Builds a closed outline from the valid samples plus one boundary, sorted with
     * longitudeComparator. The last point is pinned to longitude 179.99999, then come three points
     * at latitude ±89.5 running from 179.99999 to -179.99999, a point at -179.99999 with the first
     * point's latitude, and finally the first point again.
     */
    public ArrayList<double[]> inferiorPath() {
        final ArrayList<double[]> result = new ArrayList<double[]>();

        for (Map.Entry<Integer, Sample> entry : inferiorSamples.entrySet()) {
            Sample sample = entry.getValue();
            if (sample.isValid()) {
                result.add(new double[]{sample.longitude, sample.latitude});
            }
        }

        double[] epilog;
        // With a positive sign the inferior outline adds firstBoundary and closes at latitude
        // -89.5; otherwise it adds secondBoundary and closes at +89.5.
        if (hemisphereSign > 0) {
            result.add(firstBoundary);

            Collections.sort(result, longitudeComparator);
            // set replaces the list slot with a new array, so the boundary arrays kept in fields
            // stay unchanged. The added boundary keeps the list non-empty, so size() - 1 and
            // get(0) are always valid.
            result.set(result.size() - 1, new double[]{179.99999, result.get(result.size() - 1)[1]});

            result.add(new double[]{179.99999, -89.5});
            result.add(new double[]{0.0, -89.5});
            result.add(new double[]{-179.99999, -89.5});

            epilog = new double[]{-179.99999, result.get(0)[1]};
        } else {
            result.add(secondBoundary);

            Collections.sort(result, longitudeComparator);
            result.set(result.size() - 1, new double[]{179.99999, result.get(result.size() - 1)[1]});

            result.add(new double[]{179.99999, +89.5});
            result.add(new double[]{0.0, +89.5});
            result.add(new double[]{-179.99999, +89.5});

            epilog = new double[]{-179.99999, result.get(0)[1]};
        }

        result.add(epilog);
        // The same array as the first entry is appended, which closes the ring.
        result.add(result.get(0));

        return result;
    }

    public double getJulianDate() {
        return julianDate;
    }

    public SatelliteTrack getObserver() {
        return observer;
    }

    /**
     * Mirrors inferiorPath with the boundaries exchanged: a positive sign adds secondBoundary and
     * closes at -89.5, otherwise it adds firstBoundary and closes at +89.5.
     */
    public ArrayList<double[]> superiorPath() {
        final ArrayList<double[]> result = new ArrayList<double[]>();

        for (Map.Entry<Integer, Sample> entry : superiorSamples.entrySet()) {
            Sample t = entry.getValue();
            if (t.isValid()) {
                result.add(new double[]{t.longitude, t.latitude});
            }
        }

        double[] epilog;

        if (hemisphereSign > 0) {
            result.add(secondBoundary);

            Collections.sort(result, longitudeComparator);
            result.set(result.size() - 1, new double[]{179.99999, result.get(result.size() - 1)[1]});

            result.add(new double[]{179.99999, -89.5});
            result.add(new double[]{0.0, -89.5});
            result.add(new double[]{-179.99999, -89.5});

            epilog = new double[]{-179.99999, result.get(0)[1]};
        } else {
            result.add(firstBoundary);

            Collections.sort(result, longitudeComparator);
            result.set(result.size() - 1, new double[]{179.99999, result.get(result.size() - 1)[1]});

            result.add(new double[]{179.99999, +89.5});
            result.add(new double[]{0.0, +89.5});
            result.add(new double[]{-179.99999, +89.5});

            epilog = new double[]{-179.99999, result.get(0)[1]};
        }

        result.add(epilog);
        result.add(result.get(0));

        return result;
    }
}
