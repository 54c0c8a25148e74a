/*
 * Holds one instant both as a UTC Julian day and as date and time fields in a time zone and
 * calendar. Constructors from a Julian day split it through computeFields, which asks the zone for
 * its offset at that instant and breaks the shifted day into local fields. Constructors from
 * fields compute the UTC Julian day with getUtcJulianDay. Day and month names are read from the
 * static LocaleStrings arrays, which every constructor and setLocale reload, so names follow
 * whatever strings were loaded when updateDayName and updateMonthName last ran. addDays,
 * addSeconds and withTimeZone return new instances instead of changing this one.
 */
package utils;

import astro.Angle;
import calendars.CalendarType;
import calendars.IslamicCalendar;
import calendars.IsoCalendar;
import calendars.JulianCalendar;
import calendars.XinesCalendar;

import java.util.Calendar;
import java.util.TimeZone;

public class JulianDate {
   /**
    * year through second are wall-clock values in timeZone, counted in calendar; month is 1-based
    * here and made 0-based only when handed to java.util.Calendar.
    */
   private int year;
   private int month;
   private int day;
   private int hour;
   private int minute;
   private double second;
   private AstroTypes.Language locale;
   private String dayName;
   private String monthName;
   private static boolean updating;
   /**
    * Index 0 to 6 into LocaleStrings.dayNames, set by updateDayName.
    */
   private int dayOfWeek;
   private final CalendarType calendar;
   /**
    * UTC Julian day: constructors from fields remove the zone offset in getUtcJulianDay, and
    * constructors from a day store it as given.
    */
   private double julianDay;
   /**
    * Used both to shift the Julian day into wall time and, through getOffset, to find the zone's
    * offset at a given instant, daylight saving included.
    */
   private final TimeZone timeZone;

   /**
    * GMT has a zero offset, so the fields equal the UTC date and time of jd.
    */
   public JulianDate(double jd) {
      this(jd, TimeZone.getTimeZone("GMT"));
   }

   public JulianDate(double julianDay, String locale) {
      this(julianDay, TimeZone.getTimeZone("GMT"), locale);
   }

   /**
    * timeZone must be assigned before computeFields, which asks it for the offset; the strings are
    * loaded first so the names built there are English.
    */
   public JulianDate(double julianDay, TimeZone timeZone) {
      this.calendar = CalendarType.GREGORIA;
      LocaleStrings.loadStrings("en");
      this.julianDay = julianDay;
      this.initLocale();
      this.timeZone = timeZone;
      this.computeFields();
   }

   /**
    * locale is a language code turned into AstroTypes.Language; its strings are loaded before
    * computeFields builds the day and month names from them.
    */
   public JulianDate(double julianDay, TimeZone timeZone, String locale) {
      this.calendar = CalendarType.GREGORIA;
      LocaleStrings.loadStrings(locale);
      this.julianDay = julianDay;
      this.locale = AstroTypes.fromCode(locale);
      this.timeZone = timeZone;
      this.computeFields();
   }

   public JulianDate(int year, int month, int day) {
      this(year, month, day, TimeZone.getTimeZone("GMT"));
   }

   public JulianDate(int year, int month, int day, int hour, int minute, double second) {
      this(year, month, day, hour, minute, second, TimeZone.getTimeZone("GMT"));
   }

   /**
    * Fields are taken as wall time in timeZone; getUtcJulianDay reads timeZone and calendar, so
    * both are set before it runs, and the names are built last from the finished Julian day.
    */
   public JulianDate(int year, int month, int day, int hour, int minute, double second, TimeZone timeZone) {
      this.calendar = CalendarType.GREGORIA;
      this.year = year;
      this.month = month;
      this.day = day;
      this.hour = hour;
      this.minute = minute;
      this.second = second;
      this.initLocale();
      this.timeZone = timeZone;
      this.julianDay = this.getUtcJulianDay();
      this.updateDayName();
      this.updateMonthName();
   }

   public JulianDate(int year, int month, int day, CalendarType calendar) {
      this(year, month, day, TimeZone.getTimeZone("GMT"), calendar);
   }

   public JulianDate(int year, int month, int day, TimeZone timeZone) {
      this.calendar = CalendarType.GREGORIA;
      this.year = year;
      this.month = month;
      this.day = day;
      this.hour = 0;
      this.minute = 0;
      this.second = 0.0D;
      this.initLocale();
      this.timeZone = timeZone;
      this.julianDay = this.getUtcJulianDay();
      this.updateDayName();
      this.updateMonthName();
   }

