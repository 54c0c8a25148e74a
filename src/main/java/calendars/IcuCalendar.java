/*
 * Converts between year-month-day fields of an android.icu Calendar and the half-day-offset Julian
 * days of the calendars package, with months 1-based outside and 0-based inside ICU.
 */
package calendars;

import android.icu.util.Calendar;
import android.icu.util.TimeZone;

/** Day counts through the calendars of android.icu (JULIAN_DAY there is the civil day number). */
class IcuCalendar {
  static double toJulianDay(Calendar cal, int yearField, int year, int month, int day) {
    // GMT and clear() stop a zone offset or fields left by an earlier call from shifting the day.
    cal.setTimeZone(TimeZone.GMT_ZONE);
    cal.clear();
    cal.set(yearField, year);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DAY_OF_MONTH, day);
    return cal.get(Calendar.JULIAN_DAY) - 0.5;
  }

  static int[] fields(Calendar cal, int yearField, double jd) {
    cal.setTimeZone(TimeZone.GMT_ZONE);
    cal.clear();
    // floor drops the half that callers add, so 2451618.0 and 2451618.7 both give civil day
    // 2451618.
    cal.set(Calendar.JULIAN_DAY, (int) Math.floor(jd));
    return new int[] { cal.get(yearField), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH) };
  }
}
