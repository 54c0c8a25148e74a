/*
 * STAND-IN, not Google's service: a local HTTP server that answers utils.TimeZoneLookup's request
 * (GET ...?location=LAT,LON&timestamp=S&key=K) in the JSON form of Google's Time Zone API
 * (status, timeZoneId, timeZoneName, rawOffset, dstOffset), which cannot be had here. The zone of
 * the place comes from timeshape (net.iakovlev:timeshape, the time-zone boundaries of
 * timezone-boundary-builder), initialised once, on the first request; a place in no zone answers
 * ZERO_RESULTS. start() points the app at it through the system property timezone.url.
 */
package timezone;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneRules;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import net.iakovlev.timeshape.TimeZoneEngine;

public final class TimeZoneServer {
  private static TimeZoneEngine engine;

  /**
   * Starts the server once per JVM (later calls, from any class loader, find timezone.url set) and
   * sets timezone.url to it. With an area {minLat, minLon, maxLat, maxLon} (degrees) only the zones
   * there are loaded (a fraction of the memory the whole world takes); without, the whole world.
   */
  public static synchronized void start(double... area) throws Exception {
    if (System.getProperty("timezone.url") != null) return;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String json = answer(exchange.getRequestURI().getRawQuery(), area);
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(body);
      }
    });
    server.start();
    System.setProperty("timezone.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/timezone/json");
  }

  private static String answer(String query, double[] area) {
    String location = null;
    long timestamp = 0;
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv[0].equals("location") && kv.length == 2) location = kv[1];
      // A missing timestamp is taken as 0 (the epoch), and the key is never checked, whereas
      // Google's API answers INVALID_REQUEST without a timestamp and REQUEST_DENIED for a bad key.
      if (kv[0].equals("timestamp") && kv.length == 2) timestamp = Long.parseLong(kv[1]);
    }
    if (location == null) return "{\"status\":\"INVALID_REQUEST\"}";
    String[] ll = location.split(",");
    Optional<ZoneId> zone = engine(area).query(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
    if (!zone.isPresent()) return "{\"status\":\"ZERO_RESULTS\"}";
    ZoneRules rules = zone.get().getRules();
    Instant at = Instant.ofEpochSecond(timestamp);
    int raw = rules.getStandardOffset(at).getTotalSeconds();
    int dst = rules.getOffset(at).getTotalSeconds() - raw;
    // The name is always given in English; Google's API picks its language from the request's
    // language parameter.
    String name = TimeZone.getTimeZone(zone.get()).getDisplayName(dst != 0, TimeZone.LONG, Locale.ENGLISH);
    return "{\"dstOffset\":" + dst + ",\"rawOffset\":" + raw + ",\"status\":\"OK\",\"timeZoneId\":\"" + zone.get().getId()
        + "\",\"timeZoneName\":\"" + name + "\"}";
  }

  private static synchronized TimeZoneEngine engine(double[] area) {
    if (engine == null) {
      engine = area.length == 4 ? TimeZoneEngine.initialize(area[0], area[1], area[2], area[3], true) : TimeZoneEngine.initialize();
    }
    return engine;
  }
}
