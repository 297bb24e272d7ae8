/*
 * STAND-IN for AWS Systems Manager Parameter Store, which cannot be had here. A small in-memory
 * server speaking SSM's JSON 1.1 protocol (X-Amz-Target "AmazonSSM.<Action>") over plain HTTP, for
 * runs and tests of the project's SSM client context (AwsSsmDiContext, endpoint setting
 * aws.ssm.endpoint): PutParameter (Overwrite; a new version on each write) and GetParameter,
 * with SSM's ParameterAlreadyExists and ParameterNotFound errors. Signatures are not checked.
 *
 * Start: java standin.ssm.SsmStandIn PORT
 */
package standin.ssm;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds parameters in a concurrent map keyed by name and answers each JSON request with one of two
 * actions, picked from the X-Amz-Target header.
 */
public class SsmStandIn {
    private static final Gson GSON = new Gson();

    /** One stored parameter. */
    private static final class Parameter {
        final String name;
        final String type;
        final String value;
        final long version;
        final long lastModified = System.currentTimeMillis();

        Parameter(String name, String type, String value, long version) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.version = version;
        }
    }

    private final Map<String, Parameter> parameters = new ConcurrentHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: SsmStandIn PORT");
            System.exit(1);
        }
        int port = new SsmStandIn().start(Integer.parseInt(args[0]));
        System.out.println("SSM stand-in listening on port " + port);
    }

    /**
     * @param port the port, or 0 for any free one
     * @return the port it listens on
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonObject request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String action = target == null ? "" : target.substring(target.indexOf('.') + 1);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (action.equals("PutParameter")) {
            String name = request.get("Name").getAsString();
            boolean overwrite = request.has("Overwrite") && request.get("Overwrite").getAsBoolean();
            Parameter old = parameters.get(name);
            if (old != null && !overwrite) {
                status = 400;
                error(answer, "ParameterAlreadyExists", "The parameter already exists.");
            } else {
                String type = request.has("Type") ? request.get("Type").getAsString() : old.type;
                Parameter p = new Parameter(name, type, request.get("Value").getAsString(), old == null ? 1 : old.version + 1);
                parameters.put(name, p);
                answer.addProperty("Version", p.version);
                answer.addProperty("Tier", "Standard");
            }
        } else if (action.equals("GetParameter")) {
            // A name with a version or label selector, such as name:2, is looked up here as a
            // literal name, while SSM resolves it to that version or label.
            Parameter p = parameters.get(request.get("Name").getAsString());
            if (p == null) {
                status = 400;
                error(answer, "ParameterNotFound", "");
            } else {
                JsonObject json = new JsonObject();
                json.addProperty("Name", p.name);
                json.addProperty("Type", p.type);
                // The value is returned as stored whatever WithDecryption says, even for a
                // SecureString, which SSM returns encrypted unless WithDecryption is true.
                json.addProperty("Value", p.value);
                json.addProperty("Version", p.version);
                json.addProperty("LastModifiedDate", p.lastModified / 1000.0);
                json.addProperty("DataType", "text");
                answer.add("Parameter", json);
            }
        } else {
            status = 400;
            error(answer, "InvalidAction", "Unknown action " + target);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void error(JsonObject answer, String type, String message) {
        answer.addProperty("__type", type);
        answer.addProperty("message", message);
    }
}
