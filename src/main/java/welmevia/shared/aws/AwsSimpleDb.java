package welmevia.shared.aws;

import welmevia.shared.collection.AbstractSMap;
import welmevia.shared.http.HttpCodeException;
import welmevia.shared.http.HttpRequest;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.transform.TransformException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client for Amazon SimpleDB over its Query API (version 2009-04-15): every call is a form POST
 * signed with Signature Version 2 (HmacSHA256), and answers are read from the XML response.
 * <p>
 * The service address comes from the system property {@value #ENDPOINT_PROPERTY}, by default
 * {@value #DEFAULT_ENDPOINT}.
 */
public class AwsSimpleDb {
    private static final Logger log = Logger.getLogger(AwsSimpleDb.class);

    public static final String ENDPOINT_PROPERTY = "aws.simpledb.endpoint";
    public static final String DEFAULT_ENDPOINT = "https://sdb.amazonaws.com/";
    private static final String API_VERSION = "2009-04-15";
    private static final String SIGNATURE_METHOD = "HmacSHA256";
    /** Key under which select results carry the item's name. */
    private static final String ITEM_NAME = "ItemName";

    private final HttpRequestFactory httpRequestFactory;
    private final String accessKey;
    private final String secretKey;
    private final String endpoint;
    private volatile boolean consistentRead = false;
    private volatile boolean failureLogging = true;

    public AwsSimpleDb(HttpRequestFactory httpRequestFactory, String accessKey, String secretKey) {
        this.httpRequestFactory = httpRequestFactory;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.endpoint = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
    }

    /**
     * Reads (GetAttributes and Select) ask for consistent results from now on.
     */
    public void enableConsistentRead() {
        consistentRead = true;
    }

    public void enableFailureLogging() {
        failureLogging = true;
    }

    public void disableFailureLogging() {
        failureLogging = false;
    }

    public void createDomain(String domain) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("DomainName", domain);
        call("CreateDomain", params);
    }

    /**
     * @return the item's attributes, each name with all its values; empty when the item does not
     * exist
     */
    public Map<String, String[]> getAttributes(String domain, String item) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("DomainName", domain);
        params.put("ItemName", item);
        addConsistentRead(params);
        Document doc = call("GetAttributes", params);
        Element result = firstChild(doc.getDocumentElement(), "GetAttributesResult");
        return readAttributes(result);
    }

    /**
     * Deletes the item with all its attributes.
     */
    public void deleteAttributes(String domain, String item) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("DomainName", domain);
        params.put("ItemName", item);
        call("DeleteAttributes", params);
    }

    /**
     * Runs the select over all its result pages.
     *
     * @return one map per item: its attributes, and its name under "ItemName"
     */
    public List<Map<String, String[]>> select(String sql) throws IOException {
        List<Map<String, String[]>> items = new ArrayList<Map<String, String[]>>();
        String next = null;
        do {
            Element result = selectPage(sql, next);
            for (Element item : children(result, "Item")) {
                Map<String, String[]> map = readAttributes(item);
                map.put(ITEM_NAME, new String[]{decode(firstChild(item, "Name"))});
                items.add(map);
            }
            next = nextToken(result);
        } while (next != null);
        return items;
    }

    /**
     * Runs a "SELECT COUNT(*) ..." over all its result pages.
     */
    public int count(String sql) throws IOException {
        int count = 0;
        String next = null;
        do {
            Element result = selectPage(sql, next);
            for (Element item : children(result, "Item")) {
                String[] values = readAttributes(item).get("Count");
                if (values != null) {
                    count += Integer.parseInt(values[0]);
                }
            }
            next = nextToken(result);
        } while (next != null);
        return count;
    }

    /**
     * Runs one page of a select.
     *
     * @param next the NextToken of the previous page, or null for the first page
     * @return the response XML as it came
     */
    public String selectNaked(String sql, String next) throws IOException {
        return send("Select", selectParams(sql, next));
    }

    public PutBuilder newPut(String domain, String item) {
        return new PutBuilder(domain, item);
    }

    /**
     * Collects the attributes and the condition of one PutAttributes call. Every attribute put
     * replaces the values stored under its name.
     */
    public class PutBuilder extends AbstractSMap {
        private final String domain;
        private final String item;
        private final List<String[]> attributes = new ArrayList<String[]>();
        private String expectedName;
        private String expectedValue;
        private Boolean expectedExists;

        private PutBuilder(String domain, String item) {
            this.domain = domain;
            this.item = item;
        }

        /**
         * Adds one value under the name; null values are not stored.
         */
        @Override
        public void put(String name, Object value) throws TransformException {
            if (value != null) {
                attributes.add(new String[]{name, String.valueOf(value)});
            }
        }

        /**
         * Stores the number zero-padded to the width, so that it sorts as text.
         */
        public void setValue(String name, int width, int value) {
            attributes.add(new String[]{name, pad(width, value)});
        }

        /**
         * Stores all the values under the name.
         */
        public void setValue(String name, Collection<String> values) {
            for (String value : values) {
                attributes.add(new String[]{name, value});
            }
        }

        /**
         * The put succeeds only if the item has no attribute of that name.
         */
        public void whereNotExists(String name) {
            expectedName = name;
            expectedValue = null;
            expectedExists = false;
        }

        /**
         * The put succeeds only if the stored attribute holds the zero-padded number.
         */
        public void whereEquals(String name, int width, int value) {
            whereEquals(name, pad(width, value));
        }

        /**
         * The put succeeds only if the stored attribute holds the value.
         */
        public void whereEquals(String name, Object value) {
            expectedName = name;
            expectedValue = String.valueOf(value);
            expectedExists = null;
        }

        /**
         * @throws AwsCheckFailedException when the expected condition does not hold
         */
        public void execute() throws IOException {
            Map<String, String> params = new TreeMap<String, String>();
            params.put("DomainName", domain);
            params.put("ItemName", item);
            int i = 1;
            for (String[] attribute : attributes) {
                params.put("Attribute." + i + ".Name", attribute[0]);
                params.put("Attribute." + i + ".Value", attribute[1]);
                params.put("Attribute." + i + ".Replace", "true");
                i++;
            }
            if (expectedName != null) {
                params.put("Expected.Name", expectedName);
                if (expectedValue != null) {
                    params.put("Expected.Value", expectedValue);
                }
                if (expectedExists != null) {
                    params.put("Expected.Exists", expectedExists.toString());
                }
            }
            call("PutAttributes", params);
        }
    }

    private static String pad(int width, int value) {
        return String.format("%0" + width + "d", value);
    }

    private void addConsistentRead(Map<String, String> params) {
        if (consistentRead) {
            params.put("ConsistentRead", "true");
        }
    }

    private Map<String, String> selectParams(String sql, String next) {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("SelectExpression", sql);
        if (next != null) {
            params.put("NextToken", next);
        }
        addConsistentRead(params);
        return params;
    }

    private Element selectPage(String sql, String next) throws IOException {
        Document doc = call("Select", selectParams(sql, next));
        return firstChild(doc.getDocumentElement(), "SelectResult");
    }

    private static String nextToken(Element result) {
        Element next = firstChild(result, "NextToken");
        return next == null || next.getTextContent().isEmpty() ? null : next.getTextContent();
    }

    private Document call(String action, Map<String, String> params) throws IOException {
        return parse(send(action, params));
    }

    /**
     * Signs and posts one action.
     *
     * @return the response body of a successful call
     * @throws AwsCheckFailedException when a conditional put was refused
     * @throws HttpCodeException for any other error answer
     */
    private String send(String action, Map<String, String> actionParams) throws IOException {
        Map<String, String> params = new TreeMap<String, String>(actionParams);
        params.put("Action", action);
        params.put("Version", API_VERSION);
        params.put("AWSAccessKeyId", accessKey);
        params.put("SignatureVersion", "2");
        params.put("SignatureMethod", SIGNATURE_METHOD);
        params.put("Timestamp", timestamp());
        params.put("Signature", sign("POST", URI.create(endpoint), params, secretKey));

        HttpRequest request = httpRequestFactory.newRequest(endpoint);
        try {
            HttpResponse response = request.doPost(params);
            String body = response.getMessageAsString();
            int status = response.getResponseCode();
            if (status >= 200 && status < 300) {
                return body;
            }
            throw toException(action, status, body);
        } finally {
            request.close();
        }
    }

    private HttpCodeException toException(String action, int status, String body) {
        String code = null;
        String message = body;
        try {
            Element error = firstDescendant(parse(body).getDocumentElement(), "Error");
            if (error != null) {
                code = textOf(error, "Code");
                message = code + ": " + textOf(error, "Message");
            }
        } catch (IOException ex) {
            // not an XML error answer: the body is the message
        }
        if ("ConditionalCheckFailed".equals(code) || "AttributeDoesNotExist".equals(code)) {
            return new AwsCheckFailedException(status, message);
        }
        if (failureLogging) {
            log.error(String.format("SimpleDB %s failed (%s): %s", action, status, message));
        }
        return new HttpCodeException(status, message);
    }

    /**
     * Signature Version 2: HMAC of "METHOD\nhost\npath\ncanonical query" with the parameters
     * (the Signature itself left out) sorted by name and percent-encoded per RFC 3986.
     *
     * @param uri the service address; its port is part of the signed host when the address names one
     */
    private static String sign(String method, URI uri, Map<String, String> params, String secretKey) {
        StringBuilder toSign = new StringBuilder();
        toSign.append(method).append('\n');
        toSign.append(uri.getHost().toLowerCase());
        if (uri.getPort() != -1) {
            toSign.append(':').append(uri.getPort());
        }
        toSign.append('\n');
        String path = uri.getRawPath();
        toSign.append(path == null || path.isEmpty() ? "/" : path).append('\n');
        boolean first = true;
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            if ("Signature".equals(param.getKey())) {
                continue;
            }
            if (!first) {
                toSign.append('&');
            }
            first = false;
            toSign.append(percentEncode(param.getKey())).append('=').append(percentEncode(param.getValue()));
        }
        try {
            Mac mac = Mac.getInstance(SIGNATURE_METHOD);
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), SIGNATURE_METHOD));
            byte[] signature = mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String percentEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Document parse(String xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IOException("Unreadable SimpleDB answer: " + xml, ex);
        }
    }

    private static Map<String, String[]> readAttributes(Element parent) {
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        if (parent != null) {
            for (Element attribute : children(parent, "Attribute")) {
                String name = decode(firstChild(attribute, "Name"));
                List<String> list = values.get(name);
                if (list == null) {
                    list = new ArrayList<String>();
                    values.put(name, list);
                }
                list.add(decode(firstChild(attribute, "Value")));
            }
        }
        Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            map.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
        return map;
    }

    /**
     * SimpleDB sends text that XML cannot hold in base64, marked encoding="base64".
     */
    private static String decode(Element element) {
        if (element == null) {
            return null;
        }
        String text = element.getTextContent();
        if ("base64".equals(element.getAttribute("encoding"))) {
            return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        }
        return text;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && name.equals(localName(node))) {
                    list.add((Element) node);
                }
            }
        }
        return list;
    }

    private static Element firstChild(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element firstDescendant(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String textOf(Element parent, String name) {
        Element element = firstDescendant(parent, name);
        return element == null ? null : element.getTextContent();
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
