/*
 * Checks each calendar's conversion to a Julian day and back against known matching days. The
 * result is compared as year, month and day joined into one string.
 */
package calendars;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import utils.JulianDate;

/** Each calendar both ways, on a date whose conversion is published. */
@RunWith(RobolectricTestRunner.class)
public class CalendarsTest {
  /**
   * For IsoCalendar the three fields read as year, week and weekday.
   */
  private static String fields(JulianDate d) {
    return d.getYear() + "-" + d.getMonth() + "-" + d.getDay();
  }

  @Test public void datesBothWays() throws Exception {
    double hijra = JulianCalendar.toJulianDay(622, 7, 16);                        // civil epoch, 1 Muharram 1
    assertEquals(hijra, IslamicCalendar.toJulianDay(1, 1, 1), 0);
    // Julian days start at noon; adding 0.5 makes the conversion land inside the civil day rather
    // than on its midnight boundary.
    assertEquals("1-1-1", fields(IslamicCalendar.fromJulianDay(hijra + 0.5)));
    assertEquals(hijra, new JulianDate(1, 1, 1, CalendarType.ISLAMIC).getJulianDay(), 0);
    double newYear = 2460350.5;                                                   // 2024-02-10, Chinese New Year
    assertEquals(newYear, XinesCalendar.toJulianDay(4661, 1, 1), 0);
    assertEquals("4661-1-1", fields(XinesCalendar.fromJulianDay(newYear + 0.5)));
    double isoDay = 2454829.5;                                                    // 2008-12-29 = 2009-W01-1
    assertEquals(isoDay, IsoCalendar.toJulianDay(2009, 1, 1), 0);
    assertEquals("2009-53-4", fields(IsoCalendar.fromJulianDay(2455196.5 + 0.5)));  // 2009-12-31
    assertEquals(1842712.5, JulianCalendar.toJulianDay(333, 1, 27), 0);           // Meeus 7.b
    assertEquals("1582-10-4", fields(JulianCalendar.fromJulianDay(2299159.5 + 0.5)));
  }
}
