/*
 * STAND-IN for Amazon SimpleDB, which cannot be had here. A small in-memory server speaking
 * SimpleDB's Query API (version 2009-04-15) over plain HTTP, for runs and tests of the project's
 * own SimpleDB client: CreateDomain, ListDomains, DeleteDomain, PutAttributes (Replace and the
 * Expected condition), GetAttributes, DeleteAttributes and Select (see SelectExpression), each
 * request checked against a Signature Version 2 signature (HmacSHA256 or HmacSHA1) made with the
 * one key pair it is given. Answers and errors are SimpleDB's XML.
 *
 * Start: java standin.simpledb.SimpleDbStandIn PORT ACCESS_KEY SECRET_KEY
 */
package standin.simpledb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds every domain, item and attribute in nested maps kept only in memory and serves each HTTP
 * exchange through handle: it reads the form parameters, checks the signature, runs one action
 * under this object's lock, and wraps the XML the action built in SimpleDB's response envelope.
 */
public class SimpleDbStandIn {
    static final String NAMESPACE = "http://sdb.amazonaws.com/doc/2009-04-15/";

    /** domain name -> item name -> attribute name -> values */
    private final Map<String, Map<String, Map<String, Set<String>>>> domains = new TreeMap<>();
    private final String accessKey;
    private final String secretKey;
    private HttpServer server;

    public SimpleDbStandIn(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: SimpleDbStandIn PORT ACCESS_KEY SECRET_KEY");
            System.exit(1);
        }
        SimpleDbStandIn standIn = new SimpleDbStandIn(args[1], args[2]);
        int port = standIn.start(Integer.parseInt(args[0]));
        System.out.println("SimpleDB stand-in listening on port " + port);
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

    /** An error answer: HTTP status and SimpleDB error code. */
    static class SdbError extends Exception {
        final int status;
        final String code;

