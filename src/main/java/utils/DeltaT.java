/*
 * Keeps one process-wide ΔT source, a lazily created singleton. Once a value is set for the shown
 * event, it overrides the year-based estimate for every jd while the static switch is on. The
 * value starts as NaN, which valueFor treats as unset and answers with the estimate.
 */
package utils;

/**
 * ΔT = TT − UT in seconds. {@link #valueFor(double)} gives the value set for the current event
 * when the cache is enabled and one was set, else the Espenak–Meeus (2006) polynomial estimate.
 */
public class DeltaT {
  public static boolean enabled = true;
  private static DeltaT instance;
  /**
   * NaN until setCurrent is called; a value set here is returned for any jd.
   */
  private double current = Double.NaN;

  public static DeltaT getInstance() {
    if (instance == null) instance = new DeltaT();
    return instance;
  }

  /** The ΔT of the event now shown. */
  public void setCurrent(double deltaT) {
    current = deltaT;
  }

  public double valueFor(double jd) {
    return enabled && !Double.isNaN(current) ? current : estimate(jd);
  }

  /** Espenak and Meeus's expressions for ΔT, from the decimal year. */
  static double estimate(double jd) {
    // Decimal year counted from JD 2451544.5, the start of year 2000. u, in centuries from 1820,
    // is used only by the outside-range branch and the last branch.
    double y = 2000.0 + (jd - 2451544.5) / 365.2425, t, u = (y - 1820) / 100;
    if (y < -500 || y >= 2150) return -20 + 32 * u * u;
    if (y < 500) {
      u = y / 100;
      return 10583.6 + u * (-1014.41 + u * (33.78311 + u * (-5.952053 + u * (-0.1798452 + u * (0.022174192 + u * 0.0090316521)))));
    }
    // The branches test y in rising order, so each one covers the span from the previous bound up
    // to its own.
    if (y < 1600) {
      u = (y - 1000) / 100;
      return 1574.2 + u * (-556.01 + u * (71.23472 + u * (0.319781 + u * (-0.8503463 + u * (-0.005050998 + u * 0.0083572073)))));
    }
    if (y < 1700) {
      t = y - 1600;
      return 120 + t * (-0.9808 + t * (-0.01532 + t / 7129));
    }
    if (y < 1800) {
      t = y - 1700;
      return 8.83 + t * (0.1603 + t * (-0.0059285 + t * (0.00013336 - t / 1174000)));
    }
    if (y < 1860) {
      t = y - 1800;
      return 13.72 + t * (-0.332447 + t * (0.0068612 + t * (0.0041116 + t * (-0.00037436 + t * (0.0000121272 + t * (-0.0000001699 + t * 0.000000000875))))));
    }
    if (y < 1900) {
      t = y - 1860;
      return 7.62 + t * (0.5737 + t * (-0.251754 + t * (0.01680668 + t * (-0.0004473624 + t / 233174))));
    }
    if (y < 1920) {
      t = y - 1900;
      return -2.79 + t * (1.494119 + t * (-0.0598939 + t * (0.0061966 - t * 0.000197)));
    }
    if (y < 1941) {
      t = y - 1920;
      return 21.20 + t * (0.84493 + t * (-0.076100 + t * 0.0020936));
    }
    if (y < 1961) {
      t = y - 1950;
      return 29.07 + t * (0.407 + t * (-1 / 233.0 + t / 2547));
    }
    if (y < 1986) {
      t = y - 1975;
      return 45.45 + t * (1.067 + t * (-1 / 260.0 - t / 718));
    }
    if (y < 2005) {
      t = y - 2000;
      return 63.86 + t * (0.3345 + t * (-0.060374 + t * (0.0017275 + t * (0.000651814 + t * 0.00002373599))));
    }
    // For y = 2017, t = 17 gives 62.92 + 17 × (0.32217 + 17 × 0.005589) ≈ 70.0 s.
    if (y < 2050) {
      t = y - 2000;
      return 62.92 + t * (0.32217 + t * 0.005589);
    }
    // The extra term is 0 at y = 2150, so this branch joins the outer parabola there without a
    // jump.
    return -20 + 32 * u * u - 0.5628 * (2150 - y);
  }
}
