/*
 * Stores an angle in radians and keeps its degree and hour forms in step through setRadians, which
 * also rebuilds the three cached public strings through updateStrings. Each formatter splits the
 * angle into sexagesimal parts, rounds the seconds to the static precision, and carries a rounded
 * 60 seconds into minutes and 60 minutes into the next unit. precision and offset are static, so
 * setPrecision on one instance changes the output of every Angle. Some formatters also record the
 * split digits and a sign flag in private fields.
 */
package astro;

import utils.LocaleStrings;

/**
 * The most fundamental class - wraps the details of converting between hours minutes seconds degrees minutes seconds and already decimal angles - has general utility methods to format angles
 */
public class Angle {
  /**
   * determines how many decimal places of seconds are shown in the formatted strings
   */
  public static int precision = 2;

  /**
   * used in conjunction with precision - added to the shown length of the seconds (set to -1 when precision is 0)
   */
  public static int offset = 0;

  /**
   * the raw data - angles (spherical and celestial are mainly radian based)
   */
  public double radians;

  /**
   * derivative data - a floating point representation of angles going from 0 to 24 by 1 as it sweeps out the whole circle
   */
  public double hours;

  /**
   * derivative data - a floating point representation of angles going from 0 to 360 as it sweeps out the whole circle (starting from 0)
   */
  public double degrees;

  /**
   * a formatted version of the degree Strings
   */
  public String degreeString;

  private String degreeDigits;
  private String minuteDigits;
  private String secondDigits;

  /**
   * a formatted version of the minute Strings
   */
  public String minuteString;
  /**
   * a formatted version of the hour strings
   */
  public String hourString;

  /**
   * Starts at 1; the signed formatters set it to 0 whenever radians is negative, and no method
   * here sets it back to 1.
   */
  private int signFlag = 1;

  public Angle(double radians) {
    setRadians(radians);
    updateStrings();
  }

  public Angle(double radians, boolean stringsEnabled) {
    setRadians(radians);
    if (stringsEnabled) updateStrings();
  }

  /**
   * Negative hours are wrapped by adding 24 once, so -1.5 h becomes 22.5 h and formats as "22h 30m
   * 00.00s" with precision 2.
   */
  private String formatHms() {
    double temp = hours;
    if (temp < 0) temp += 24;

    int h = (int) Math.floor(temp);
    int m = (int) Math.floor((temp - (h)) * 60);
    // Seconds are rounded to precision decimal places, so a value just under a minute can round up
    // to exactly 60, which the checks below carry.
    double s = Math.round((temp - (h + (double) m / 60)) * 3600 * Math.pow(10, precision)) / Math.pow(10, precision);
    if (s == 60) {
      m++;
      s = 0;
    }
    if (m == 60) {
      h++;
      m = 0;
    }
    // Carrying can reach 24 h, e.g. 23.999999 h rounds to 24h 00m, which is shown as 0h.
    if (h == 24) h = 0;
    String hstring = (h < 10 ? " " : "") + h;
    String mstring = (m < 10 ? "0" : "") + m;
    // A leading zero is added below 10, then zeros are appended up to precision+3 characters: with
    // precision 2, 5.3 s becomes "05.3" and then "05.30".
    StringBuilder sstring = s < 10 ? new StringBuilder("0" + s) : new StringBuilder("" + s);
    while (sstring.length() < (precision + 3)) sstring.append("0");
    // With precision 0 the offset of -1 cuts off the trailing point: 5.0 s gives "05.0" and
    // substring(0, 2) leaves "05".
    return hstring + "h " + mstring + "m " + sstring.substring(0, precision + 3 + offset) + "s";
  }

  /**
   * Gives the whole angle in arcseconds at precision places, e.g. 0.01 degrees gives 36.0".
   */
  public String formatSeconds() {
    double calcSeconds = Math.round(degrees * 3600 * Math.pow(10, precision)) / Math.pow(10, precision);
    return calcSeconds + "\"";
  }