        SdbError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString();
        int status;
        String body;
        try {
            Map<String, String> params = readParams(exchange);
            checkSignature(exchange, params);
            String action = require(params, "Action");
            StringBuilder result = new StringBuilder();
            // All actions run under one lock on this object, so every read here sees the latest
            // write at once; SimpleDB reads are eventually consistent unless ConsistentRead is
            // set, and that parameter is ignored here.
            synchronized (this) {
                perform(action, params, result);
            }
            status = 200;
            body = "<?xml version=\"1.0\"?>\n<" + action + "Response xmlns=\"" + NAMESPACE + "\">" + result
                    + "<ResponseMetadata><RequestId>" + requestId + "</RequestId><BoxUsage>0.0000219907</BoxUsage>"
                    + "</ResponseMetadata></" + action + "Response>";
        } catch (SdbError error) {
            status = error.status;
            body = "<?xml version=\"1.0\"?>\n<Response><Errors><Error><Code>" + error.code + "</Code><Message>"
                    + escape(error.getMessage()) + "</Message><BoxUsage>0.0000219907</BoxUsage></Error></Errors>"
                    + "<RequestID>" + requestId + "</RequestID></Response>";
        } catch (RuntimeException ex) {
            status = 500;
            body = "<?xml version=\"1.0\"?>\n<Response><Errors><Error><Code>InternalError</Code><Message>"
                    + escape(String.valueOf(ex)) + "</Message></Error></Errors><RequestID>" + requestId
                    + "</RequestID></Response>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void perform(String action, Map<String, String> params, StringBuilder out) throws SdbError {
        switch (action) {
            case "CreateDomain":
                createDomain(params);
                break;
            case "DeleteDomain":
                domains.remove(require(params, "DomainName"));
                break;
            case "ListDomains":
                listDomains(params, out);
                break;
            case "PutAttributes":
                putAttributes(params);
                break;
            case "GetAttributes":
                getAttributes(params, out);
                break;
            case "DeleteAttributes":
                deleteAttributes(params);
                break;
            case "Select":
                select(params, out);
                break;
            default:
                // Actions SimpleDB also offers, such as BatchPutAttributes, BatchDeleteAttributes
                // and DomainMetadata, get this InvalidAction answer here.
                throw new SdbError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
    }

    // ---- actions

    private void createDomain(Map<String, String> params) throws SdbError {
        String name = require(params, "DomainName");
        if (!name.matches("[a-zA-Z0-9_.-]{3,255}")) {
            throw new SdbError(400, "InvalidParameterValue", "Value (" + name + ") for parameter DomainName is invalid.");
        }
        // No limit is placed on the number of domains, while SimpleDB allows an account only a
        // fixed number of domains by default.
        domains.putIfAbsent(name, new TreeMap<>());
    }

    private void listDomains(Map<String, String> params, StringBuilder out) throws SdbError {
        int max = intParam(params, "MaxNumberOfDomains", 100, 1, 100);
        int start = params.containsKey("NextToken") ? tokenOffset(params.get("NextToken"), "ListDomains") : 0;
        List<String> names = new ArrayList<>(domains.keySet());
        out.append("<ListDomainsResult>");
        int end = Math.min(names.size(), start + max);
        for (int i = start; i < end; i++) {
            out.append("<DomainName>").append(escape(names.get(i))).append("</DomainName>");
        }
        if (end < names.size()) {
            out.append("<NextToken>").append(token(end, "ListDomains")).append("</NextToken>");
        }
        out.append("</ListDomainsResult>");
    }

    private void putAttributes(Map<String, String> params) throws SdbError {
        Map<String, Map<String, Set<String>>> domain = domain(params);
        String itemName = require(params, "ItemName");
        Map<String, Set<String>> item = domain.get(itemName);
        checkExpected(params, item);

        List<String[]> attributes = new ArrayList<>();
        Set<String> replaced = new LinkedHashSet<>();
        for (int i = 0; params.containsKey("Attribute." + i + ".Name") || i == 0; i++) {
            String name = params.get("Attribute." + i + ".Name");
            if (name == null) {
                continue;
            }
            String value = params.get("Attribute." + i + ".Value");
            if (value == null) {
                throw new SdbError(400, "MissingParameter", "Attribute.Value missing for Attribute.Name='" + name + "'.");
            }
            // No size or count limits are checked, while SimpleDB caps an item at 256 attribute
            // name-value pairs and a name or value at 1024 bytes.
            attributes.add(new String[]{name, value});
            if ("true".equalsIgnoreCase(params.get("Attribute." + i + ".Replace"))) {
                replaced.add(name);
            }
        }
        if (attributes.isEmpty()) {
            throw new SdbError(400, "MissingParameter", "No attributes for item " + itemName + ".");
        }
        if (item == null) {
            item = new LinkedHashMap<>();
            domain.put(itemName, item);
        }
        for (String name : replaced) {
            item.remove(name);
        }
        for (String[] attribute : attributes) {
            item.computeIfAbsent(attribute[0], k -> new LinkedHashSet<>()).add(attribute[1]);
        }
    }

    private void getAttributes(Map<String, String> params, StringBuilder out) throws SdbError {
        Map<String, Map<String, Set<String>>> domain = domain(params);
        Map<String, Set<String>> item = domain.get(require(params, "ItemName"));
        Set<String> wanted = new LinkedHashSet<>();
        for (int i = 0; params.containsKey("AttributeName." + i) || i == 0; i++) {
            if (params.containsKey("AttributeName." + i)) {
                wanted.add(params.get("AttributeName." + i));
            }
        }
        out.append("<GetAttributesResult>");
        if (item != null) {
            for (Map.Entry<String, Set<String>> attribute : item.entrySet()) {
                if (wanted.isEmpty() || wanted.contains(attribute.getKey())) {
                    appendAttribute(out, attribute.getKey(), attribute.getValue());
                }
            }
        }
        out.append("</GetAttributesResult>");
    }

    private void deleteAttributes(Map<String, String> params) throws SdbError {
        Map<String, Map<String, Set<String>>> domain = domain(params);
        String itemName = require(params, "ItemName");
        Map<String, Set<String>> item = domain.get(itemName);
        checkExpected(params, item);
        if (item == null) {
            return;
        }
        if (!params.containsKey("Attribute.1.Name") && !params.containsKey("Attribute.0.Name")) {
            domain.remove(itemName);
            return;
        }
        for (int i = 0; params.containsKey("Attribute." + i + ".Name") || i == 0; i++) {
            String name = params.get("Attribute." + i + ".Name");
            if (name == null) {
                continue;
            }
            String value = params.get("Attribute." + i + ".Value");
            Set<String> values = item.get(name);
            if (values != null && value != null) {
                values.remove(value);
            }
            if (values != null && (value == null || values.isEmpty())) {
                item.remove(name);
            }
        }
        if (item.isEmpty()) {
            domain.remove(itemName);
        }
    }

    private void select(Map<String, String> params, StringBuilder out) throws SdbError {
        SelectExpression query = SelectExpression.parse(require(params, "SelectExpression"));
        Map<String, Map<String, Set<String>>> domain = domains.get(query.domain);
        if (domain == null) {
            throw new SdbError(400, "NoSuchDomain", "The specified domain does not exist.");
        }
        // A token is bound to the result set (domain, WHERE and ORDER BY), not to the output list
        // or the LIMIT, so a COUNT page's token can be used to go on with a SELECT *.
        String resultSet = "Select|" + query.domain + "|" + query.resultSetKey();
        int start = params.containsKey("NextToken") ? tokenOffset(params.get("NextToken"), resultSet) : 0;
        List<String> matches = query.matchingItems(domain);
        int end;
        out.append("<SelectResult>");
        if (query.count) {
            end = query.limit == null ? matches.size() : Math.min(matches.size(), start + query.limit);
            out.append("<Item><Name>Domain</Name><Attribute><Name>Count</Name><Value>")
                    .append(Math.max(0, end - start)).append("</Value></Attribute></Item>");
        } else {
            end = Math.min(matches.size(), start + (query.limit == null ? 100 : query.limit));
            for (int i = start; i < end; i++) {
                String itemName = matches.get(i);
                out.append("<Item>");
                appendName(out, "Name", itemName);
                if (!query.itemNameOnly) {
                    for (Map.Entry<String, Set<String>> attribute : domain.get(itemName).entrySet()) {
                        if (query.outputs == null || query.outputs.contains(attribute.getKey())) {
                            appendAttribute(out, attribute.getKey(), attribute.getValue());
                        }
                    }
                }
                out.append("</Item>");
            }
        }
        if (end < matches.size()) {
            out.append("<NextToken>").append(token(end, resultSet)).append("</NextToken>");
        }
        out.append("</SelectResult>");
    }

    /**
     * The single condition of PutAttributes / DeleteAttributes: Expected.Name with Expected.Value
     * (the attribute holds exactly that one value) or with Expected.Exists=false (no such
     * attribute).
     */
    private static void checkExpected(Map<String, String> params, Map<String, Set<String>> item) throws SdbError {
        String name = params.get("Expected.Name");
        if (name == null) {
            return;
        }
        String value = params.get("Expected.Value");
        String exists = params.get("Expected.Exists");
        Set<String> values = item == null ? null : item.get(name);
        if ("false".equalsIgnoreCase(exists)) {
            if (value != null) {
                throw new SdbError(400, "IncompleteExpectedExpression", "If Expected.Exists=false, Expected.Value cannot be specified.");
            }
            if (values != null) {
                throw new SdbError(409, "ConditionalCheckFailed", "Conditional check failed. Attribute (" + name + ") value exists.");
            }
            return;
        }
        if (value == null) {
            throw new SdbError(400, "IncompleteExpectedExpression", "If Expected.Exists=true or unspecified, Expected.Value has to be specified.");
        }
        if (values == null) {
            throw new SdbError(404, "AttributeDoesNotExist", "Attribute (" + name + ") does not exist");
        }
        if (values.size() > 1) {
            throw new SdbError(409, "MultiValuedAttribute", "Attribute (" + name + ") is multi-valued. Conditional check can only be performed on a single-valued attribute");
        }
        if (!values.contains(value)) {
            throw new SdbError(409, "ConditionalCheckFailed", "Conditional check failed. Attribute (" + name + ") value is (" + values.iterator().next() + ") but was expected (" + value + ")");
        }
    }

    // ---- request reading and signature

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                parseForm(bytes.toString(StandardCharsets.UTF_8), params);
            }
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private void checkSignature(HttpExchange exchange, Map<String, String> params) throws SdbError {
        String signature = params.get("Signature");
        String keyId = params.get("AWSAccessKeyId");
        if (signature == null || keyId == null) {
            throw new SdbError(403, "AuthMissingFailure", "AWS was not able to authenticate the request: access credentials are missing");
        }
        if (!accessKey.equals(keyId)) {
            throw new SdbError(403, "InvalidClientTokenId", "The AWS Access Key Id you provided does not exist in our records.");
        }
        if (!"2".equals(params.get("SignatureVersion"))) {
            throw new SdbError(400, "InvalidParameterValue", "Value (" + params.get("SignatureVersion") + ") for parameter SignatureVersion is invalid.");
        }
        // Only the presence of Timestamp or Expires is checked, and their values are never
        // compared with the clock; SimpleDB rejects a request whose timestamp is too old or whose
        // Expires time has passed.
        if (!params.containsKey("Timestamp") && !params.containsKey("Expires")) {
            throw new SdbError(400, "MissingParameter", "The request must contain the parameter Timestamp.");
        }
        String method = params.getOrDefault("SignatureMethod", "");
        if (!method.equals("HmacSHA256") && !method.equals("HmacSHA1")) {
            throw new SdbError(400, "InvalidParameterValue", "Value (" + method + ") for parameter SignatureMethod is invalid.");
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getRawPath();
        StringBuilder toSign = new StringBuilder();
        toSign.append(exchange.getRequestMethod().toUpperCase()).append('\n')
                .append(host == null ? "" : host.toLowerCase()).append('\n')
                .append(path == null || path.isEmpty() ? "/" : path).append('\n');
        boolean first = true;
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().equals("Signature")) {
                continue;
            }
            if (!first) {
                toSign.append('&');
            }
            first = false;
            toSign.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        byte[] expected;
        try {
            Mac mac = Mac.getInstance(method);
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), method));
            expected = mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        byte[] given;
        try {
            given = Base64.getDecoder().decode(signature);
        } catch (IllegalArgumentException ex) {
            given = new byte[0];
        }
        if (!MessageDigest.isEqual(expected, given)) {
            throw new SdbError(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- helpers

    private Map<String, Map<String, Set<String>>> domain(Map<String, String> params) throws SdbError {
        Map<String, Map<String, Set<String>>> domain = domains.get(require(params, "DomainName"));
        if (domain == null) {
            throw new SdbError(400, "NoSuchDomain", "The specified domain does not exist.");
        }
        return domain;
    }

    private static String require(Map<String, String> params, String name) throws SdbError {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new SdbError(400, "MissingParameter", "The request must contain the parameter " + name);
        }
        return value;
    }

    private static int intParam(Map<String, String> params, String name, int dflt, int min, int max) throws SdbError {
        String value = params.get(name);
        if (value == null) {
            return dflt;
        }
        try {
            int number = Integer.parseInt(value);
            if (number >= min && number <= max) {
                return number;
            }
        } catch (NumberFormatException ex) {
            // reported below
        }
        throw new SdbError(400, "InvalidParameterValue", "Value (" + value + ") for parameter " + name + " is invalid.");
    }

    /** A paging token: the offset reached, bound to what is being paged. */
    private static String token(int offset, String boundTo) {
        String raw = offset + "|" + Integer.toHexString(boundTo.hashCode());
        return Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    private static int tokenOffset(String token, String boundTo) throws SdbError {
        try {
            String raw = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
            int bar = raw.indexOf('|');
            if (bar > 0 && raw.substring(bar + 1).equals(Integer.toHexString(boundTo.hashCode()))) {
                return Integer.parseInt(raw.substring(0, bar));
            }
        } catch (IllegalArgumentException ex) {
            // reported below
        }
        throw new SdbError(400, "InvalidNextToken", "The specified next token is not valid.");
    }

    private static void appendAttribute(StringBuilder out, String name, Set<String> values) {
        for (String value : values) {
            out.append("<Attribute>");
            appendName(out, "Name", name);
            appendName(out, "Value", value);
            out.append("</Attribute>");
        }
    }

    /** Text XML cannot hold goes base64-encoded, as SimpleDB sends it. */
    private static void appendName(StringBuilder out, String tag, String text) {
        boolean xmlSafe = text.codePoints().allMatch(c -> c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000);
        if (xmlSafe) {
            out.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
        } else {
            out.append('<').append(tag).append(" encoding=\"base64\">")
                    .append(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)))
                    .append("</").append(tag).append('>');
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
