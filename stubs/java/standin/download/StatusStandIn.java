// Stand-in (not project code) for the downloader's status server, which can't be had: answers every
// GET, on any path (e.g. /status, /test/status), with the JSON of one status file, in the format
// welmevia.downloader.status.StatusParser reads:
//   {"splash": {"message": "...", "link": "https://..."},
//    "alerts": [{"message": "...", "link": "https://...", "severity": "WARN",
//                "showIf": ["version >= 1.0.0", "platform == linux", "date < 2030-01-01", true]}]}
// The file is read on each request, so it can be changed while the server runs.
// Usage: java standin.download.StatusStandIn PORT STATUS_FILE [KEYSTORE.p12 PASSWORD]
// With a key store it serves HTTPS (see StandInHttp); the status addresses in RunMode are https
// host names, so the run maps them to this machine with -Djdk.net.hosts.file and trusts the
// certificate with -Djavax.net.ssl.trustStore.
package standin.download;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StatusStandIn {
  public static void main(String[] args) throws Exception {
    if (args.length != 2 && args.length != 4) {
      System.err.println("usage: StatusStandIn PORT STATUS_FILE [KEYSTORE.p12 PASSWORD]");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    Path statusFile = Paths.get(args[1]);
    HttpServer server = StandInHttp.create(port, args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
    server.createContext("/", ex -> {
      try {
        if (!Files.isRegularFile(statusFile)) {
          StandInHttp.send(ex, 404, "text/plain", "no status file");
          StandInHttp.log(ex, 404);
          return;
        }
        String json = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
        StandInHttp.send(ex, 200, "application/json", json);
        StandInHttp.log(ex, 200);
      } finally {
        ex.close();
      }
    });
    server.start();
    System.out.println("StatusStandIn serving " + statusFile + " on port " + port);
  }
}
