/*
 * Runs a local web page on port 9000 where SimpleDB select statements typed into a form run with
 * the keys given as the first two arguments, and the raw XML response is shown.
 */
package welmevia.shared.aws;

import welmevia.shared.http.CommonsHttpRequestFactory;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.jetty.JettyHandler;
import welmevia.shared.jetty.JettyServer;
import welmevia.shared.util.Log4jUtil;
import welmevia.shared.util.StringUtil;

import java.io.PrintStream;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public class SimpleDbWebConsole {
    public static void main(String... args) throws Exception {
        Log4jUtil.bootstrapConsole();
        JettyServer server = new JettyServer(9000);
        final HttpRequestFactory httpRequestFactory = new CommonsHttpRequestFactory();
        String awsAccessKey = args[0];
        String awsSecretKey = args[1];
        final AwsSimpleDb simpleDb = new AwsSimpleDb(httpRequestFactory, awsAccessKey, awsSecretKey);

        server.addHandler("db", new JettyHandler() {
            public void handleJettyRequest(String target, Request request, Response response) throws Exception {
                // Empty parameters are treated as absent, so a blank form runs no query.
                String sql = StringUtil.ifEmptyNull(request.getParameter("sql"));
                String next = StringUtil.ifEmptyNull(request.getParameter("next"));
                PrintStream out = new PrintStream(response.getOutputStream());
                // The submitted SQL is HTML-encoded so it shows again in the textarea as typed.
                out.printf("<html><body><form method=post><textarea cols=100 rows=10 name=sql>%s</textarea><br><input type=submit></form>", sql == null ? "" : StringUtil.htmlEncode(sql));
                if (sql != null) {
                    // next is passed through as the continuation token for the following page of
                    // results.
                    String xml = simpleDb.selectNaked(sql, next);
                    // A line break goes before every closing tag so the one-line XML is readable.
                    xml = xml.replaceAll("(</[^>]+>)", "\n$1");
                    xml = StringUtil.htmlEncode(xml);
                    out.printf("<textarea cols=100 rows=50>%s</textarea>", xml);
                }
                out.printf("</body></html>");
                request.setHandled(true);
            }
        });
        server.startup();
        // Blocks main until the server stops.
        server.join();
    }
}
