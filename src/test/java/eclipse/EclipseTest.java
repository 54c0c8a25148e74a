/*
 * Checks local circumstances computed for two solar eclipses, a planetary transit and a lunar
 * eclipse. Each case sets the Angles epoch, nutation and obliquity, loads 14 rows of cubic
 * coefficients into the eclipse object, builds its models and sets the observer. It then queries
 * computePhase, visibility, distance or bounds for places on Earth. The expected contact times are
 * Julian days compared with a tolerance in seconds, read from each record's sentinel, along with
 * the label, magnitudes, obscuration and the angles each record carries. The helpers run the steps
 * in one order: constructor, setState, polynomials, initModels, setObserver, then deltaT on both
 * the object and the DeltaT singleton.
 */
package eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import astro.Position;
import ephemeris.Landmark;
import org.junit.Test;
import utils.Angles;
import utils.DeltaT;
import utils.JulianDate;

/**
 * Local circumstances from Besselian elements, built as LlistaEclipsis loads them. The elements
 * (test data only) were computed with the Explanatory Supplement's method from VSOP87B (Sun,
 * planets) and ELP/MPP02 (Moon) and fitted as cubics in hours of TT from t0; the same theory gives,
 * by direct topocentric Sun-Moon geometry, the expected contacts. Published values quoted below
 * (NASA/Espenak local circumstances) agree with these within a minute.
 */
public class EclipseTest {
  /**
   * One second expressed in days, so a tolerance of n seconds on a Julian day is n * SECOND.
   */
  private static final double SECOND = 1 / 86400.0;
  /**
   * Each table holds 14 rows of four coefficients, and elements() passes row k to setPolynomial
   * index k.
   */
  private static final double[][] TOTAL_2017 = {{-0.1295675658, 0.5406426316, -0.00002932111488, -0.000008097605788},
      {0.4854339276, -0.1416400165, -0.00009049103154, 0.000002052818065},
      {11.86695532, -0.01362154456, -0.000002490143626, -3.859881375e-9},
      {0.5421167358, 0.0001240434020, -0.00001177923725, 3.473468266e-9},
      {-0.004020323417, 0.0001234255410, -0.00001172057417, 3.456169674e-9},
      {89.24543052, 15.00393728, 0.000001515981603, -2.186419639e-8},
      {0.004622284868, 4.433361456e-8, -4.754660376e-10, 1.376243116e-13},
      {0.004599265386, 4.411281897e-8, -4.730980649e-10, 1.369390245e-13},
      {150.9993226, 0.03846486654, -0.000001656402125, 4.508021951e-10},
      {11.86812762, -0.01396358605, -0.000002714689978, 1.098213356e-9},
      {23725.49679, -0.2007228752, -0.00009940948429, 2.545680833e-8},
      {150.8693593, 0.5808887463, -0.0005765615769, 4.462526462e-9},
      {12.34376092, -0.1527028218, -0.0005527461718, 0.000003603245448},
      {58.32964334, 0.02389583447, 0.0001351310087, -4.411181864e-7}};
  private static final double[][] ANNULAR_2023 = {{0.1696538168, 0.4585532281, 0.00002780010890, -0.000005434572737},
      {0.3348685630, -0.2413673160, 0.00002405080310, 0.000003032794165},
      {-8.244190759, -0.01488807767, 0.000001612513223, -6.093920029e-9},
      {0.5643360709, -0.00008905617975, -0.00001030970861, -2.668824180e-9},
      {0.01808818991, -0.00008861280268, -0.00001025836400, -2.655532824e-9},
      {453.5017277, 15.00352875, -0.000001848551250, -1.565092834e-8},
      {0.004688272010, 5.205877632e-8, -4.363576886e-10, -1.226637463e-13},
      {0.004664923891, 5.179950647e-8, -4.341844837e-10, -1.220527267e-13},
      {199.5222824, 0.03867337825, 0.000001982254425, 7.963493005e-10},
      {-8.243370691, -0.01547915691, 0.000001665966294, 1.336588333e-9},
      {23396.30836, -0.2787835976, -0.00001266094276, 1.749575174e-8},
      {199.6795321, 0.4638417477, 0.0004141702741, 0.000002885581431},
      {-7.935925789, -0.2367955824, 0.0001814611010, 0.000002790578302},
      {62.24698199, -0.01973505339, -0.00003594088561, 2.502446039e-7}};
  private static final double[][] MERCURY_2019 = {{34.89580611, -78.23959674, -0.07974204584, 0.0001410043935},
      {4.417392706, 35.39349316, -0.08544542794, -0.0005496222037},
      {-17.45558079, -0.09871068239, 0.0001126298419, 5.492779455e-7},
      {235.9812615, 0.1268426630, -0.002823795709, -0.000003858398866},
      {233.5698721, 0.1259559978, -0.002804062962, -0.000003831431145},
      {409.0953648, 14.79650439, -0.0002234967212, -6.976005785e-8},
      {0.01486219935, 0.000005539052400, -2.010132914e-8, -3.926274647e-11},
      {0.01475834719, 0.000005500330411, -1.996081575e-8, -3.898820546e-11},
      {226.4599700, 0.04221455897, 0.000003071611940, 2.319889346e-10},
      {-17.44466097, -0.01147166791, 0.000004342876869, 1.251071558e-9},
      {23221.08747, -0.2300056936, 0.00008574106379, 4.154049575e-8},
      {226.5019201, -0.05188982275, 0.00001586906439, 4.976363989e-7},
      {-17.43957110, 0.02901625603, 0.000002136856177, -2.412872976e-7},
      {15852.24935, 2.464182860, 0.06286669417, 0.00001413181654}};
  /**
   * Same 14 by 4 shape as the solar tables, but loaded into an EclipseCalculator.
   */
  private static final double[][] LUNAR_2022 = {{-0.001653003336, 0.007937798863, -0.000002635496303, -7.379286365e-9},
      {0.003856906744, 0.003288748311, -0.00001257150004, -4.718695137e-8},
      {917.7191675, -0.3542535506, 0.00007985494744, 0.000004937196642},
      {4378.937845, -1.303193720, 0.0002926965907, 0.00001830044198},
      {2441.813044, -1.322902824, 0.0002993760856, 0.00001830163878},
      {3367.821363, -1.300137206, 0.0002931355873, 0.00001811984736},
      {968.5624005, 0.009854552025, -0.000003339747214, -5.985332804e-10},
      {8.875867656, 0.00009030606258, -3.060509678e-8, -5.484224063e-12},
      {223.5463939, 0.04178397664, 0.000003062010300, 3.402883783e-10},
      {-16.62965548, -0.01205224148, 0.000004052032388, 1.249755541e-9},
      {23238.83301, -0.2364397024, 0.00008253600454, 1.270252571e-8},
      {43.44743551, 0.5168850777, 0.0003481930675, 0.000001018673811},
      {16.85063996, 0.2004836396, -0.0007243459271, -0.000002704862917},
      {61.24848947, 0.02364269211, 0.000003793355583, -3.301017327e-7}};