  /**
   * The parameter hides the static precision; a value that rounds to 360 is shown as 0, e.g.
   * 359.999 with 2 places gives "0.0°".
   */
  public String formatDegrees(int precision) {
    double degVal = Math.round(degrees * Math.pow(10, precision)) / Math.pow(10, precision);
    if (degVal == 360.0) {
      degVal = 0;
    }
    return degVal + "\u00b0";
  }

  /**
   * Works on the absolute degrees and shows the sign as a name from LocaleStrings.directionNames:
   * index 0 or 2 for non-negative radians, 1 or 3 for negative, with useWordFormat choosing 2 or
   * 3.
   */
  public String formatDmsHemisphere(boolean useWordFormat) {
    double temp = Math.abs(degrees);
    int d = (int) Math.floor(temp);
    int m = (int) Math.floor((temp - d) * 60);
    double s = Math.round((temp - (d + (double) m / 60)) * 3600 * Math.pow(10, precision)) / Math.pow(10, precision);
    if (s == 60) {
      m++;
      s = 0;
    }
    if (m == 60) {
      d++;
      m = 0;
    }
    if (d == 360) {
      d = 0;
    }
    String mstring = (m < 10 ? "0" : "") + m;
    StringBuilder sstring = s < 10 ? new StringBuilder("0" + s) : new StringBuilder("" + s);
    while (sstring.length() < (precision + 3)) sstring.append("0");
    String hemisphereName = "";
    if (radians < 0) {
      signFlag = 0;
      if (useWordFormat) {
        hemisphereName = LocaleStrings.directionNames[3];
      } else {
        hemisphereName = LocaleStrings.directionNames[1];
      }
    } else {
      if (useWordFormat) {
        hemisphereName = LocaleStrings.directionNames[2];
      } else {
        hemisphereName = LocaleStrings.directionNames[0];
      }
    }
    degreeDigits = String.valueOf(d);
    minuteDigits = mstring;
    // Keeps only the first two characters of the seconds, the whole-second digits once the leading
    // zero pad is applied.
    secondDigits = sstring.substring(0, 2);
    return d + "\u00b0 " + mstring + "' " + sstring.substring(0, precision + 3 + offset) + "\" " + hemisphereName;
  }

  /**
   * Goes through setRadians, so degrees, hours and strings are recomputed; the sum is not wrapped
   * into any range.
   */
  public void shift(double shift) {
    setRadians(radians + shift);
  }

  /**
   * Rounds seconds to one more place than precision and pads and cuts to precision+4 characters;
   * -10.5 degrees with precision 2 gives "-10° 30' 00.000\"".
   */
  public String formatDms() {
    double temp = Math.abs(degrees);
    int d = (int) Math.floor(temp);
    int m = (int) Math.floor((temp - d) * 60);
    double s = Math.round((temp - (d + (double) m / 60)) * 3600 * Math.pow(10, precision + 1)) / Math.pow(10, precision + 1);
    if (s == 60) {
      m++;
      s = 0;
    }
    if (m == 60) {
      d++;
      m = 0;
    }
    if (d == 360) {
      d = 0;
    }
    String mstring = (m < 10 ? "0" : "") + m;
    StringBuilder sstring = s < 10 ? new StringBuilder("0" + s) : new StringBuilder("" + s);
    while (sstring.length() < (precision + 3 + 1)) sstring.append("0");
    String sign = "";
    if (radians < 0) {
      sign = "-";
      signFlag = 0;
    }
    degreeDigits = String.valueOf(d);
    minuteDigits = mstring;
    secondDigits = sstring.substring(0, 2);
    return sign + d + "\u00b0 " + mstring + "' " + sstring.substring(0, precision + 3 + 1 + offset) + "\"";
  }

  /**
   * The one place where radians, degrees and hours are made consistent, with hours = degrees / 15,
   * e.g. π/2 gives 90 degrees and 6 h.
   */
  public void setRadians(double value) {
    radians = value;
    degrees = Math.toDegrees(value);
    hours = degrees / 15;
    updateStrings();
  }

