// Stand-in support (not project code): opens the HTTP or HTTPS server that the downloader's
// stand-in servers (DownloadStandIn, StatusStandIn) run on, using the JDK's com.sun.net.httpserver.
// HTTPS uses a PKCS12 key store holding a self-made certificate, for example:
//   keytool -genkeypair -alias standin -keyalg RSA -validity 3650 -storetype PKCS12
//     -keystore standin.p12 -storepass changeit -dname CN=downloader.example
//     -ext SAN=dns:downloader.example,dns:downloader-test.example,dns:downloader-dev.example,dns:localhost
package standin.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StandInHttp {
  private StandInHttp() {
  }

  /**
   * A plain HTTP server when keyStore is null, else HTTPS with the key store's certificate.
   */
  static HttpServer create(int port, String keyStore, String password) throws Exception {
    InetSocketAddress address = new InetSocketAddress(port);
    HttpServer server;
    if (keyStore == null) {
      server = HttpServer.create(address, 0);
    } else {
      char[] pass = password.toCharArray();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keyStore)) {
        ks.load(in, pass);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, pass);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server = https;
    }
    // Downloader workers fetch in parallel.
    server.setExecutor(Executors.newCachedThreadPool());
    return server;
  }

  /**
   * The address a client used to reach this server, e.g. "http://localhost:8080".
   */
  static String baseUrl(HttpExchange ex) {
    String scheme = ex.getHttpContext().getServer() instanceof HttpsServer ? "https" : "http";
    String host = ex.getRequestHeaders().getFirst("Host");
    if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
    return scheme + "://" + host;
  }

  static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  static void log(HttpExchange ex, int status) {
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
  }
}