   /**
    * The fields are read in the given calendar when getUtcJulianDay converts them; the time starts
    * at 00:00:00.
    */
   public JulianDate(int year, int month, int day, TimeZone timeZone, CalendarType calendar) {
      this.calendar = calendar;
      this.year = year;
      this.month = month;
      this.day = day;
      this.hour = 0;
      this.minute = 0;
      this.second = 0.0D;
      this.initLocale();
      this.timeZone = timeZone;
      this.julianDay = this.getUtcJulianDay();
      this.updateDayName();
      this.updateMonthName();
   }

   /**
    * Converts a date to a Julian day, Julian rules before the switch test below and Gregorian
    * after. Worked case 2000-01-01 12:00: a = 1999, b = 14, 730134 + 428 + 1 + 1720995 = 2451558,
    * the correction 2 - 19 + 4 = -13 gives 2451545, then -0.5 and +0.5 for noon give 2451545.0.
    */
   private static double toJulianDay(final int year, final int month, final int day, final int hour,
                                     final int minute, final int second) {
      // Negative years move up by one so that -1 counts as year 0 in the formula.
      int y = year < 0 ? year + 1 : year;

      final double a;
      final double b;
      // January and February are counted as months 13 and 14 of the previous year, which puts the
      // leap day at the end of the counted year.
      if (month > 2) {
         a = (double) y;
         b = (double) (month + 1);
      } else {
         a = (double) (y - 1);
         b = (double) (month + 13);
      }

      double jd = Math.floor(a * 365.25) + Math.floor(b * 30.6001) + (double) day + 1720995.0;

      // The key day + 31*(month + 12*y) orders dates; 1582-10-15 gives 15 + 31*(10 + 12*1582) =
      // 588829, the lowest key that takes the Gregorian century correction, while 1582-10-04 gives
      // 588818 and does not.
      if ((long) (day + 31 * (month + 12 * y)) >= 588829L) {
         double c = Math.floor(a * 0.01);
         jd += 2.0 - c + Math.floor(c * 0.25);
      }

      // The Julian day starts at noon, hence -0.5; the time of day is added as a fraction of 24
      // hours.
      return jd - 0.5 + ((double) hour + (double) minute / 60.0 + (double) second / 3600.0) / 24.0;
   }

   /**
    * For x of zero or more this is the part after the decimal point, e.g. 2451545.75 gives 0.75.
    */
   private double fraction(double x) {
      double r = x - Math.floor(x);
      return x < 0.0D ? r + 1.0D : r;
   }

   // Descompon el dia julià en els camps de data i retorna el desplaçament horari de la zona, en dies.
   private double fromJulianDay(double julianDay) {
      // Adding 0.5 moves the day boundary from noon to midnight, so dia is the civil day number
      // and frac the time of day.
      double x = julianDay + 0.5D;
      double frac = this.fraction(x);
      double dia = Math.floor(x);
      // Day numbers from 2299161 on get the Gregorian correction through b; earlier ones stay on
      // Julian rules.
      if (!(dia < 2299161.0D)) {
         double b = Math.floor((dia - 1867216.25D) / 36524.25D);
         dia = dia + 1.0D + b - Math.floor(b / 4.0D);
      }

      dia += 1524.0D;
      double any = Math.floor((dia - 122.1D) / 365.25D);
      dia -= Math.floor(365.25D * any);
      double mes = Math.floor(dia / 30.6001D);
      this.day = (int) Math.floor(dia - Math.floor(30.6001D * mes) + frac);
      // mes values 14 and 15 become January and February, which also take 4715 instead of 4716
      // from any.
      this.month = (int) (mes < 14.0D ? mes - 1.0D : mes - 13.0D);
      this.year = (int) (any - (this.month > 2 ? 4716.0D : 4715.0D));
      this.updateDayName();
      this.updateMonthName();
      this.hour = (int) Math.floor(frac * 24.0D);
      // The minute is rounded, so 59.5 minutes or more after the hour gives 60, which is carried
      // into the hour.
      this.minute = (int) Math.round((frac - (double) this.hour / 24.0D) * 1440.0D);
      if (this.minute == 60) {
         this.minute = 0;
         ++this.hour;
      }

      this.second = (frac - ((double) this.hour / 24.0D + (double) this.minute / 1440.0D)) * 86400.0D;
      // The fields just computed are UTC, so a GMT Calendar turns them into epoch milliseconds,
      // seconds truncated; the zone's offset there, e.g. 3600000 ms for UTC+1, divided by 86400000
      // gives 0.0416667 days.
      Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      utcCal.clear();
      utcCal.set(this.year, this.month - 1, this.day, this.hour, this.minute, (int) this.second);
      long utcMillis = utcCal.getTimeInMillis();
      double dstOffset = this.timeZone.getOffset(utcMillis);
      return dstOffset / 8.64E7D;
   }