  /**
   * Changes shared static fields but refreshes only this instance's cached strings; other Angles
   * keep theirs until their next update.
   */
  public void setPrecision(int digits) {
    precision = digits;
    if (digits == 0) {
      offset = -1;
    }
    updateStrings();
  }

  /**
   * Rounds seconds to precision places like formatHms but pads and cuts to one more character:
   * with precision 2, 5.25 s gives "05.250".
   */
  public String formatHmsPrecise() {
    double temp = hours;
    if (temp < 0) temp += 24;

    int h = (int) Math.floor(temp);
    int m = (int) Math.floor((temp - (h)) * 60);
    double s = Math.round((temp - (h + (double) m / 60)) * 3600 * Math.pow(10, precision)) / Math.pow(10, precision);
    if (s == 60) {
      m++;
      s = 0;
    }
    if (m == 60) {
      h++;
      m = 0;
    }
    if (h == 24) h = 0;
    String hstring = (h < 10 ? " " : "") + h;
    String mstring = (m < 10 ? "0" : "") + m;
    StringBuilder sstring = s < 10 ? new StringBuilder("0" + s) : new StringBuilder("" + s);
    while (sstring.length() < (precision + 3 + 1)) sstring.append("0");
    return hstring + "h " + mstring + "m " + sstring.substring(0, precision + 3 + 1 + offset) + "s";
  }

  /**
   * Shows only minutes and seconds within the current hour, so a minute count of 60 becomes 0 with
   * no hour to carry into; 2.25 h gives "15m 00.00s".
   */
  public String formatMinSec() {
    double temp = hours;
    if (temp < 0) temp += 24;

    int h = (int) Math.floor(temp);
    int m = (int) Math.floor((temp - (h)) * 60);
    double s = Math.round((temp - (h + (double) m / 60)) * 3600 * Math.pow(10, precision)) / Math.pow(10, precision);
    if (s == 60) {
      m++;
      s = 0;
    }
    if (m == 60) {
      m = 0;
    }
    String mstring = (m < 10 ? " " : "") + m;
    StringBuilder sstring = s < 10 ? new StringBuilder("0" + s) : new StringBuilder("" + s);
    while (sstring.length() < (precision + 3)) sstring.append("0");
    return mstring + "m " + sstring.substring(0, precision + 3 + offset) + "s";
  }

  /**
   * Called from setRadians and setPrecision, so the cached strings follow the current radians and
   * precision.
   */
  public void updateStrings() {
    degreeString = formatDms();
    minuteString = formatMinSec();
    hourString = formatHms();
  }

  /**
   * Rounds to the nearest whole degree and shows 360 as 0, e.g. 359.6 gives "0°".
   */
  public String formatWholeDegrees() {
    int degVal = (int) Math.round(degrees);
    if (degVal == 360) {
      degVal = 0;
    }
    return degVal + "\u00b0";
  }

  public String formatDegreesMinutes() {
    double temp = Math.abs(degrees);
    int degVal = (int) Math.floor(temp);
    // Minutes are rounded to whole values with a carry, so 12.9999 degrees gives "13° 00'".
    int minVal = (int) Math.round((temp - degVal) * 60);
    if (minVal == 60) {
      degVal++;
      minVal = 0;
    }
    String minPadding = (minVal < 10) ? "0" : "";
    String sign = "";
    if (radians < 0) {
      sign = "-";
      signFlag = 0;
    }
    return (sign + degVal + "\u00b0 " + minPadding + minVal + "'");
  }

  /**
   * Same splitting as formatDegreesMinutes on hours, signed and with no wrap at 24, so -1.5 h
   * gives "-1h 30m".
   */
  public String formatHoursMinutes() {
    double temp = Math.abs(degrees / 15);
    int degVal = (int) Math.floor(temp);
    int minVal = (int) Math.round((temp - degVal) * 60);
    if (minVal == 60) {
      degVal++;
      minVal = 0;
    }
    String minPadding = (minVal < 10) ? "0" : "";
    String sign = "";
    if (radians < 0) {
      sign = "-";
      signFlag = 0;
    }
    return (sign + degVal + "h " + minPadding + minVal + "m");
  }

}
