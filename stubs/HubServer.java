// Stand-in for the plugin hub's REST API, for trying the program here. It serves the plugin zips
// of one folder, named owner-name-version.zip with manifest.json at their root.
// Start: java stubs/HubServer.java <folder> [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Serves one folder of zips named owner-name-version.zip on the loopback address: a path with
 * owner and name, plus an optional version, picks that zip, or the newest version starting with a
 * digit when none is given. With /archive the zip itself is sent; otherwise its manifest.json
 * comes back with an archive object holding the zip's SHA-1 in hex. Requests without a matching
 * zip get 404, exceptions 500.
 */
public class HubServer {
  private static final Pattern PLUGIN_PATH =
      Pattern.compile("/api/plugins/([^/]+)/([^/]+)(?:/versions/([^/]+))?(/archive)?");

  public static void main(String[] args) throws IOException {
    Path folder = Paths.get(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try {
        serve(folder, exchange);
      } catch (Exception e) {
        e.printStackTrace();
        send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    System.out.println("Serving the plugins of " + folder + " on port " + port);
  }

  private static void serve(Path folder, HttpExchange exchange) throws Exception {
    Matcher request = PLUGIN_PATH.matcher(exchange.getRequestURI().getPath());
    Optional<String> version = Optional.empty();
    String prefix = "";
    if (request.matches()) {
      prefix = request.group(1) + "-" + request.group(2) + "-";
      version = findVersion(folder, prefix, request.group(3));
    }
    if (version.isEmpty()) {
      send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    Path zip = folder.resolve(prefix + version.get() + ".zip");
    byte[] bytes = Files.readAllBytes(zip);
    if (request.group(4) != null) {
      send(exchange, 200, bytes);
      return;
    }
    String manifest;
    try (ZipFile zipFile = new ZipFile(zip.toFile())) {
      manifest = new String(zipFile.getInputStream(zipFile.getEntry("manifest.json")).readAllBytes(),
          StandardCharsets.UTF_8);
    }
    String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    manifest = manifest.substring(0, manifest.lastIndexOf('}'))
        + ", \"archive\": {\"sha1\": \"" + sha1 + "\"}}";
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, 200, manifest.getBytes(StandardCharsets.UTF_8));
  }

  /** The requested version when its zip is there, or the newest one when none is requested. */
  private static Optional<String> findVersion(Path folder, String prefix, String requested)
      throws IOException {
    try (Stream<Path> files = Files.list(folder)) {
      return files.map(file -> file.getFileName().toString())
          .filter(name -> name.startsWith(prefix) && name.endsWith(".zip"))
          .map(name -> name.substring(prefix.length(), name.length() - ".zip".length()))
          .filter(version -> requested == null ? version.matches("\\d.*") : version.equals(requested))
          .max(HubServer::compareVersions);
    }
  }

  /** Compares number by number, so that 4.10.0 is newer than 4.9.0. */
  private static int compareVersions(String left, String right) {
    String[] leftParts = left.split("\\.");
    String[] rightParts = right.split("\\.");
    for (int i = 0; i < Math.min(leftParts.length, rightParts.length); i++) {
      boolean numbers = leftParts[i].matches("\\d+") && rightParts[i].matches("\\d+");
      int compared = numbers
          ? Long.compare(Long.parseLong(leftParts[i]), Long.parseLong(rightParts[i]))
          : leftParts[i].compareTo(rightParts[i]);
      if (compared != 0) {
        return compared;
      }
    }
    return Integer.compare(leftParts.length, rightParts.length);
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