  /**
   * Takes latitude first and swaps the order for Position, which takes longitude first, both in
   * radians; west longitudes are negative here, as in place(36.1627, -86.7816).
   */
  private static Position place(double latitude, double longitude) {
    return new Position(Math.toRadians(longitude), Math.toRadians(latitude));
  }

  private static JulianDate[] dates(double... jd) {
    JulianDate[] dates = new JulianDate[jd.length];
    for (int i = 0; i < jd.length; i++)
      dates[i] = new JulianDate(jd[i]);
    return dates;
  }

  /**
   * The Angles updates for t0 come before the polynomials are loaded; each row is padded with a
   * fifth coefficient of 0, and only the first 14 rows and 4 columns are read.
   */
  private static void elements(BaseEphemeris event, double t0, double deltaT, double[][] elements) {
    Angles.updateEpoch(t0);
    Angles.updateNutation(t0);
    Angles.updateObliquity(t0);
    for (int k = 0; k < 14; k++)
      event.setPolynomial(k, new double[] {elements[k][0], elements[k][1], elements[k][2], elements[k][3], 0}, t0, deltaT);
  }

  /** As LlistaEclipsis.loadSolarEclipse: catalogue row, contacts, elements, models, greatest eclipse. */
  private static SolarEclipse solar(String kind, double t0, double deltaT, double[][] table, double greatest,
                                    double[] contacts, double lat, double lon, double duration, double width) throws Exception {
    SolarEclipse eclipse = new SolarEclipse(new JulianDate(greatest), new JulianDate(greatest), kind, 0, 0, 0, 1, 0.4, deltaT, deltaT, "en");
    // The first four contact values and the last four go in as two separate arrays.
    eclipse.setState(dates(contacts[0], contacts[1], contacts[2], contacts[3]), dates(contacts[4], contacts[5], contacts[6], contacts[7]));
    elements(eclipse, t0, deltaT, table);
    eclipse.initModels();
    eclipse.setObserver(new Position(Math.toRadians(lon), Math.toRadians(lat)), duration, width);
    // deltaT is set both on the object and on the shared DeltaT singleton, so code reading either
    // sees the same value; each helper sets it again because the singleton outlives a test.
    eclipse.deltaT = deltaT;
    DeltaT.getInstance().setCurrent(deltaT);
    return eclipse;
  }

