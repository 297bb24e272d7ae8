/*
 * STAND-IN for one Amazon CloudSearch domain (API 2013-01-01), which cannot be had here. A small
 * in-memory server over plain HTTP for runs and tests of the project's CloudSearch code, reached
 * through the AWS SDK v1 cloudsearchdomain client (request signatures are not checked):
 *
 *   POST /2013-01-01/documents/batch   a JSON batch of add/delete operations. Every operation is
 *       checked first (type, id, field names against the index fields, values against the field
 *       type, 1 MB per document, 5 MB per batch); any fault rejects the whole batch with a
 *       DocumentServiceException naming the operation ("near operation with index N", 1-based).
 *       Otherwise it answers {"status":"success","adds":N,"deletes":N}.
 *   GET|POST /2013-01-01/search        q with q.parser=structured (see StructuredQuery), q.options
 *       (fields), fq, facet (JSON, or facet.FIELD), sort, size/start or cursor paging, return. The
 *       matching, sorting and facet counting run over the stored documents; the answer is the
 *       JSON the SDK reads (status, hits, facets). Errors are SearchExceptions.
 *
 * Index fields are given as name=type, where the name may be a dynamic field ("*_lit") and the
 * type is one of int, double, literal, text, date, latlon or int-array, double-array,
 * literal-array, text-array, date-array. Every field is searchable, facetable, sortable and
 * returned.
 *
 * Start: java standin.cloudsearch.CloudSearchStandIn PORT NAME=TYPE...
 */
package standin.cloudsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Serves one in-memory index behind two HTTP contexts. answer reads the request body, runs the
 * batch or search action while holding the instance lock, and writes either the JSON result or an
 * AWS-style error, so those actions and documentIds never run at the same time. A batch turns each
 * operation into a sorted map of string values through checkOperation and checkValue, then applies
 * them all. A search parses q and fq with StructuredQuery, scores every stored document, and then
 * sorts, pages and counts facets over the hits.
 */
public class CloudSearchStandIn {
    static final int MAX_BATCH_BYTES = 5 * 1024 * 1024;
    static final int MAX_DOCUMENT_BYTES = 1024 * 1024;
    private static final Pattern FIELD_NAME = Pattern.compile("[a-z0-9][a-z0-9_]{0,63}");
    private static final Pattern DOCUMENT_ID = Pattern.compile("[A-Za-z0-9_\\-=#;:/?@&]{1,128}");

    /** index field name (or "*suffix" / "prefix*") -> type */
    private final Map<String, String> indexFields;
    /** document id -> field name -> values */
    final Map<String, Map<String, List<String>>> documents = new TreeMap<>();
    private HttpServer server;

