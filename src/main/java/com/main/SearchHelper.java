/*
 * Static helpers for naming eclipse events and finding a place. They map event codes to string
 * resources and translate between country names and ISO codes through the parallel lists in
 * AppState. They also reverse-geocode a coordinate with an HTTP JSON request, start a GPS search,
 * check GPS and network state, and look up localities in the SQLite database. GeocodeTask chains
 * several of them: reverseGeocode runs off the UI thread, its country code passes through
 * getCountryName, and the result opens the locality editor. reverseGeocode also writes
 * AppState.addressLines.
 */
package com.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import calcEclipsi2.src.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHelper {

	/**
	 * Shared static state: each startLocationSearch call replaces it with a new dialog and hands
	 * that dialog to the poll thread.
	 */
	public static ProgressDialog progressDialog;
	
	/**
	 * Picks the resource by the prefix of event0, testing specific prefixes before broader ones.
	 * So "A*V..." returns transitVenus before the general "A" test is reached, "A/TS..." returns
	 * anularTotalSol, and any other "A..." returns anularSol. A prefix that matches nothing
	 * returns 0.
	 */
	public static int getEclipseTypeRes(final String event0, final String event1) {
		if (event0.startsWith("A*M")) {
			return R.string.transitMercuri;
		} else if (event0.startsWith("A*V")) {
			return R.string.transitVenus;
		} else if (event0.startsWith("TS") || event0.startsWith("T*S") || event0.startsWith("T-S")) {
			return R.string.totalSol;
		} else if (event0.startsWith("A")) {
			if (event0.startsWith("A/TS")) {
				return R.string.anularTotalSol;
			} else {
				return R.string.anularSol;
			}
		} else if (event0.startsWith("PS")) {
			return R.string.parcialSol;
		} else if (event0.startsWith("TL")) {
			return R.string.totalLluna;
		} else if (event0.startsWith("PL")) {
			return R.string.parcialLluna;
		} else if (event0.startsWith("NL")) {
			return R.string.penombralLluna;
		} else if (event0.startsWith("PM")) {
			return R.string.transitParcialMercuri;
		} else if (event0.startsWith("PV")) {
			return R.string.transitParcialVenus;
		} else if (event0.startsWith("NE")) {
			return R.string.noVisible;
		} else {
			return 0;
		}
	}

	/**
	 * Returns null when nothing matches. countryNames and shortCountryNames must stay aligned
	 * by index.
	 */
	public static String findCountryCodeByName(String countryName) {
		String code = null;
		// A linear scan; with duplicate names the first index wins.
		for (int i = 0; i < AppState.countryNames.size(); i++) {
			if (AppState.countryNames.get(i).equals(countryName)) {
				code = AppState.shortCountryNames.get(i);
				break;
			}
		}
		return code;
	}

	public static String getCountryName(String ISO2country, Context context) {
		// A null code gives the localized unknown-country string instead of failing.
		if (ISO2country == null) return context.getResources().getString(R.string.paisDesconegut);

		// Corrections
		if (ISO2country.equals("RE") || ISO2country.equals("GP") || ISO2country.equals("CP") || ISO2country.equals("TF")) {
			// Reunió, Guadeloupe, archipel de Clipperton, Territori Antartic Francs
			ISO2country = "FR";
		}
		// The remaps run in sequence on the possibly remapped value, and their targets are never
		// remapped again. For example, "IC" becomes "ES" and is then looked up as Spain's code.
		if (ISO2country.equals("DG") || ISO2country.equals("AC") || ISO2country.equals("IO") || ISO2country.equals("GG") || ISO2country.equals("IM") || ISO2country.equals("GS") || ISO2country.equals("TA")) {
			// Diego Garcia, Ascensio, Territori Britanic de l'Oceea Indica, Guernsey, Illa de Man, Geogia del Sud i Illes Sandwich del Sud, Tristan da Cunha
			ISO2country = "GB";
		}
		if (ISO2country.equals("BV")) {
			// Bouvet
			ISO2country = "NO";
		}
		if (ISO2country.equals("IC") || ISO2country.equals("EA")) {
			// Canaries i Ceuta
			ISO2country = "ES";
		}
		if (ISO2country.equals("HM")) {
			// Heard
			ISO2country = "AU";
		}
		if (ISO2country.equals("UM")) {
			// Illes menors dels Estats Units
			ISO2country = "US";
		}
		if (ISO2country.equals("AX")) {
			// Åland
			ISO2country = "FI";
		}

		// shortCountryNames and countryNames are parallel lists: index i of one names index i of the
		// other.
		for (int i = 0; i < AppState.shortCountryNames.size(); i++) {
			if (AppState.shortCountryNames.get(i).equals(ISO2country)) {
				return AppState.countryNames.get(i);
			}
		}
		// Reached when the code, after remapping, is absent from shortCountryNames.
		return context.getResources().getString(R.string.paisDesconegut);
	}

	/**
	 * Reads the whole JSON response and, from the first result only, keeps each address component
	 * whose first type matches one of desiredTypes, ignoring case. A status other than OK leaves
	 * the map empty. Any exception, such as an empty results array, marks the call as failed. On
	 * failure or an empty map, an error toast is posted to the UI thread, but whatever the map
	 * holds is still returned.
	 */
	public static HashMap<String, String> reverseGeocode(Activity activity, double lat, double lon, int maxResults, String[] desiredTypes, Context context) {
		HashMap<String, String> addresses = new HashMap<String, String>();
		boolean isOk = true;
		
		try {
			// Formatting with Locale.ENGLISH keeps a dot as the decimal separator, so 41.5 and 2.1
			// become latlng=41.500000,2.100000. When the geocode.url system property is set, it
			// replaces the default endpoint.
			final String url = String.format(Locale.ENGLISH, System.getProperty("geocode.url", "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng=%1$f,%2$f&sensor=true&language=" + Locale.ENGLISH.getCountry(), lat, lon);

			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;

			HttpURLConnection connection = (HttpURLConnection) (new URL(url + "&key=" + "YOUR_API_KEY").openConnection());
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);
			InputStream stream = new BufferedInputStream(connection.getInputStream());
			StringBuilder sb = new StringBuilder();
			int ch;
			// Each byte is appended as one char, so multi-byte UTF-8 text arrives split into
			// several Latin-1 characters; the name decoding below reverses that.
			while ((ch = stream.read()) != -1) {
				sb.append((char) ch);			
			}

			JSONObject jsonObject = new JSONObject(sb.toString());
			String status = jsonObject.getString("status");

			if (status.equalsIgnoreCase("OK")) {
				JSONArray results = jsonObject.getJSONArray("results");
				// Only the first result is examined; an empty array throws here, and the catch
				// below handles it.
				JSONObject rec = results.getJSONObject(0);
				JSONArray typesComp = rec.getJSONArray("address_components");
				int num2 = typesComp.length();

				for (int j = 0; j < num2; j++) {
					JSONObject typeObj = typesComp.getJSONObject(j);
					// Encoding back to ISO-8859-1 restores the original bytes one for one, and
					// they are then decoded as UTF-8, so the two chars read from bytes C3 A0
					// become "à".
					String longName = new String(typeObj.getString("long_name").getBytes("ISO-8859-1"), "UTF-8");
					String shortName = new String(typeObj.getString("short_name").getBytes("ISO-8859-1"), "UTF-8");
					// Only the component's first type is compared, so a component that lists a
					// desired type later in its types array is ignored.
					String _type = (typeObj.getJSONArray("types")).getString(0);

					// Never true for a non-null name, so no component is skipped
					if (TextUtils.isEmpty(longName) && longName.equals(null) && longName.length() <= 0 && longName.equals("")) {
						continue;
					}

					for (int k = 0; k < desiredTypes.length; k++) {
						if (_type.equalsIgnoreCase(desiredTypes[k])) {									
							// Country keeps the short name, which getCountryName matches against
							// shortCountryNames. Other types keep the long name. A later component of
							// the same type overwrites an earlier one.
							if (desiredTypes[k].equalsIgnoreCase("country")) {
								addresses.put(desiredTypes[k], shortName);	
							} else {
								addresses.put(desiredTypes[k], longName);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The map may already hold entries added before the failure, and they are still
			// returned.
			isOk = false;
		}


		final boolean isOkFinal = isOk;

		if (addresses.size() == 0 || !isOkFinal) {
			activity.runOnUiThread(new LocationErrorToast(activity));
		}		

		// Written on every call, success or not, from the map's values in HashMap iteration order,
		// which need not follow desiredTypes.
		AppState.addressLines = java.util.Collections.singletonList(TextUtils.join(", ", addresses.values()));
		return addresses;
	}

	/**
	 * The clock is read in zone. Calendar months are 0-based, hence the +1.
	 */
	public static utils.JulianDate currentDateTime(TimeZone zone) {
		// All six fields come from this single Calendar instance, so they describe one moment; at
		// 23:59:59 on 31 December it gives month 12, day 31 together.
		Calendar cal = Calendar.getInstance(zone);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);

		return new utils.JulianDate(year, month, day, hour, min, sec, zone);
	}

	/**
	 * Reverse-geocodes AppState.lastLocation off the UI thread, then opens the locality editor with
	 * the country and locality it found.
	 */
	static class GeocodeTask extends AsyncTask<Void, Void, HashMap<String, String>> {

		/**
		 * A weak reference does not keep the activity alive while the task runs, so get() is
		 * called again at each use.
		 */
		private final WeakReference<SeleccioLocalitat> activityRef;
		/**
		 * These flags, like changeCoord and isGps, are passed through unchanged to
		 * ActivityLauncher.startEditLocalitat.
		 */
		private final boolean isForDb;
		private final boolean isForList;
		private final boolean isNew;
		private final boolean changeCoord;
		private final boolean isGps;
		private final ProgressDialog dialog;

		/**
		 * Stays null when no locality component comes back, and the editor then receives null.
		 */
		String locality;
		String country;

		/**
		 * Order matters: index 0 is the country key and index 1 the locality key, both read in
		 * onPostExecute.
		 */
		final String[] addressType = new String[]{"country", "locality"};

		GeocodeTask(SeleccioLocalitat activity, boolean isForDb, boolean isForList, boolean isNew, boolean changeCoord, boolean isGps, ProgressDialog dialog) {
			this.activityRef = new WeakReference<SeleccioLocalitat>(activity);
			this.isForDb = isForDb;
			this.isForList = isForList;
			this.isNew = isNew;
			this.changeCoord = changeCoord;
			this.isGps = isGps;
			this.dialog = dialog;
		}

		@Override
		protected HashMap<String, String> doInBackground(Void...voids) {
			try {
				return reverseGeocode(activityRef.get(), AppState.lastLocation.getLatitude(), AppState.lastLocation.getLongitude(), 1, addressType, activityRef.get());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(final HashMap<String,String> addresses) {
			// Null only when doInBackground threw; then only the dialog is closed and the editor
			// is not opened.
			if (addresses == null) {
				dialog.dismiss();
				return;
			}

			if (addresses.get(addressType[1]) != null) {
				locality = addresses.get(addressType[1]);			
			}			

			// The country entry holds the short ISO code, which getCountryName turns into a
			// display name or the unknown-country string.
			country = getCountryName(addresses.get(addressType[0]), activityRef.get());

			ActivityLauncher.startEditLocalitat(activityRef.get(), country, locality, isForDb, isForList, isNew, changeCoord, isGps);

			dialog.dismiss();
		}		
	}

	/**
	 * Registers the activity as location listener on the best enabled provider that meets fine
	 * accuracy, then shows a non-cancelable spinner. It then starts LocationPollThread with the
	 * start time, manager, provider, dialog and handler, along with the flags it was given.
	 */
	public static void startLocationSearch(SeleccioLocalitat activity, Context context, Handler handler, String countryName,
			String eclipseData, boolean isForDb, boolean isForList, boolean isNew, boolean changeCoord,
			boolean isGps) {

		progressDialog = new ProgressDialog(context);

		// Define a listener that responds to location updates
		LocationListener locationListener = activity;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// gps, network, passive
		String provider = locationManager.getBestProvider(criteria, true);
		// Requests updates with a 400 ms minimum interval and a 1000 m minimum distance between
		// them.
		locationManager.requestLocationUpdates(provider, 400, 1000.0f, locationListener);

		progressDialog.setMessage(context.getResources().getString(R.string.cercaGPS));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// The wall-clock start of the search, handed to the poll thread.
		long positionTimestamp = Calendar.getInstance().getTimeInMillis();

		LocationPollThread locThread = new LocationPollThread(positionTimestamp, locationManager, provider, countryName, activity, 
				isForDb, isForList, isNew, changeCoord, isGps, progressDialog, handler);
		locThread.start();
	}

	/**
	 * Returns the GPS state at call time without waiting. When GPS is off, the dialog offers to
	 * open the location settings, but the user's answer does not change this return value.
	 */
	public static boolean checkGpsEnabled(Activity activity, Context context) {
		Boolean gpsEnabled;   	

		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!gpsEnabled) {
			// notify user
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(context.getResources().getString(R.string.gpsDesactivat))
			.setCancelable(false)
			.setPositiveButton(context.getResources().getString(R.string.acceptar), new OpenLocationSettingsListener(activity))
			.setNegativeButton(context.getResources().getString(R.string.cancellar), new DefaultCancelListener());
			dialog.create().show();        	      
		}

		return gpsEnabled;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// With no active network getActiveNetworkInfo returns null, which counts as unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Makes two lookups. The displayed country name, matched in the column named by
	 * AppState.countryNameColumn, yields pais_en, and the locality is then searched under that
	 * key. Single quotes are doubled so names with an apostrophe stay inside the SQL literals. An
	 * unknown country leaves the cursor with no row, so getString throws, the catch runs, and the
	 * result is false.
	 */
	public static boolean localityExists(String country, String locality) {
		boolean exists = false;
		String codeQuery;
		try  {		
			SQLiteDatabase db = AppState.databaseHelper.getReadableDatabase();

			codeQuery = "SELECT pais_en FROM Pais WHERE " + AppState.countryNameColumn + "='" + country.replace("'", "''") + "'";
			
			Cursor c = db.rawQuery(codeQuery, null);
			c.moveToNext();
			String countryEn = c.getString(0).replace("'", "''");

			String query = "SELECT Ciutat FROM Localitats WHERE pais_en='" + countryEn + "' AND Ciutat='" + locality.replace("'", "''") + "'";
			c.close();
			c = db.rawQuery(query, null);
			// Any matching row counts, so duplicate localities still give true.
			if (c.getCount() > 0) exists = true;		

			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			exists = false;
		}

		return exists;		
	}
}
