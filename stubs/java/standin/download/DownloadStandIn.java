// Stand-in (not project code) for the download server the downloader talks to, which can't be had.
// It serves one folder:
//   GET /<path>                          the file at that path. A .json file is a manifest in the
//                                        format welmevia.downloader.dl.ManifestParser reads; every
//                                        "${base}" in it becomes this server's address, so its
//                                        "url" and "nextUrl" entries can point back here:
//     {"name": "demo", "totalFileCount": 3, "items": [
//        {"name": "a.txt", "url": "${base}/files/a.txt"},
//        {"name": "setup-1", "items": [{"name": "b.txt", "url": "${base}/files/b.txt"}]},
//        {"nextUrl": "${base}/demo-2.json"}]}
//   GET /go/im/<key>?jsonDownloadUrl=true the lookup dereferenceUrl makes: the body is the address
//                                        of the manifest <key>.json.
// The S3-style error bodies that welmevia.downloader.dl.DownloadWorker checks:
//   a file under a folder named "glacier" answers 403 <Code>InvalidObjectState</Code> (cold
//   storage); a request with an "Expires=<epoch seconds>" parameter in the past answers 403
//   <Message>Request has expired</Message>. A missing file answers 404 NoSuchKey.
// Usage: java standin.download.DownloadStandIn PORT FOLDER [KEYSTORE.p12 PASSWORD]
// (HTTPS with a key store, see StandInHttp; the downloader accepts manifests from http://localhost.)
package standin.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DownloadStandIn {
  private static final String XML = "application/xml";

  public static void main(String[] args) throws Exception {
    if (args.length != 2 && args.length != 4) {
      System.err.println("usage: DownloadStandIn PORT FOLDER [KEYSTORE.p12 PASSWORD]");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    Path root = Paths.get(args[1]).toAbsolutePath().normalize();
    HttpServer server = StandInHttp.create(port, args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
    server.createContext("/", ex -> {
      try {
        handle(ex, root);
      } catch (IOException e) {
        System.out.println(ex.getRequestURI() + " failed: " + e);
      } finally {
        ex.close();
      }
    });
    server.start();
    System.out.println("DownloadStandIn serving " + root + " on port " + port);
  }

  private static void handle(HttpExchange ex, Path root) throws IOException {
    String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
    String query = ex.getRequestURI().getRawQuery();
    String base = StandInHttp.baseUrl(ex);

    if (path.startsWith("/go/im/")) {
      String key = path.substring("/go/im/".length());
      Path manifest = resolve(root, key + ".json");
      if (!param(query, "jsonDownloadUrl").equals("true") || manifest == null || !Files.isRegularFile(manifest)) {
        reply(ex, 404, "text/plain", "unknown download key: " + key);
        return;
      }
      reply(ex, 200, "text/plain", base + "/" + key + ".json");
      return;
    }

    Path file = resolve(root, path);
    if (file == null || !Files.isRegularFile(file)) {
      reply(ex, 404, XML, s3Error("NoSuchKey", "The specified key does not exist.", ""));
      return;
    }
    String expires = param(query, "Expires");
    if (!expires.isEmpty() && Long.parseLong(expires) < System.currentTimeMillis() / 1000) {
      reply(ex, 403, XML, s3Error("AccessDenied", "Request has expired",
          "<Expires>" + expires + "</Expires><ServerTime>" + System.currentTimeMillis() / 1000 + "</ServerTime>"));
      return;
    }
    for (Path part : root.relativize(file)) {
      if (part.toString().equals("glacier")) {
        reply(ex, 403, XML, s3Error("InvalidObjectState",
            "The operation is not valid for the object's storage class", "<StorageClass>GLACIER</StorageClass>"));
        return;
      }
    }

    if (file.getFileName().toString().endsWith(".json")) {
      String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("${base}", base);
      reply(ex, 200, "application/json", json);
      return;
    }
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    long size = Files.size(file);
    // A length of 0 would make the JDK server send the body chunked; -1 sends Content-Length: 0.
    ex.sendResponseHeaders(200, size == 0 ? -1 : size);
    try (OutputStream out = ex.getResponseBody()) {
      Files.copy(file, out);
    }
    StandInHttp.log(ex, 200);
  }

  /**
   * The file under root, or null for a path that leaves it.
   */
  private static Path resolve(Path root, String path) {
    Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
    return file.startsWith(root) ? file : null;
  }

  private static String param(String query, String name) {
    if (query == null) return "";
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
    }
    return "";
  }

  private static String s3Error(String code, String message, String extra) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
        + "</Message>" + extra + "<RequestId>standin</RequestId></Error>";
  }

  private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
    StandInHttp.send(ex, status, type, body);
    StandInHttp.log(ex, status);
  }
}
