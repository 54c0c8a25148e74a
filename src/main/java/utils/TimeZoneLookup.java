package utils;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

public class TimeZoneLookup
{
	/**
	 * Google provides a Web Map Services API to capture time zone information
	 * corresponding to a geographic position. This method acts as a wrapper
	 * of that method, returning the information as a time zone.
	 *
	 * @param latitude latitude of the position
	 * @param longitude longitude of the position
	 * @param jd date whose instant is sent as the timestamp
	 * @return the time zone, or null if the lookup fails
	 */
	public static TimeZone fetchTimeZone(double latitude, double longitude, JulianDate jd)
	{
		String url = System.getProperty("timezone.url", "https://maps.googleapis.com/maps/api/timezone/json") + "?location=" + latitude + "," + longitude;
		// The service takes seconds since the epoch; dividing millis truncates the fraction, so
		// 1700000000999 ms gives 1700000000.
		long timestamp = (long) (jd.toEpochMillis() / 1000.0);
		url += "&timestamp=" + timestamp;
		String key = "YOUR_API_KEY";
		url += "&key=" + key;
		return fetchTimeZoneFromUrl(url);
	}

	/**
	 * Do the work for fetchTimeZone(),
	 * @param url URL to retrieve
	 * @return time zone data converted from URL contents or null if operation fails
	 */
	public static TimeZone fetchTimeZoneFromUrl(String url)
	{
		TimeZone tz = null;
		try {
			org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
			URL urlObj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			StringBuilder sb = new StringBuilder();
			int c;
			// Each byte read becomes one char.
			while((c = in.read()) != -1)
				sb.append((char) c);
			org.json.simple.JSONObject map = (org.json.simple.JSONObject) parser.parse(sb.toString());
			// Only status OK yields a zone. Any other status, a network error or a parse failure
			// returns null. TimeZone.getTimeZone gives GMT for an unknown ID.
			if ("OK".equalsIgnoreCase((String) map.get("status")))
				tz = TimeZone.getTimeZone((String) map.get("timeZoneId"));
		} catch(Exception e) {
			e.printStackTrace();
		}
		return tz;
	}

}
