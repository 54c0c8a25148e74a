/*
 * Converts Islamic civil dates to and from Julian days through IcuCalendar, with the year in the
 * YEAR field.
 */
package calendars;

import android.icu.util.Calendar;
import utils.JulianDate;

/** The arithmetic (civil) Islamic calendar; days counted as in {@link JulianCalendar}. */
public class IslamicCalendar {
  /**
   * A fresh ICU calendar is made for each call, so no state carries over between conversions. The
   * calculation type is set before any field is used.
   */
  private static Calendar calendar() {
    android.icu.util.IslamicCalendar c = new android.icu.util.IslamicCalendar();
    c.setCalculationType(android.icu.util.IslamicCalendar.CalculationType.ISLAMIC_CIVIL);
    return c;
  }

  public static double toJulianDay(int year, int month, int day) {
    return IcuCalendar.toJulianDay(calendar(), Calendar.YEAR, year, month, day);
  }

  public static JulianDate fromJulianDay(double jd) {
    int[] f = IcuCalendar.fields(calendar(), Calendar.YEAR, jd);
    return new JulianDate(f[0], f[1], f[2], CalendarType.ISLAMIC);
  }
}
