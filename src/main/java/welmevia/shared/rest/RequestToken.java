package welmevia.shared.rest;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.util.IpAddress;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable cursor over the segments of a request path. Every change returns a new token. Tokens
 * made by setClientInfo, newMethod, getParent, getBase, next and getNext share one segment list,
 * so that list must never be modified in place.
 */
public class RequestToken {
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    private final String method;
    private final String baseUrl;
    private final String extension;
    private final IpAddress clientIp;
    private final String clientUserAgent;
    private final String traceId;

    private final List<String> requestParts;
    /**
     * Index of the current segment. 0 is the first, and requestParts.size() means past the end.
     */
    private final int pos;

    @NotNull
    public static RequestToken fromRequest(HttpServletRequest request) {
        return fromRestRequest(new ServletRestRequest(request));
    }

    @NotNull
    public static RequestToken fromRequest(HttpServletRequest request, String startAfter) {
        return fromRestRequest(new ServletRestRequest(request), startAfter);
    }

    @NotNull
    public static RequestToken fromRestRequest(RestRequest request) {
        return fromRestRequest(request, null);
    }

    @NotNull
    public static RequestToken fromRestRequest(RestRequest request, String startAfter) {
        String baseUrl = request.getBaseUrl();
        String requestPath = request.getRequestPath();
        if (requestPath != null) {
            if (baseUrl.endsWith(requestPath)) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - requestPath.length());
            }
        }

        if (StringUtil.isNotEmpty(startAfter)) {
            int pos = requestPath == null ? -1 : requestPath.indexOf(startAfter);
            if (pos < 0) {
                throw new IllegalArgumentException(String.format("Request path \"%s\" does not start with \"%s\"", requestPath, startAfter));
            }
            requestPath = requestPath.substring(pos + startAfter.length());
        }

        RequestToken token = new RequestToken(request.getRequestMethod(), StringUtil.combine(baseUrl, "/", startAfter), requestPath,
                request.getIpAddress(), request.getUserAgent(), request.getTraceId()
        );

        return token;
    }

    /**
     * Constructs a RequestToken from basically any URL.
     * Plain URLs do not have client IP address, user agent or trace id.
     * @param method method of connection (e.g. "GET" "POST")
     * @param baseUrl the base of the URL (e.g. "http://shop.example")
     * @param url the URL to parse (e.g. "http://shop.example/foo/bar")
     * @return the RequestToken parse of the URL parts
     */
    @NotNull
    public static RequestToken fromSimpleUrl(String method, String baseUrl, String url) {
        if (StringUtil.isNotEmpty(baseUrl)) {
            int pos = url.indexOf(baseUrl);
            if (pos < 0) {
                throw new IllegalArgumentException(String.format("Request path \"%s\" does not start with \"%s\"", url, baseUrl));
            }
            url = url.substring(pos + baseUrl.length());
        }
        RequestToken token = new RequestToken(method, baseUrl, url);
        return token;
    }

    public RequestToken(String method, String baseUrl, String requestPath) {
        this(method, baseUrl, requestPath, null, null, null);
    }

    public RequestToken(String method, String baseUrl, String requestPath, IpAddress clientIp, String clientUserAgent, String traceId) {
        this.method = method;
        this.baseUrl = baseUrl;

        // Only the segment after the last slash can carry an extension, so a dot in an earlier
        // segment stays in that segment. E.g. "/a.b/c.json" gives parts [a.b, c] and extension
        // "json".
        SString pathPart = SString.wrap(requestPath).head("/", -1, false);
        SString namePart = SString.wrap(requestPath).tail("/", -1, true);
        // A blank extension is stored as null, so hasExtension() is false for a name like "file.".
        this.extension = namePart.tail(".", -1, false).trim().toStringIfEmptyNull();

        // Empty segments are dropped, so doubled slashes add no empty parts. A new token starts at
        // the first segment.
        this.requestParts = pathPart.append("/", namePart.head(".", -1, true)).splitStripEmpty("/");
        this.pos = 0;
        this.clientIp = clientIp;
        this.clientUserAgent = clientUserAgent;
        this.traceId = traceId;
    }

    protected RequestToken(String method, String baseUrl, String extension, IpAddress clientIp, String clientUserAgent, String traceId, List<String> requestParts, int pos) {
        this.method = method;
        this.baseUrl = baseUrl;
        this.extension = extension;
        this.clientIp = clientIp;
        this.clientUserAgent = clientUserAgent;
        this.traceId = traceId;
        this.requestParts = requestParts;
        this.pos = pos;
    }

    @NotNull
    public RequestToken setClientInfo(IpAddress clientIp, String clientUserAgent, String traceId) {
        return new RequestToken(method, baseUrl, extension, clientIp, clientUserAgent, traceId, this.requestParts, this.pos);
    }

    /**
     * Inserts a collection of paths into the RequestToken, at the current position.
     * This creates a new RequestToken as if several URL subcomponents had been inserted.
     * @param list collection of new path elements
     * @return revised RequestToken
     */
    @NotNull
    public RequestToken prependPath(List<String> list) {
        return prependPath(list.toArray(new String[list.size()]));
    }

    /**
     * Inserts a collection of paths into the RequestToken, at the current position.
     * This creates a new RequestToken as if several URL subcomponents had been inserted.
     * @param parts collection of new path elements
     * @return revised RequestToken
     */
    @NotNull
    public RequestToken prependPath(String... parts) {
        List<String> list = new LinkedList<>(this.requestParts);
        // Inserted at pos, and pos is kept, so the cursor lands on the first inserted part, e.g.
        // [a, b] at pos 1 with "x", "y" gives [a, x, y, b], still at pos 1. The list is copied
        // first because the original is shared.
        CollectionUtil.insert(list, pos, parts);
        return new RequestToken(method, baseUrl, extension, clientIp, clientUserAgent, traceId, list, pos);
    }

    /**
     * Return a cloned instance, with request method replaced with a new method type (e.g. PATCH to GET).
     * The original URL parsed is unchanged.
     * @param method the new method
     * @return new RequestToken
     */
    @NotNull
    public RequestToken newMethod(String method) {
        return new RequestToken(method, baseUrl, extension, clientIp, clientUserAgent, traceId, this.requestParts, this.pos);
    }

    /**
     * Returns a GET RequestToken based on this token, keeping the path up to the current position
     * and replacing the rest with the specified slash-separated parts.
     * @param pathParts parts of the URL path to add
     * @return new RequestToken
     */
    public @NotNull RequestToken replacePathAsGet(String pathParts) {
        return replacePathAsGet(StringUtil.split(pathParts, "/"));
    }

    /**
     * Returns a GET RequestToken based on this token, keeping the path up to the current position
     * and replacing the rest with the specified parts.
     * @param pathParts parts of the URL path to add
     * @return new RequestToken
     */
    public @NotNull RequestToken replacePathAsGet(List<String> pathParts) {
        // Segments from pos on are dropped and pos is kept, so the cursor lands on the first new
        // part. The extension is kept too.
        List<String> list = new LinkedList<>(this.requestParts.subList(0, pos));
        list.addAll(pathParts);
        return new RequestToken("GET", baseUrl, extension, clientIp, clientUserAgent, traceId, list, pos);
    }

    /**
     * Returns a cloned RequestToken instance with the path from the current position replaced by the
     * specified parts (if any), positioned after the last of them.
     * @param nextParts new path(s) to add
     * @return new RequestToken
     */
    @NotNull
    public RequestToken replacePath(String... nextParts) {
        List<String> list = new LinkedList<>(this.requestParts.subList(0, pos));
        list.addAll(Arrays.asList(nextParts));
        // Positioned past the end, so getRequestPart() returns "" and hasNext() is false.
        return new RequestToken(method, baseUrl, extension, clientIp, clientUserAgent, traceId, list, list.size());
    }

    /**
     * Returns a clone of this RequestToken, with the pos value set to parent value.
     * @return parent RequestToken
     */
    @NotNull
    public RequestToken getParent() {
        return new RequestToken(method, baseUrl, extension, clientIp, clientUserAgent, traceId, this.requestParts, this.pos - 1);
    }

    /**
     * Returns a clone of this RequestToken, reset to position [0].
     * @return base RequestToken
     */
    @NotNull
    public RequestToken getBase() {
        return new RequestToken(method, baseUrl, extension, clientIp, clientUserAgent, traceId, this.requestParts, 0);
    }

    @NotNull
    public String getMethod() {
        return method;
    }

    @NotNull
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getExtension() {
        return extension;
    }

    public boolean hasExtension() {
        return extension != null;
    }

    public IpAddress getClientIp() {
        return clientIp;
    }

    public String getClientUserAgent() {
        return clientUserAgent;
    }

    /**
     * Returns trace ID
     */
    public String getTraceId() {
        return traceId;
    }

    /**
     * Returns the current URL component, including the extension if it is the last component.
     * If the position is past the end, returns the empty string "" (never null).
     * @return component and extension
     */
    public String getRequestPart() {
        // The extension is reattached only on the last segment, e.g. [users, 42] with "json" gives
        // "42.json" at pos 1 but "users" at pos 0.
        if (pos+1 == requestParts.size()) {
            if (extension != null) {
                return requestParts.get(pos) + "." + extension;
            }
            return requestParts.get(pos);
        }

        if (pos < requestParts.size()) {
            return requestParts.get(pos);
        }

        return "";
    }

    public List<String> getRequestParts() {
        // A copy, so callers cannot change the shared list.
        return new ArrayList<>(requestParts);
    }

    public String getResourceName() {
        // On the last segment the extension is stripped again, leaving the bare name.
        if (hasNext()) {
            return getRequestPart();
        }

        return StringUtil.head(getRequestPart(), ".", -1, true);
    }

    /**
     * Returns the remaining request path parts, as they were parsed.
     * @return remaining request parts
     */
    public @NotNull String getRemaining() {
        String path = getRemainingNoExtension();
        if (StringUtil.isNotEmpty(this.extension)) {
            path = path + "." +  extension;
        }
        return path;
    }

    /**
     * Returns the remaining request path parts, without the extension.
     * @return remaining request parts
     */
    public @NotNull String getRemainingNoExtension() {
        return StringUtil.join(requestParts.subList(pos, requestParts.size()), "/");
    }

    /**
     * Returns the path elements from this element, up to the specified element.
     * @param to last element compared to 0-based count (negative for offset from end)
     * @return range of elements
     */
    public String getTo(int to) {
        // A non-negative value counts from the current position and is not bounded, so going past
        // the end throws from subList. A negative value counts back from the end and never goes
        // below pos, e.g. size 5, pos 1, to -1 gives parts 1 to 3.
        int end;
        if (to < 0) {
            end = requestParts.size() + to;
            if (end < pos) {
                // if the end precedes the current position, reset it to the current position
                end = pos;
            }
        } else {
            end = pos + to;
        }
        return getRange(pos, end);
    }

    /**
     * Returns the range of elements as a slash-separated string.
     * @param pos0 start position (0-based)
     * @param pos1 end position (0-based)
     * @return range of elements
     */
    public String getRange(int pos0, int pos1) {
        // pos1 is exclusive. Positions outside 0..size, or pos0 greater than pos1, throw
        // IndexOutOfBoundsException.
        return StringUtil.join(requestParts.subList(pos0, pos1), "/");
    }

    public RequestToken next(int to) {
        // Same end rule as getTo, but it returns a token positioned there. A positive step is not
        // checked against the size.
        int end;
        if (to < 0) {
            end = requestParts.size() + to;
            if (end < pos) {
                // if the end precedes the current position, reset it to the current position
                end = pos;
            }
        } else {
            end = pos + to;
        }
        return new RequestToken(method, baseUrl, extension, clientIp, clientUserAgent, traceId, this.requestParts, end);
    }

    public boolean hasNext() {
        // False on the last segment as well as past the end.
        return pos + 1 < requestParts.size();
    }

    @NotNull
    public RequestToken next() {
        return getNext(1);
    }

    @NotNull
    public RequestToken getNext(int position) {
        // Stepping exactly to size is allowed and leaves the token past the end, and any further
        // step throws. E.g. size 3, pos 2: step 1 works, step 2 throws.
        if (requestParts.size() < pos + position) {
            throw new IndexOutOfBoundsException(String.format("Beyond end of request token (size:%d, at:%d, step:%d)", requestParts.size(), pos, position));
        }

        return new RequestToken(method, baseUrl, extension, clientIp, clientUserAgent, traceId, this.requestParts, pos + position);
    }

    @NotNull
    public RequestToken getPrevious() {
        return getNext(requestParts.size() - pos);
    }

    @NotNull
    public RequestToken getLast() {
        // Moves to the last segment, index size - 1.
        return getNext(requestParts.size() - pos - 1);
    }

    public int tokensRemaining() {
        // 0 on the last segment and -1 once past the end.
        return requestParts.size() - 1 - pos;
    }

    public boolean isGet() {
        // Case-insensitive, so "get" also counts.
        return getMethod().equalsIgnoreCase(METHOD_GET);
    }

    public boolean isPost() {
        return getMethod().equalsIgnoreCase(METHOD_POST);
    }

    /**
     * Returns a new URL, including the current segment plus sub-segments added.
     * @param subTokens segment values to encode and add as subtokens
     * @return URL extending this RequestToken
     */
    @NotNull
    public String toUrlNested(String... subTokens) {
        return toUrlNested(Arrays.asList(subTokens));
    }

    /**
     * Returns a new URL, including the current segment plus sub-segments added.
     * @param subTokens segment values to encode and add as subtokens
     * @return URL extending this RequestToken
     */
    @NotNull
    public String toUrlNested(List<String> subTokens) {
        // The URL ends before the current segment. Only the added parts are URL-encoded, and the
        // existing ones are used as parsed. The extension goes after whatever ends up last, e.g.
        // at pos 1 over [users, 42] with "json", adding "42" gives ".../users/42.json".
        String url = buildBaseUrl();
        if (subTokens.size() > 0) {
            for (String subToken : subTokens) {
                url = StringUtil.combine(url, "/", StringUtil.urlEncode(subToken));
            }
        }

        String ext = this.getExtension();
        if (StringUtil.isNotEmpty(ext)) {
            url = url + "." + ext;
        }
        return url;
    }

    @NotNull
    public String toUrl() {
        return toUrlNested();
    }

    @NotNull
    public String buildBaseUrl() {
        StringBuilder builder = new StringBuilder();
        if (StringUtil.isNotEmpty(this.baseUrl)) {
            builder.append(baseUrl);
        }

        // With no segments the result ends in "/". With segments at pos 0 it is the base URL
        // alone.
        if (requestParts.isEmpty()) {
            builder.append("/");
        } else {
            final int max = pos;
            for (int i = 0; i < max; i++) {
                builder.append("/").append(requestParts.get(i));
            }
        }

        return builder.toString();
    }

    @NotNull
    public String buildString(boolean debugging) {
        StringBuilder builder = new StringBuilder();
        builder.append(this.method).append(":");
        if (StringUtil.isNotEmpty(baseUrl)) {
            builder.append("//").append(this.baseUrl);
        }

        int i = 0;
        for (String part : requestParts) {
            builder.append("/");
            if (i == pos && debugging) {
                builder.append("[").append(part).append("]");
            } else {
                builder.append(part);
            }
            i++;
        }

        if (StringUtil.isNotEmpty(this.extension)) {
            builder.append(".").append(this.extension);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return buildString(true);
    }

    @NotNull
    public String toStringNice() {
        return buildString(false);
    }


}
