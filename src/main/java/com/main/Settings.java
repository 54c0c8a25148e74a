/*
 * Keeps process-wide settings as public static fields that screens read and assign directly.
 * Defaults are set here; everything else starts at Java's zero, false or null.
 */
package com.main;

import ephemeris.StarCatalog;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Session and display settings: language, locale, the zone times are shown in, the current event
 * type and the screens' flags.
 */
public class Settings {
	/** Two-letter language code ("ca", "es", "en", ...). */
	public static String languageCode = "en";
	/**
	 * Starts as the US locale to match languageCode "en"; nothing here keeps the two in step when
	 * one changes.
	 */
	public static Locale displayLocale = Locale.US;
	/** Zone the times are shown in. */
	public static TimeZone timeZone = TimeZone.getTimeZone("UTC");
	/**
	 * A separate string beside timeZone; assigning one does not update the other.
	 */
	public static String timeZoneName = "UTC";
	public static EventType eventType;
	public static StarCatalog starCatalog;

	/** Year range offered by the year searches; the catalogue's range until one is picked. */
	public static int defaultStartYear;
	/**
	 * Zero until assigned, like defaultStartYear; SolarSarosClickListener passes both straight to
	 * the eclipse list.
	 */
	public static int defaultEndYear;
	public static boolean future2100;
	public static boolean future2300;

	/** The observer's place follows the device's position. */
	public static boolean trackerEnabled;
	public static boolean useCLabels;
	public static boolean maximumOnly;
	public static boolean earthShadowMode;
	public static boolean flipScene;
	public static boolean transitFlag;
	public static boolean locationSaved;
	public static boolean firstRun;
	public static boolean needsInit;
	public static boolean ready;
}
