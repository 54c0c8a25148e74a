/*
 * Converts ISO week dates to Julian days and back through java.time, shifting epoch days by
 * EPOCH_DAY.
 */
package calendars;

import java.time.LocalDate;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import utils.JulianDate;

/**
 * ISO 8601 week dates: the year, month and day fields hold the week-based year, the week (1-53)
 * and the day of the week (1 = Monday). Days counted as in {@link JulianCalendar}.
 */
public class IsoCalendar {
  private static final long EPOCH_DAY = 2440588;   // civil day number of 1970-01-01

  public static double toJulianDay(int year, int week, int day) throws Exception {
    // June 1 always lies in its own week-based year, so the week is set within that year: (2020,
    // 1, 1) gives LocalDate (2019, 12, 30). A day outside 1-7 throws.
    LocalDate d = LocalDate.of(year, 6, 1).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week)
        .with(ChronoField.DAY_OF_WEEK, day);
    // Epoch day 0 gives 2440587.5.
    return d.toEpochDay() + EPOCH_DAY - 0.5;
  }

  public static JulianDate fromJulianDay(double jd) throws Exception {
    // 2440588.0, which is epoch day 0 plus the half, floors back to epoch day 0.
    LocalDate d = LocalDate.ofEpochDay((long) Math.floor(jd) - EPOCH_DAY);
    return new JulianDate(d.get(IsoFields.WEEK_BASED_YEAR), d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR),
        d.get(ChronoField.DAY_OF_WEEK), CalendarType.ISO);
  }
}
