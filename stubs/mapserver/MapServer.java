/*
 * STAND-IN, not the real eclipse-map server (the canon maps that Mapa downloads, which cannot be
 * reached here): a local HTTP server (com.sun.net.httpserver, port 0) laid out like the real one,
 *   /5MCSEmap/<c01>-<c+1 00>/<yyyy>-<mm>-<dd>.gif          solar eclipse of that date
 *   /5MCLEmap/<c01>-<c+1 00>/LE<yyyy>-<mm>-<dd><T|P|N>.gif  lunar eclipse of that date and kind
 * It answers a map only when the app's own catalogues hold such an eclipse on that date (TT, the
 * date the app names the file by) in that century folder, else 404. The map is a placeholder made
 * here: one solid disc, black for a solar eclipse, dark red for a lunar one, on white.
 * Tests start it with MapServer.start(catalogue files) and point the app at it with
 * System.setProperty("mapserver.url", server.url()).
 */
package mapserver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class MapServer {

    private static final Pattern MAP = Pattern.compile("/5MC([SL])Emap/(\\d+)-(\\d+)/(LE)?(\\d+)-(\\d\\d)-(\\d\\d)([TPN]?)\\.gif");

    private final HttpServer server;
    private final File[] catalogues;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private MapServer(File[] catalogues) throws IOException {
        this.catalogues = catalogues;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the maps of the eclipses in these SQLite catalogues (tables cataleg_sol, cataleg_lluna). */
    public static MapServer start(File... catalogues) throws IOException {
        return new MapServer(catalogues);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Matcher m = MAP.matcher(path);
        boolean solar = m.matches() && m.group(1).equals("S");
        byte[] body = null;
        // solar names have no LE prefix and no kind letter, lunar ones both
        if (m.matches() && solar == (m.group(4) == null) && solar == m.group(8).isEmpty()) {
            int year = Integer.parseInt(m.group(5));
            int century = (year - 1) / 100;
            if (Integer.parseInt(m.group(2)) == century * 100 + 1 && Integer.parseInt(m.group(3)) == century * 100 + 100
                    && eclipseOn(solar ? "cataleg_sol" : "cataleg_lluna", year, Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7)), m.group(8))) {
                body = image(solar ? Color.BLACK : new Color(0x8b0000));
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/gif");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Whether a catalogue has an eclipse of this kind (first letter of Tipus, "" = any) on that TT date. */
    private boolean eclipseOn(String table, int year, int month, int day, String kind) {
        double jd0 = julianDay(year, month, day);
        for (File file : catalogues) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = db.rawQuery("SELECT Tipus FROM " + table + " WHERE CAST(DJ AS REAL) >= ? AND CAST(DJ AS REAL) < ?",
                    new String[] {String.valueOf(jd0), String.valueOf(jd0 + 1)})) {
                while (c.moveToNext()) {
                    if (c.getString(0).startsWith(kind)) return true;
                }
            } finally {
                db.close();
            }
        }
        return false;
    }

    /** Julian day at 0h of a date, Julian calendar before 1582-10-15 (Meeus, ch. 7). */
    static double julianDay(int year, int month, int day) {
        boolean gregorian = year * 10000 + month * 100 + day >= 15821015;
        if (month <= 2) {
            year--;
            month += 12;
        }
        int a = year / 100;
        int b = gregorian ? 2 - a + a / 4 : 0;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** The placeholder map: a white 360 x 180 picture with one solid disc. */
    private static byte[] image(Color color) throws IOException {
        BufferedImage img = new BufferedImage(360, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 360, 180);
        g.setColor(color);
        g.fillOval(130, 40, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }
}