    public CloudSearchStandIn(Map<String, String> indexFields) {
        this.indexFields = new LinkedHashMap<>(indexFields);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CloudSearchStandIn PORT NAME=TYPE...");
            System.exit(1);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] nameType = args[i].split("=", 2);
            fields.put(nameType[0], nameType[1]);
        }
        int port = new CloudSearchStandIn(fields).start(Integer.parseInt(args[0]));
        System.out.println("CloudSearch stand-in listening on port " + port);
    }

    /**
     * @param port the port, or 0 for any free one
     * @return the port it listens on
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/2013-01-01/documents/batch", exchange -> answer(exchange, "DocumentServiceException", this::batch));
        server.createContext("/2013-01-01/search", exchange -> answer(exchange, "SearchException", this::search));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The ids of the stored documents, in order. */
    public synchronized List<String> documentIds() {
        return new ArrayList<>(documents.keySet());
    }

    /** The type of an index field, exact names first, then dynamic fields; null if none. */
    String typeOf(String field) {
        if (field.equals("_id")) return "literal";
        String type = indexFields.get(field);
        if (type != null) return type;
        for (Map.Entry<String, String> entry : indexFields.entrySet()) {
            String name = entry.getKey();
            if (name.startsWith("*") && field.endsWith(name.substring(1))
                    || name.endsWith("*") && field.startsWith(name.substring(0, name.length() - 1))) {
                return entry.getValue();
            }
        }
        return null;
    }

    List<String> textFields() {
        List<String> names = new ArrayList<>();
        for (Map<String, List<String>> fields : documents.values()) {
            for (String name : fields.keySet()) {
                if (typeOf(name).startsWith("text") && !names.contains(name)) names.add(name);
            }
        }
        return names;
    }

    /** A fault answered as an AWS JSON error of the given code. */
    static class ServiceError extends Exception {
        final int status;

        ServiceError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Action {
        JSONObject perform(HttpExchange exchange, byte[] body) throws ServiceError;
    }

    private void answer(HttpExchange exchange, String errorType, Action action) throws IOException {
        int status = 200;
        JSONObject json;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            synchronized (this) {
                json = action.perform(exchange, body);
            }
        } catch (ServiceError error) {
            status = error.status;
            json = new JSONObject().put("message", error.getMessage());
            if (errorType.equals("DocumentServiceException")) {
                json.put("status", "error").put("adds", 0).put("deletes", 0)
                        .put("errors", new JSONArray().put(new JSONObject().put("message", error.getMessage())));
            }
            exchange.getResponseHeaders().set("x-amzn-ErrorType", errorType);
        } catch (RuntimeException ex) {
            status = 500;
            json = new JSONObject().put("message", String.valueOf(ex));
            exchange.getResponseHeaders().set("x-amzn-ErrorType", "InternalFailure");
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------ documents/batch

    private JSONObject batch(HttpExchange exchange, byte[] body) throws ServiceError {
        if (!"POST".equals(exchange.getRequestMethod())) throw new ServiceError(405, "Method not allowed");
        if (body.length > MAX_BATCH_BYTES) {
            throw new ServiceError(413, "Request size exceeded " + MAX_BATCH_BYTES + " bytes");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("application/json")) {
            throw new ServiceError(400, "Unsupported Content-Type: " + contentType);
        }
        JSONArray operations;
        try {
            operations = new JSONArray(new JSONTokener(new String(body, StandardCharsets.UTF_8)));
        } catch (JSONException ex) {
            throw new ServiceError(400, "Invalid JSON: " + ex.getMessage());
        }
        if (operations.isEmpty()) throw new ServiceError(400, "A batch must contain at least one operation");
        // Check every operation before any is applied: a faulty batch changes nothing.
        List<Map<String, List<String>>> parsed = new ArrayList<>();
        for (int i = 0; i < operations.length(); i++) {
            try {
                parsed.add(checkOperation(operations.get(i)));
            } catch (ServiceError | JSONException ex) {
                Object id = operations.get(i) instanceof JSONObject ? operations.getJSONObject(i).opt("id") : null;
                throw new ServiceError(400, "{ [\"" + ex.getMessage() + "\" (near operation with index " + (i + 1)
                        + "; document_id " + id + ")] }");
            }
        }
        int adds = 0;
        int deletes = 0;
        for (int i = 0; i < operations.length(); i++) {
            String id = operations.getJSONObject(i).getString("id");
            if (parsed.get(i) == null) {
                documents.remove(id);
                deletes++;
            } else {
                documents.put(id, parsed.get(i));
                adds++;
            }
        }
        return new JSONObject().put("status", "success").put("adds", adds).put("deletes", deletes);
    }

    /** @return the fields of an add, null for a delete */
    private Map<String, List<String>> checkOperation(Object item) throws ServiceError {
        if (!(item instanceof JSONObject)) throw new ServiceError(400, "Operation is not an object");
        JSONObject operation = (JSONObject) item;
        if (operation.toString().getBytes(StandardCharsets.UTF_8).length > MAX_DOCUMENT_BYTES) {
            throw new ServiceError(400, "Document exceeds " + MAX_DOCUMENT_BYTES + " bytes");
        }
        String id = operation.optString("id", null);
        if (id == null || !DOCUMENT_ID.matcher(id).matches()) throw new ServiceError(400, "Invalid document id: " + id);
        String type = operation.optString("type", null);
        if ("delete".equals(type)) return null;
        if (!"add".equals(type)) throw new ServiceError(400, "Invalid operation type: " + type);
        JSONObject fields = operation.optJSONObject("fields");
        if (fields == null || fields.isEmpty()) throw new ServiceError(400, "An add must have at least one field");
        Map<String, List<String>> values = new TreeMap<>();
        for (String name : fields.keySet()) {
            if (!FIELD_NAME.matcher(name).matches()) throw new ServiceError(400, "Invalid field name: " + name);
            String fieldType = typeOf(name);
            if (fieldType == null) {
                throw new ServiceError(400, "Field \"" + name + "\" does not exist in domain configuration");
            }
            Object value = fields.get(name);
            List<Object> items = new ArrayList<>();
            if (value instanceof JSONArray) {
                if (!fieldType.endsWith("-array")) throw new ServiceError(400, "Field \"" + name + "\" takes a single value");
                ((JSONArray) value).forEach(items::add);
            } else {
                items.add(value);
            }
            List<String> strings = new ArrayList<>();
            for (Object one : items) strings.add(checkValue(name, fieldType.replace("-array", ""), one));
            values.put(name, strings);
        }
        return values;
    }

    private static String checkValue(String name, String type, Object value) throws ServiceError {
        String text = String.valueOf(value);
        try {
            switch (type) {
                case "int":
                    if (!(value instanceof Number)) Long.parseLong(text);
                    return String.valueOf(Long.parseLong(text));
                case "double":
                    return String.valueOf(Double.parseDouble(text));
                case "date":
                    OffsetDateTime.parse(text);
                    return text;
                case "latlon":
                    String[] latLon = text.split(",");
                    Double.parseDouble(latLon[0]);
                    Double.parseDouble(latLon[1]);
                    return text;
                case "literal":
                case "text":
                    if (!(value instanceof String)) throw new ServiceError(400, "Field \"" + name + "\" takes a string");
                    return text;
                default:
                    throw new ServiceError(400, "Field \"" + name + "\" has unknown type " + type);
            }
        } catch (RuntimeException ex) {
            throw new ServiceError(400, "Invalid " + type + " value for field \"" + name + "\": " + text);
        }
    }

    // ------------------------------------------------------------------ search

    private JSONObject search(HttpExchange exchange, byte[] body) throws ServiceError {
        long started = System.currentTimeMillis();
        Map<String, String> params = new LinkedHashMap<>();
        // Amazon CloudSearch also takes parameters such as expr.* and highlight.*. Here they are
        // accepted but ignored, so their results never appear in the answer.
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readForm(new String(body, StandardCharsets.UTF_8), params);

        String parser = params.getOrDefault("q.parser", "simple");
        // Amazon CloudSearch defaults q.parser to simple and also serves lucene and dismax. Here
        // any other parser is rejected, including when no q.parser is given at all.
        if (!parser.equals("structured")) throw new ServiceError(400, "The stand-in serves only q.parser=structured");
        String q = params.get("q");
        if (q == null || q.trim().isEmpty()) throw new ServiceError(400, "Syntax error in query: the query is empty");

        List<String> defaultFields = new ArrayList<>();
        if (params.containsKey("q.options")) {
            JSONArray fields = json(params.get("q.options"), "q.options").optJSONArray("fields");
            if (fields != null) {
                // Field weights written as name^N are cut off here. Unlike in CloudSearch, they
                // never change a field's share of the score.
                for (int i = 0; i < fields.length(); i++) defaultFields.add(fields.getString(i).replaceAll("\\^.*", ""));
            }
        }
        if (defaultFields.isEmpty()) defaultFields = textFields();

        StructuredQuery.Node query = StructuredQuery.parse(q, this);
        StructuredQuery.Node filter = params.containsKey("fq") ? StructuredQuery.parse(params.get("fq"), this) : null;

        List<String> found = new ArrayList<>();
        Map<String, Integer> scores = new TreeMap<>();
        for (Map.Entry<String, Map<String, List<String>>> doc : documents.entrySet()) {
            Map<String, List<String>> fields = new TreeMap<>(doc.getValue());
            fields.put("_id", List.of(doc.getKey()));
            int score = query.score(fields, defaultFields);
            if (score > 0 && (filter == null || filter.score(fields, defaultFields) > 0)) {
                found.add(doc.getKey());
                scores.put(doc.getKey(), score);
            }
        }
        found.sort(sortOrder(params.getOrDefault("sort", "_score desc"), scores));

        int size = intParam(params, "size", 10);
        int start = intParam(params, "start", 0);
        String cursor = params.get("cursor");
        if (cursor != null) {
            if (params.containsKey("start")) throw new ServiceError(400, "start and cursor cannot be used together");
            start = cursor.equals("initial") ? 0 : decodeCursor(cursor);
        }
        JSONArray hits = new JSONArray();
        for (String id : found.subList(Math.min(start, found.size()), Math.min(start + size, found.size()))) {
            hits.put(new JSONObject().put("id", id).put("fields", returned(documents.get(id), params.get("return"))));
        }
        JSONObject hitsJson = new JSONObject().put("found", found.size()).put("start", start).put("hit", hits);
        if (cursor != null) {
            hitsJson.put("start", 0).put("cursor", Base64.getUrlEncoder().encodeToString(("at:" + (start + size)).getBytes(StandardCharsets.UTF_8)));
        }
        JSONObject result = new JSONObject()
                .put("status", new JSONObject().put("rid", UUID.randomUUID().toString()).put("timems", System.currentTimeMillis() - started))
                .put("hits", hitsJson);
        JSONObject facets = facets(params, found);
        if (facets != null) result.put("facets", facets);
        return result;
    }

    private Comparator<String> sortOrder(String sort, Map<String, Integer> scores) throws ServiceError {
        Comparator<String> order = null;
        for (String key : sort.split(",")) {
            String[] fieldDirection = key.trim().split("\\s+");
            if (fieldDirection.length != 2 || !fieldDirection[1].matches("asc|desc")) {
                throw new ServiceError(400, "Invalid sort: " + key);
            }
            String field = fieldDirection[0];
            Comparator<String> one;
            if (field.equals("_score")) {
                one = Comparator.comparing(scores::get);
            } else {
                String type = typeOf(field);
                if (type == null) throw new ServiceError(400, "Unknown field in sort: " + field);
                one = (a, b) -> StructuredQuery.compare(type, first(a, field), first(b, field));
            }
            if (fieldDirection[1].equals("desc")) one = one.reversed();
            order = order == null ? one : order.thenComparing(one);
        }
        return order.thenComparing(Comparator.naturalOrder());
    }

    private String first(String id, String field) {
        List<String> values = documents.get(id).get(field);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private JSONObject returned(Map<String, List<String>> fields, String wanted) {
        JSONObject json = new JSONObject();
        if ("_no_fields".equals(wanted)) return json;
        List<String> names = wanted == null || wanted.equals("_all_fields") ? null : List.of(wanted.split(","));
        fields.forEach((name, values) -> {
            if (names == null || names.contains(name)) json.put(name, new JSONArray(values));
        });
        return json;
    }

    private JSONObject facets(Map<String, String> params, List<String> found) throws ServiceError {
        Map<String, JSONObject> requests = new LinkedHashMap<>();
        if (params.containsKey("facet")) {
            JSONObject all = json(params.get("facet"), "facet");
            for (String field : all.keySet()) requests.put(field, all.getJSONObject(field));
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith("facet.")) {
                requests.put(param.getKey().substring(6), json(param.getValue(), param.getKey()));
            }
        }
        if (requests.isEmpty()) return null;
        JSONObject facets = new JSONObject();
        for (Map.Entry<String, JSONObject> request : requests.entrySet()) {
            String field = request.getKey();
            String type = typeOf(field);
            if (type == null) throw new ServiceError(400, "Unknown facet field: " + field);
            Map<String, Integer> counts = new TreeMap<>((a, b) -> StructuredQuery.compare(type, a, b));
            for (String id : found) {
                List<String> values = documents.get(id).get(field);
                if (values != null) values.stream().distinct().forEach(v -> counts.merge(v, 1, Integer::sum));
            }
            List<Map.Entry<String, Integer>> buckets = new ArrayList<>(counts.entrySet());
            // Only sort and size are read from a facet request. CloudSearch's buckets option,
            // which asks for counts of chosen values or ranges, is ignored here, so counts are
            // always given per distinct stored value.
            String sort = request.getValue().optString("sort", "count");
            if (sort.equals("count")) buckets.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            else if (!sort.equals("bucket")) throw new ServiceError(400, "Invalid facet sort: " + sort);
            JSONArray json = new JSONArray();
            for (Map.Entry<String, Integer> bucket : buckets.subList(0, Math.min(request.getValue().optInt("size", 10), buckets.size()))) {
                json.put(new JSONObject().put("value", bucket.getKey()).put("count", bucket.getValue()));
            }
            facets.put(field, new JSONObject().put("buckets", json));
        }
        return facets;
    }

    private static int intParam(Map<String, String> params, String name, int otherwise) throws ServiceError {
        try {
            int value = params.containsKey(name) ? Integer.parseInt(params.get(name)) : otherwise;
            if (value < 0) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException ex) {
            throw new ServiceError(400, "Invalid " + name + ": " + params.get(name));
        }
    }

    private static int decodeCursor(String cursor) throws ServiceError {
        try {
            String text = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            if (!text.startsWith("at:")) throw new IllegalArgumentException();
            return Integer.parseInt(text.substring(3));
        } catch (IllegalArgumentException ex) {
            throw new ServiceError(400, "Invalid cursor: " + cursor);
        }
    }

    private static JSONObject json(String text, String name) throws ServiceError {
        try {
            return new JSONObject(text);
        } catch (JSONException ex) {
            throw new ServiceError(400, "Invalid JSON in " + name + ": " + ex.getMessage());
        }
    }

    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }
}
