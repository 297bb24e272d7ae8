/*
 * Runs an HTTP server that exposes a KeyService through a minimal HTML interface, backed by a
 * SimpleDb domain reached with an AWS key pair. Startup parses the options, builds the store and
 * the service, and derives the expected Basic credential from the same key pair before registering
 * a single handler. That handler rejects any request whose Authorization header differs from that
 * credential, then acts on GET only. The root path lists cached usages as links, a usage path
 * lists that set's keys, and a request with cycle or expire parameters creates or fetches a key
 * set and prints its description.
 */
package welmevia.shared.keyserver;

import welmevia.shared.aws.AwsSimpleDb;
import welmevia.shared.config.CmdLineConfigSet;
import welmevia.shared.http.CommonsHttpRequestFactory;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.jetty.JettyHandler;
import welmevia.shared.jetty.JettyServerDirect;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public class KeyServerMain {

    public static void main(String ... args) throws Exception {
        CmdLineConfigSet configSet = new CmdLineConfigSet();

        configSet.defineOption(
                'p', "port", "Server Port for UI, default 12001");

        configSet.defineOption(
                'd', "dbname", "SimpleDb dataset name, default \"keysets\"");

        // Two argument sets are defined, the key pair or nothing at all; with nothing, both keys
        // come through requestInputIfMissing below.
        configSet.defineArgSet("accessKey secretKey", "accessKey", "secretKey");

        configSet.defineArgSet("");

        String errMessage = configSet.parseArgs(args);
        // A parse error prints the message and the full help, then exits with status 1 before the
        // server is built.
        if (errMessage != null) {
            System.out.println("Error:" + errMessage);
            System.out.println(configSet.getHelpFull());
            System.exit(1);
        }



        int port = configSet.getInt("port", 12001);
        JettyServerDirect server = new JettyServerDirect(port);

        HttpRequestFactory factory = new CommonsHttpRequestFactory();
        String acessKey = configSet.requestInputIfMissing("accessKey");
        String privateKey = configSet.requestInputIfMissing("secretKey");
        AwsSimpleDb simpleDb = new AwsSimpleDb(factory, acessKey, privateKey);
        String dbname = configSet.getString("dbname", "test.keyservice");
        final KeyService keyService = new KeyService(simpleDb, dbname);
        // A client sees or creates key sets only with the AWS key pair that guards the key store.
        final byte[] authorization = ("Basic " + Base64.getEncoder().encodeToString(
                (acessKey + ":" + privateKey).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);



        server.addHandler(new JettyHandler() {
            @Override
            public void handleJettyRequest(String target, Request request,
                    Response response) throws Exception {

                // The request is marked handled before the credential check, so rejected and
                // non-GET requests also count as handled.
                request.setHandled(true);
                String given = request.getHeader("Authorization");
                // The header must match the expected bytes exactly, including the Basic prefix and
                // its case, and a missing header is rejected the same way as a wrong one.
                if (given == null || !MessageDigest.isEqual(authorization, given.getBytes(StandardCharsets.UTF_8))) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"keyserver\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                response.setContentType("text/html");
                ServletOutputStream output = response.getOutputStream();

                if ("get".equalsIgnoreCase(request.getMethod())) {
                    String usage = request.getUri().getPath();
                    // Only usages held in the in-memory cache are listed, not ones stored in
                    // SimpleDb alone. Each name is escaped once and used both as the link target
                    // and as its text.
                    if (StringUtil.isEmpty(usage) || "/".equals(usage)) {
                        for (String item : keyService.usageSet()) {
                            usage = escapeHtml(item);
                            output.println(String.format("<a href=\"%s\">%s</a><br/>", usage, usage));
                        }

                    } else if (StringUtil.isEmptyTrim(request.getParameter("cycle"))
                                && StringUtil.isEmptyTrim(request.getParameter("expire"))) {
                        output.println(String.format("<h3>%s</h3>", escapeHtml(usage)));
                        // The leading slash is dropped, so /login looks up login. A usage that is
                        // not cached prints only the heading.
                        KeySet keySet = keyService.get(usage.substring(1));
                        if (keySet != null) {
                            for (String key : keySet.getKeys()) {
                                output.println(String.format("%s<br/>", escapeHtml(key)));
                            }
                        }

                    } else {
                        // In this branch the usage comes from the usage parameter, not from the
                        // path, and 15 is the default key length handed to StringUtil.toInteger.
                        usage = request.getParameter("usage");
                        TimeDelta cycleDelta = TimeDelta.fromString(request.getParameter("cycle"));
                        TimeDelta expireDelta = TimeDelta.fromString(request.getParameter("expire"));
                        int keylen = StringUtil.toInteger(request.getParameter("keylen"), 15);
                        // If a set for this usage is already cached, getOrCreate returns that one
                        // and ignores the cycle, expire and keylen given here.
                        KeySet keySet = keyService.getOrCreate(
                                new KeySet(usage, cycleDelta, expireDelta, keylen));
                        output.println(escapeHtml(keySet.toString()));

                    }
                }
            }
        });

        server.startup();
        server.join();
    }

    /**
     * Escapes text for inclusion in HTML markup.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Ampersand is replaced first so that the entities added by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
