/*
 * STAND-IN, not Google's service: a local HTTP server for the reverse-geocoding calls the app makes
 * (SearchHelper.reverseGeocode: .../geocode/json?latlng=LAT,LON&...), answered in the JSON form of
 * Google's Geocoding API from the app's own places: the place of table Localitats nearest to the
 * point (great circle) gives the locality, its row of table Pais the country (English name, ISO
 * code). A point with no place within 500 km (open sea) gets ZERO_RESULTS, as the real service
 * answers there. It reads the shipped database with Android's SQLite, so it runs in the JVM of the
 * tests (under Robolectric); start() serves on a free port of this machine and points the app's
 * setting, the system property geocode.url, at it.
 */
package geocode;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeocodeServer {

    private static final double EARTH_RADIUS_KM = 6371.0, SEA_KM = 500;
    private static HttpServer server;
    /** name, country, country code; latitude and longitude in radians, row by row. */
    private static final List<String[]> places = new ArrayList<>();
    private static final List<double[]> coordinates = new ArrayList<>();

    /** Serves once per JVM; sets geocode.url for the app's requests. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase("src/main/assets/eclipsisV2.db", null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("SELECT Ciutat, Pais.pais_en, pais_short, Latitud, Longitud FROM Localitats"
                    + " JOIN Pais ON Pais.pais_en = Localitats.pais_en", null);
            while (c.moveToNext()) {
                places.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
                coordinates.add(new double[] {Math.toRadians(Double.parseDouble(c.getString(3).replace(',', '.'))),
                        Math.toRadians(Double.parseDouble(c.getString(4).replace(',', '.')))});
            }
            c.close();
            db.close();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/maps/api/geocode/json", GeocodeServer::answer);
            server.start();
        }
        System.setProperty("geocode.url", "http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + "/maps/api/geocode/json");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = reverse(exchange.getRequestURI().getRawQuery()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer for a query string holding latlng=LAT,LON. */
    static JSONObject reverse(String query) throws JSONException {
        JSONObject answer = new JSONObject().put("results", new JSONArray());
        double lat = Double.NaN, lon = Double.NaN;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            // Only latlng is read and other parameters such as key are ignored, whereas Google's
            // Geocoding API answers REQUEST_DENIED to a request without a valid key.
            if (!parameter.startsWith("latlng=")) continue;
            String[] latLng = URLDecoder.decode(parameter.substring(7), StandardCharsets.UTF_8).split(",");
            try {
                lat = Math.toRadians(Double.parseDouble(latLng[0]));
                lon = Math.toRadians(Double.parseDouble(latLng[1]));
            } catch (RuntimeException e) {
                return answer.put("status", "INVALID_REQUEST");
            }
        }
        if (Double.isNaN(lat) || Double.isNaN(lon)) return answer.put("status", "INVALID_REQUEST");
        int nearest = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < coordinates.size(); i++) {
            double[] p = coordinates.get(i);
            double h = Math.pow(Math.sin((p[0] - lat) / 2), 2)
                    + Math.cos(lat) * Math.cos(p[0]) * Math.pow(Math.sin((p[1] - lon) / 2), 2);
            double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
            if (km < best) {
                best = km;
                nearest = i;
            }
        }
        if (best > SEA_KM) return answer.put("status", "ZERO_RESULTS");
        String[] place = places.get(nearest);
        JSONArray components = new JSONArray()
                .put(component(place[0], place[0], "locality"))
                .put(component(place[1], place[2], "country"));
        // Gives at most one result, with only a locality and a country component and no geometry,
        // place_id or result types, whereas Google's service returns those fields and often
        // several results for one point.
        answer.getJSONArray("results").put(new JSONObject()
                .put("formatted_address", place[0] + ", " + place[1])
                .put("address_components", components));
        return answer.put("status", "OK");
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }
}
