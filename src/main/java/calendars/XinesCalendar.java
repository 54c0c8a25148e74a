/*
 * Converts Chinese-calendar dates to Julian days and back through IcuCalendar. It sets and reads
 * EXTENDED_YEAR so that years run on without cycles, and each call makes its own ChineseCalendar.
 */
package calendars;

import android.icu.util.Calendar;
import android.icu.util.ChineseCalendar;
import utils.JulianDate;

/**
 * The Chinese calendar, years counted continuously (extended year, 2637 BC = 1); leap months are
 * not told apart. Days counted as in {@link JulianCalendar}.
 */
public class XinesCalendar {
  public static double toJulianDay(int year, int month, int day) throws Exception {
    return IcuCalendar.toJulianDay(new ChineseCalendar(), Calendar.EXTENDED_YEAR, year, month, day);
  }

  public static JulianDate fromJulianDay(double jd) throws Exception {
    int[] f = IcuCalendar.fields(new ChineseCalendar(), Calendar.EXTENDED_YEAR, jd);
    return new JulianDate(f[0], f[1], f[2], CalendarType.XINES);
  }
}