  /**
   * Each call builds a fresh eclipse, but it also resets the shared Angles and DeltaT state used
   * by the three tests that call it.
   */
  private static SolarEclipse total2017() throws Exception {
    return solar("TS", 2457987.25, 68.4, TOTAL_2017, 2457987.26852, new double[] {2457987.15827, 2457987.25827,
        2457987.27876, 2457987.37884, 2457987.20110, 2457987.20179, 2457987.33529, 2457987.33592}, 36.97, -87.67, 160, 115);
  }

  private static void assertContact(double expected, EphemerisRecord record, double seconds) {
    // The tolerance is in days, so 5 seconds is 5 / 86400, about 5.8e-5 day.
    assertEquals(expected, record.getSentinel().getJulianDay(), seconds * SECOND);
  }

  @Test public void totalEclipseInsideAndOutsideThePath() throws Exception {
    SolarEclipse eclipse = total2017();
    // Nashville (published: 11:58, totality 1:27-1:29 (1m55s), 2:54 p.m. CDT)
    Position nashville = place(36.1627, -86.7816);
    assertTrue(eclipse.isVisibleFrom(nashville));
    eclipse.computePhase(nashville, false, false);
    assertEquals("TS", eclipse.shortLabel);
    // All five records must match within 5 s with mode 0, unlike the partial cases below, where
    // some records have other modes.
    double[] expected = {2457987.208097, 2457987.269857, 2457987.270519, 2457987.271179, 2457987.329993};
    for (int i = 0; i < 5; i++) {
      assertContact(expected[i], eclipse.records[i], 5);
      assertEquals(0, eclipse.records[i].getMode());
    }
    // Record 3 minus record 1, converted to seconds, is the length of totality: 0.001322 day is
    // about 114 s, within 2 s of the quoted 1m55s.
    assertEquals(115, (eclipse.records[3].getSentinel().getJulianDay() - eclipse.records[1].getSentinel().getJulianDay()) / SECOND, 2);
    assertTrue(eclipse.magnitude > 1);
    assertEquals(100, eclipse.obscuration, 1e-9);
    // Record 2 is the maximum; going by the annular test, where the secondary poly holds the
    // quoted +36.1 and the primary holds 136.9, this angle is about 64°.
    assertEquals(64.2, eclipse.records[2].getSecondaryPoly().degrees, 0.3);
    // Chicago, outside the path (published: 11:54 a.m., 1:19 p.m., 2:42 p.m. CDT, magnitude 0.89, 87%)
    eclipse.computePhase(place(41.8781, -87.6298), false, false);
    assertEquals("PS", eclipse.shortLabel);
    assertContact(2457987.205181, eclipse.records[0], 5);
    assertContact(2457987.264554, eclipse.records[2], 5);
    assertContact(2457987.322096, eclipse.records[4], 5);
    // A contact that does not occur keeps the sentinel Julian day 9999999.0, the same value the
    // transit test passes to setState for its missing contacts.
    assertEquals(9999999.0, eclipse.records[1].getSentinel().getJulianDay(), 0);
    assertEquals(3, eclipse.records[3].getMode());
    assertEquals(0.889, eclipse.magnitude, 0.005);
    assertEquals(87, eclipse.obscuration, 1);
    // Tokyo: night
    assertFalse(eclipse.isVisibleFrom(place(35.68, 139.69)));
    // A failed isVisibleFrom also sets shortLabel to "NE".
    assertEquals("NE", eclipse.shortLabel);
  }

