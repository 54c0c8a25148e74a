/*
 * Converts Julian-calendar dates to Julian days and back with floor formulas, treating January and
 * February as months 13 and 14 of the previous year.
 */
package calendars;

import utils.JulianDate;

/**
 * The Julian calendar. Days are counted as in {@link utils.JulianDate}: toJulianDay gives the
 * Julian day at 0h of the date, fromJulianDay takes a Julian day plus one half (midnight = whole).
 */
public class JulianCalendar {
  public static double toJulianDay(int year, int month, int day) {
    int y = month > 2 ? year : year - 1, m = month > 2 ? month : month + 12;
    // Example: toJulianDay(2000, 3, 1) gives 2453019 + 122 + 1 - 1524.5 = 2451617.5.
    return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day - 1524.5;
  }

  public static JulianDate fromJulianDay(double jd) {
    // Tracing back 2451618: b = 2453142, c = 6716 and e = 4, which give day 1, month 3 and year
    // 2000.
    double b = Math.floor(jd) + 1524, c = Math.floor((b - 122.1) / 365.25);
    double e = Math.floor((b - Math.floor(365.25 * c)) / 30.6001);
    int day = (int) (b - Math.floor(365.25 * c) - Math.floor(30.6001 * e));
    int month = (int) (e < 14 ? e - 1 : e - 13);
    return new JulianDate((int) (month > 2 ? c - 4716 : c - 4715), month, day, CalendarType.JULIA);
  }
}
