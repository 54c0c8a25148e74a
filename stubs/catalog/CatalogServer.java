/*
 * Files are chosen by the request's last path segment, .db only; start must run before the
 * download that reads catalog.url.
 */
package catalog;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the catalogue server: serves the files of stubs/catalog (catalegAmpliatV1.db, the extended
 * catalogue) over HTTP on a free local port and points the app's download (system property catalog.url,
 * read by Configuracio.CatalegDownloadTask) at it. A name it does not hold gets 404.
 */
public class CatalogServer {
  public static HttpServer start() throws IOException {
    File dir = new File("stubs/catalog");
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      File file = new File(dir, new File(exchange.getRequestURI().getPath()).getName());
      if (!file.isFile() || !file.getName().endsWith(".db")) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
          Files.copy(file.toPath(), out);
        }
      }
      exchange.close();
    });
    server.start();
    System.setProperty("catalog.url", "http://" + server.getAddress().getAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + "/eclCalculator/catalegAmpliatV1.db");
    return server;
  }
}