  @Test public void annularEclipseInsideAndOutsideThePath() throws Exception {
    SolarEclipse eclipse = solar("AS", 2460232.25, 69.2, ANNULAR_2023, 2460232.25047, new double[] {2460232.12833,
        2460232.23269, 2460232.26826, 2460232.37255, 2460232.17436, 2460232.17752, 2460232.32344, 2460232.32654}, 11.4, -83.1, 317, 187);
    // Albuquerque, published: 15:13:16, 16:34:34, 16:36:59, 16:39:23, 18:09:28 UT, obscuration 89.6%, Sun at +36.1 / 136.9
    eclipse.computePhase(place(35.0844, -106.6504), false, false);
    assertEquals("AS", eclipse.shortLabel);
    double[] published = {15 + 13 / 60.0 + 16 / 3600.0, 16 + 34 / 60.0 + 34 / 3600.0, 16 + 36 / 60.0 + 59 / 3600.0,
        16 + 39 / 60.0 + 23 / 3600.0, 18 + 9 / 60.0 + 28 / 3600.0};
    for (int i = 0; i < 5; i++)
      assertContact(2460231.5 + published[i] / 24 + 69.2 * SECOND, eclipse.records[i], 5);
    assertEquals(89.6, eclipse.obscuration, 0.2);
    assertEquals(36.1, eclipse.records[2].getSecondaryPoly().degrees, 0.2);
    assertEquals(136.9, eclipse.records[2].getPrimaryPoly().degrees, 0.2);
    // Los Angeles, partial only
    eclipse.computePhase(place(34.0522, -118.2437), false, false);
    assertEquals("PS", eclipse.shortLabel);
    assertContact(2460232.131341, eclipse.records[0], 5);
    assertContact(2460232.243965, eclipse.records[4], 5);
    // The partial-only magnitude is 0.781, within 0.005.
    assertEquals(0.781, eclipse.magnitude, 0.005);
  }

  @Test public void sunSetsDuringThePartialPhase() throws Exception {
    SolarEclipse eclipse = total2017();
    // Madrid: contact I at 18:45 UT, sunset at about 18:59 UT, before the maximum (19:22 UT)
    eclipse.computePhase(place(40.4165, -3.7026), false, false);
    assertEquals("PS", eclipse.shortLabel);
    assertContact(2457987.282297, eclipse.records[0], 5);
    // The modes vary along the phase: the first contact has mode 0, the maximum mode 3 and the
    // last contact mode 5.
    assertEquals(0, eclipse.records[0].getMode());
    assertEquals(3, eclipse.records[2].getMode());
    assertEquals(5, eclipse.records[4].getMode());
    // This contact has a 60 s tolerance, against 5 s for the other contacts.
    assertContact(2457987.291574, eclipse.records[4], 60);
    assertEquals(0.146, eclipse.magnitude, 0.01);
  }

  @Test public void distanceToTheCentralLine() throws Exception {
    SolarEclipse eclipse = total2017();
    // ellipsoid points of the shadow axis from the same theory: Nashville 40.3 km, Hopkinsville 2.2 km
    assertEquals(40.3, eclipse.getSeparation(place(36.1627, -86.7816)) / 1000, 1.0);
    assertEquals(2.2, eclipse.getSeparation(place(36.8656, -87.4886)) / 1000, 1.0);
    assertEquals(0.96, eclipse.getDistance(place(36.8656, -87.4886)), 0.02);
  }

  @Test public void mercuryTransitSeenAndNotSeen() throws Exception {
    // As LlistaEclipsis.loadTransitEclipse; published geocentric contacts 12:35:27, 12:37:08, 18:02:33, 18:04:14 UT,
    // position angles 109.8 and 298.8
    SatelliteTrack transit = new SatelliteTrack(new JulianDate(2458799.13955), new JulianDate(2458799.02542), "A*M",
        0, 12, 69.4, 69.4, "en");
    // Two values in the first array are 9999999.0, the value used for a contact that does not
    // exist.
    transit.setState(dates(2458799.02542, 9999999.0, 9999999.0, 2458799.25374), dates(2458799.02659, 2458799.02659, 2458799.25257, 2458799.25257));
    elements(transit, 2458799.125, 69.4, MERCURY_2019);
    transit.initModels();
    double jd = transit.position.getJulianDay();
    // The observer is set from the body model's equatorial coordinates, turned into horizontal
    // ones at the reference Julian day.
    transit.setObserver(transit.bodyModel.getEquatorialCoordinates(jd).toHorizontal(jd), 2.131755123E09, 2.131755055E09);
    transit.deltaT = 69.4;
    DeltaT.getInstance().setCurrent(69.4);
    Position washington = place(38.9072, -77.0369);
    assertTrue(transit.isVisibleFrom(washington));
    transit.computePhase(washington, false, false);
    assertEquals("A*M", transit.shortLabel);
    double[] expected = {2458799.025854, 2458799.027026, 2458799.252660, 2458799.253831};
    double[] geocentric = {12 + 35 / 60.0 + 27 / 3600.0, 12 + 37 / 60.0 + 8 / 3600.0, 18 + 2 / 60.0 + 33 / 3600.0, 18 + 4 / 60.0 + 14 / 3600.0};
    for (int i = 0; i < 4; i++) {
      // i < 2 ? i : i + 1 maps 0, 1, 2, 3 to records 0, 1, 3, 4, skipping record 2.
      EphemerisRecord record = transit.records[i < 2 ? i : i + 1];
      assertContact(expected[i], record, 5);
      // Each local contact must also lie within 60 s of the geocentric one, converted to TT from
      // 2458798.5 with 69.4 s of ΔT.
      assertContact(2458798.5 + geocentric[i] / 24 + 69.4 * SECOND, record, 60);
    }
    assertEquals(109.8, transit.records[0].getTertiaryPoly().degrees, 1);
    assertEquals(298.8, transit.records[4].getTertiaryPoly().degrees, 1);
    // timeAt with index 4 must return record 4's Julian day within 1e-6 day, about 0.09 s.
    assertEquals(transit.records[4].getSentinel().getJulianDay(), transit.timeAt(washington, false, (byte) 4), 1e-6);
    assertFalse(transit.isVisibleFrom(place(35.68, 139.69)));
  }