   /**
    * Only the Gregorian branch splits the shifted day itself; the others call fromJulianDay for
    * the offset and hand julianDay + 0.5 + offset to the calendar class, copying its fields, so
    * dayName and monthName keep what fromJulianDay set from the Gregorian UTC date.
    */
   private void computeFields() {
      if (this.calendar.equals(CalendarType.GREGORIA)) {
         this.computeGregorian();
      } else if (this.calendar.equals(CalendarType.ISLAMIC)) {
         double offset = this.fromJulianDay(this.julianDay);
         double jd = this.julianDay + 0.5D + offset;
         JulianDate date = IslamicCalendar.fromJulianDay(jd);
         this.year = date.year;
         this.month = date.month;
         this.day = date.day;
         this.hour = date.hour;
         this.minute = date.minute;
         this.second = date.second;
      } else {
         double offset;
         double jd;
         JulianDate date;
         if (this.calendar.equals(CalendarType.XINES)) {
            try {
               offset = this.fromJulianDay(this.julianDay);
               jd = this.julianDay + 0.5D + offset;
               date = XinesCalendar.fromJulianDay(jd);
               this.year = date.year;
               this.month = date.month;
               this.day = date.day;
               this.hour = date.hour;
               this.minute = date.minute;
               this.second = date.second;
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         } else if (this.calendar.equals(CalendarType.ISO)) {
            try {
               offset = this.fromJulianDay(this.julianDay);
               jd = this.julianDay + 0.5D + offset;
               date = IsoCalendar.fromJulianDay(jd);
            } catch (Exception ex) {
               ex.printStackTrace();
               date = null;
            }
            this.year = date.year;
            this.month = date.month;
            this.day = date.day;
            this.hour = date.hour;
            this.minute = date.minute;
            this.second = date.second;
         } else {
            offset = this.fromJulianDay(this.julianDay);
            jd = this.julianDay + 0.5D + offset;
            date = JulianCalendar.fromJulianDay(jd);
            this.year = date.year;
            this.month = date.month;
            this.day = date.day;
            this.hour = date.hour;
            this.minute = date.minute;
            this.second = date.second;
         }
      }

   }

   private void computeGregorian() {
      // fromJulianDay is called for the zone offset; the UTC fields it sets are overwritten below
      // by the split of the shifted day.
      double offset = this.fromJulianDay(this.julianDay);
      // Worked case, GMT and julianDay 2451545.0: x = 2451545.5, frac2 = 0.5, dia becomes 2451558
      // after the correction and 2453082 after +1524, any = 6715, dia = 429, mes = 14, giving day
      // 1, month 1, year 2000 at 12:00.
      double x = this.julianDay + 0.5D + offset;
      double frac2 = this.fraction(x);
      double dia = Math.floor(x);
      if (!(dia < 2299161.0D)) {
         double b = Math.floor((dia - 1867216.25D) / 36524.25D);
         dia = dia + 1.0D + b - Math.floor(b / 4.0D);
      }

      dia += 1524.0D;
      double any = Math.floor((dia - 122.1D) / 365.25D);
      dia -= Math.floor(365.25D * any);
      double mes = Math.floor(dia / 30.6001D);
      this.day = (int) Math.floor(dia - Math.floor(30.6001D * mes) + frac2);
      this.month = (int) (mes < 14.0D ? mes - 1.0D : mes - 13.0D);
      this.year = (int) (any - (this.month > 2 ? 4716.0D : 4715.0D));
      this.updateDayName();
      this.updateMonthName();
      this.hour = (int) Math.floor(frac2 * 24.0D);
      this.minute = (int) Math.round((frac2 - (double) this.hour / 24.0D) * 1440.0D);
      // The last half minute of the day stays at 23:59 (second 30 to 60): the day is not carried.
      if (this.minute == 60 && this.hour == 23) {
         this.minute = 59;
      } else if (this.minute == 60) {
         this.minute = 0;
         ++this.hour;
      }

      // second is the part of the day left after hour and minute, turned from days into seconds.
      this.second = (frac2 - ((double) this.hour / 24.0D + (double) this.minute / 1440.0D)) * 86400.0D;
   }

   /**
    * A negative year is counted one up, as in toJulianDay (-1 as 0), in a copy: this.year keeps
    * the year given.
    */
   private double gregorianJulianDay() {
      double a;
      double b;
      int y = this.year < 0 ? this.year + 1 : this.year;

      if (this.month > 2) {
         a = (double) y;
         b = (double) (this.month + 1);
      } else {
         a = (double) (y - 1);
         b = (double) (this.month + 13);
      }

      double dia = Math.floor(a * 365.25D) + Math.floor(b * 30.6001D) + (double) this.day + 1720995.0D;
      // Dates keyed at or above 588829 take the century correction exactly as in toJulianDay.
      if ((long) (this.day + 31 * (this.month + 12 * y)) >= 588829L) {
         double c = Math.floor(a * 0.01D);
         dia += 2.0D - c + Math.floor(c * 0.25D);
      }

      // Unlike toJulianDay, second is a double here, so fractional seconds reach the result; no
      // zone offset is removed, that is left to getUtcJulianDay.
      return dia - 0.5D + ((double) this.hour + (double) this.minute / 60.0D + this.second / 3600.0D) / 24.0D;
   }

   /**
    * Forces English, reloads the shared LocaleStrings and clears the updating flag, which is
    * static and so belongs to the class, not this instance.
    */
   private void initLocale() {
      this.locale = AstroTypes.Language.ENGLISH;
      updating = false;
      LocaleStrings.loadStrings(AstroTypes.toCode(this.locale));
   }

   public int getDay() {
      return this.day;
   }

   public String formatHourAngle(int decimals) {
      // One hour of time is 15 degrees, e.g. 06:30:00 gives 97.5 degrees, handed to Angle in
      // radians for hour-minute-second output at the given precision.
      double valor = ((double) this.hour + (double) this.minute / 60.0D + this.second / 3600.0D) * 15.0D;
      Angle angle = new Angle(Math.toRadians(valor));
      angle.setPrecision(decimals);
      return angle.formatHmsPrecise();
   }

   public JulianDate addDays(double days) {
      // The new date uses GMT and reloads English strings; neither this date's zone nor its locale
      // carries over.
      return new JulianDate(this.julianDay + days);
   }

   public JulianDate withTimeZone(TimeZone timeZone) {
      // Same instant with fields recomputed in the new zone; setLocale then restores this date's
      // language, which the constructor had set to English.
      JulianDate data = new JulianDate(this.julianDay, timeZone);
      data.setLocale(this.locale);
      return data;
   }

   public void setLocale(AstroTypes.Language locale) {
      updating = false;
      // LocaleStrings is shared, so this changes the names that every later updateDayName or
      // updateMonthName, of any instance, will read.
      LocaleStrings.loadStrings(AstroTypes.toCode(locale));
      this.locale = locale;
      this.updateDayName();
      this.updateMonthName();
   }

   public double getJulianDay() {
      return this.julianDay;
   }

   public JulianDate addSeconds(double seconds) {
      // Keeps the time zone but not the locale, which the constructor resets to English; 86400
      // seconds make one day.
      return new JulianDate(this.julianDay + seconds / 86400.0D, this.timeZone);
   }

   public double fractionalYear(double jday) {
      // The start is 1 January 00:00 of the stored year with no zone offset; jday 2451545.0 in
      // year 2000 gives (2451545.0 - 2451544.5) / 365.25, about 0.00137.
      double inici = toJulianDay(this.year, 1, 1, 0, 0, 0);
      double dies = jday - inici;
      return dies / 365.25D;
   }

   public int getHour() {
      return this.hour;
   }

   public double getDecimalHour() {
      // e.g. 13:30:36 gives 13 + 0.5 + 0.01 = 13.51.
      return (double) this.hour + (double) this.minute / 60.0D + this.second / 3600.0D;
   }

   public String getSexagesimalHours() {
      double valor = ((double) this.hour + (double) this.minute / 60.0D + this.second / 3600.0D) * 15.0D;
      Angle angle = new Angle(Math.toRadians(valor));
      return angle.formatHoursMinutes();
   }

   public String getSexagesimalValue() {
      double valor = ((double) this.hour + (double) this.minute / 60.0D + this.second / 3600.0D) * 15.0D;
      Angle angle = new Angle(Math.toRadians(valor));
      // Same 15-degrees-per-hour conversion as getSexagesimalHours; the text is Angle's hourString
      // field.
      return angle.hourString;
   }

   public int getMonth() {
      return this.month;
   }

   public int getMinute() {
      return this.minute;
   }

   public long toEpochMillis() {
      // The epoch date is built in GMT, giving 2440587.5; building it runs initLocale and so
      // reloads the English strings into LocaleStrings.
      JulianDate epoch = new JulianDate(1970, 1, 1);
      double days = this.julianDay - epoch.julianDay;
      // 86400000 ms per day; the cast truncates toward zero, so instants before 1970 are rounded
      // toward the epoch.
      return (long) (days * 8.64E7D);
   }

   public String getDayName() {
      return this.dayName;
   }

   public String getMonthName() {
      return this.monthName;
   }

   public int getYear() {
      return this.year;
   }

   public double getUtcJulianDay() {
      // The fields are read as wall time in timeZone to find the offset in force there, daylight
      // saving included; month is made 0-based for Calendar.
      Calendar cal = Calendar.getInstance(this.timeZone);
      cal.clear();
      cal.set(this.year, this.month - 1, this.day, this.hour, this.minute, (int) this.second);
      long millis = cal.getTimeInMillis();
      double offsetMillis = (double) this.timeZone.getOffset(millis);
      // e.g. 2000-01-01 12:00 in a zone at UTC+1 gives dia 2451545.0 and an offset of 1/24 day, so
      // 2451544.958333 is returned.
      double dia;
      if (this.calendar.equals(CalendarType.GREGORIA)) {
         dia = this.gregorianJulianDay();
      } else if (this.calendar.equals(CalendarType.ISLAMIC)) {
         dia = IslamicCalendar.toJulianDay(this.year, this.month, this.day);
      } else if (this.calendar.equals(CalendarType.XINES)) {
         // On failure the trace is printed and dia becomes 0, so the result is just minus the
         // offset.
         try {
            dia = XinesCalendar.toJulianDay(this.year, this.month, this.day);
         } catch (Exception ex) {
            ex.printStackTrace();
            dia = 0.0D;
         }
      } else if (this.calendar.equals(CalendarType.ISO)) {
         try {
            dia = IsoCalendar.toJulianDay(this.year, this.month, this.day);
         } catch (Exception ex) {
            ex.printStackTrace();
            dia = 0.0D;
         }
      } else {
         dia = JulianCalendar.toJulianDay(this.year, this.month, this.day);
      }

      // Es resta el desplaçament horari de la zona per obtenir el dia julià en UTC.
      return dia - offsetMillis / 8.64E7D;
   }

   public void updateMonthName() {
      // ISO week dates hold the week (1-53) in month, and an absent time (NaN, e.g. a contact that
      // does not happen) month 0: they have no month name, and the latter a NaN decimal hour.
      this.monthName = this.month >= 1 && this.month <= 12 ? LocaleStrings.monthNames[this.month - 1] : null;
   }

   public void updateDayName() {
      // The offset at the field instant, read as GMT, turns the UTC Julian day into local time
      // before the weekday is taken.
      Calendar calUtc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calUtc.clear();
      calUtc.set(this.year, this.month - 1, this.day, this.hour, this.minute, (int) this.second);
      long utcMillis = calUtc.getTimeInMillis();
      double offset = (double) this.timeZone.getOffset(utcMillis) / 8.64E7D;
      // (int)(julianDay + offset + 1.5) is the local day number shifted so its remainder by 7 is
      // the weekday index; IEEEremainder rounds the quotient to nearest, so results run from -3 to
      // 3 and negatives are lifted by 7. For 2451545.0 in GMT, 2451546 leaves -1, which becomes 6.
      this.dayOfWeek = (int) Math.IEEEremainder((double) ((int) (this.julianDay + offset + 1.5D)), 7.0D);
      if (this.dayOfWeek < 0) {
         this.dayOfWeek += 7;
      }

      this.dayName = LocaleStrings.dayNames[this.dayOfWeek];
   }

}
