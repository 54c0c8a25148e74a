/*
 * Each calendars class tags the JulianDate it returns with one of these.
 */
package calendars;

/** Calendars a {@link utils.JulianDate} can show its fields in. */
public enum CalendarType {
  GREGORIA, ISLAMIC, XINES, ISO, JULIA
}