  @Test public void lunarEclipseSeenAndNotSeen() throws Exception {
    // As LlistaEclipsis.loadLunarEclipse; published (Espenak): U1 09:09:12, U2 10:16:39, greatest 10:59:11,
    // U3 11:41:36, U4 12:49:03 UT, umbral magnitude 1.3589, penumbral 2.4151 (shadow by Danjon's rule)
    double deltaT = 69.2;
    EclipseCalculator eclipse = new EclipseCalculator(new JulianDate(2459891.958576), new JulianDate(2459891.958576), "TL", 136, 20, 72,
        2.44, 1.36, 0.257, deltaT, deltaT, 1.23, 0.68, "en");
    eclipse.setState(dates(2459891.835838, 2459892.081702), dates(2459891.882258, 2459891.929065, 2459891.988090, 2459892.034989));
    DeltaT.getInstance().setCurrent(deltaT);
    elements(eclipse, 2459891.958333, deltaT, LUNAR_2022);
    eclipse.initModels();
    eclipse.deltaT = deltaT;
    double[] published = {9 + 9 / 60.0 + 12 / 3600.0, 10 + 16 / 60.0 + 39 / 3600.0, 10 + 59 / 60.0 + 11 / 3600.0,
        11 + 41 / 60.0 + 36 / 3600.0, 12 + 49 / 60.0 + 3 / 3600.0};
    eclipse.computePhase(place(34.0522, -118.2437), false, false);
    assertEquals("TL", eclipse.shortLabel);
    // Records 1 to 5 are checked against the published U1, U2, greatest, U3 and U4 in order, so
    // published[i - 1] lines record 1 up with U1; record 0 is not checked.
    for (int i = 1; i < 6; i++) {
      assertContact(2459891.5 + published[i - 1] / 24 + deltaT * SECOND, eclipse.records[i], 15);
      assertEquals(0, eclipse.records[i].getMode());
    }
    // Both magnitudes are evaluated at the Julian day of the eclipse's position.
    assertEquals(1.3589, eclipse.umbralMagnitude(eclipse.position.getJulianDay()), 0.002);
    assertEquals(2.4151, eclipse.penumbralMagnitude(eclipse.position.getJulianDay()), 0.002);
    // Tycho in the umbra: 09:33:13 to 12:18:04 UT by the same theory with Meeus' physical ephemeris of the Moon
    JulianDate[] tycho = eclipse.getBounds(new Landmark("Tycho", 43, place(-43.31, -11.36), ""));
    assertEquals(2459891.898872, tycho[0].getJulianDay(), 60 * SECOND);
    assertEquals(2459892.013346, tycho[1].getJulianDay(), 60 * SECOND);
    // checkVisibility is true for the same place where the phase was computed.
    assertTrue(eclipse.checkVisibility(place(34.0522, -118.2437)));
    assertFalse(eclipse.checkVisibility(place(40.4165, -3.7026)));
    // The failed check from the second place leaves shortLabel set to "NE", as isVisibleFrom does
    // in the solar test.
    assertEquals("NE", eclipse.shortLabel);
  }
}
