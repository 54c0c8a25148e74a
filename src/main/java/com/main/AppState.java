/*
 * Holds static fields that the screens read and write directly. The list fields start as empty
 * shared instances, which callers fill and clear in place. Values here stay at their defaults
 * until something assigns them.
 */
package com.main;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.locations.LocationDbHelper;
import astro.Position;
import ephemeris.CelestialBody;
import ephemeris.Landmark;
import utils.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * App-wide state shared by the screens: what utils.SettingsStore keeps in "configuracio.dat", the
 * database and its helper, the event lists, the observer's place and the catalogue's year range.
 */
public class AppState {
	// Persisted by SettingsStore
	/** Short code (pais_short) of the start country. */
	public static String initialCountry;
	/**
	 * City name paired with initialCountry; CityItemSelectedListener sets both together.
	 */
	public static String initialCity;
	/**
	 * Starts at TU, which agrees with timeZone's UTC default.
	 */
	public static TimeZoneMode timeZoneMode = TimeZoneMode.TU;
	/** North (true) or zenith up in the simulations. */
	public static boolean northUp;
	/** Map type 1, 3 or 4. */
	public static int mapType = 1;
	public static DetailLevel detailLevel = DetailLevel.BASIC;
	public static boolean starNames;
	public static boolean solarSelected;
	public static boolean lunarSelected;
	public static boolean transitSelected;
	public static int accountIndex;
	public static int calendarIndex;
	public static NotifyMode reminderMode = NotifyMode.NONE;
	/** Reminder times chosen in Calendari, bit i for box i. */
	public static int reminderMask;
	public static SettingsStore settingsStore;

	/** Zone of the chosen time mode (UTC in TU and LOCAL modes). */
	public static TimeZone timeZone = TimeZone.getTimeZone("UTC");

	public static LocationDbHelper databaseHelper;
	public static SQLiteDatabase database;
	/** Directory of the databases, with its trailing separator. */
	public static String dataPath;

	/** Events of the chosen catalogues, "DJ kind saros p4" each. */
	public static ArrayList<String> eventList = new ArrayList<>();
	/** Events visible from the observer's place: an eventList entry, local kind and magnitude. */
	public static ArrayList<String> localEclipses = new ArrayList<>();
	public static ArrayList<Integer> indexes = new ArrayList<>();
	public static ArrayList<Landmark> craterList = new ArrayList<>();
	/** Stars and planets of the sky around the event. */
	public static List<CelestialBody> bodies = new ArrayList<>();

	/** Localised country names of table Pais, row by row with shortCountryNames. */
	public static ArrayList<String> countryNames = new ArrayList<>();
	/**
	 * Entry i is the pais_short code of countryNames entry i, so both lists must be filled and
	 * reordered together.
	 */
	public static ArrayList<String> shortCountryNames = new ArrayList<>();
	/** Column of table Pais with the country names in the app's language ("pais_xx"). */
	public static String countryNameColumn;
	public static String editCountry;
	public static String countryCode;
	/**
	 * currentLocation, savedLocation and lastLocation start null, so readers must check them
	 * before use.
	 */
	public static Position currentLocation;
	public static Position savedLocation;
	public static Location lastLocation;
	public static List<String> addressLines = new ArrayList<>();

	/**
	 * minYear and maxYear stay 0 until a catalogue range is assigned.
	 */
	public static int minYear;
	public static int maxYear;
	public static String yearValue;

	public static boolean sarosFilter;
	/**
	 * This flag starts true, while the other flags start false.
	 */
	public static boolean showHelpToast = true;
	public static boolean errorShown;
	/** Altitude in degrees under which the event counts as low. */
	public static double visibilityLimit;
	/**
	 * simulationMargin, like visibilityLimit, starts at 0.0.
	 */
	public static double simulationMargin;
	/** Julian day of the moment the start screen loaded its data. */
	public static double launchJulianDay;
}
