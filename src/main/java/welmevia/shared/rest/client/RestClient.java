/*
 * Sends JSON REST calls through an HttpHost and turns each reply into an SNode tree. A client
 * never changes its host: newUrl and newSubPath return new clients on a derived host, and post and
 * get build each request from that host, an optional resource path and the syntax's file
 * extension. Each call makes up to three attempts. Transient failures back off and retry, value
 * errors are thrown at once, and conversion or protocol failures escape as the unchecked
 * RestFatalException. The request and response of each attempt are closed before that attempt
 * ends.
 */
package welmevia.shared.rest.client;

import welmevia.shared.http.HttpHost;
import welmevia.shared.http.HttpHostUnknownException;
import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.http.HttpProtocolException;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.http.HttpStatusCode;
import welmevia.shared.http.HttpTimeoutException;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.util.BackoffStrategy;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.ExponentialBackoffStrategy;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;

public class RestClient {
    /**
     * Counts attempts, not retries after the first: the loops run with retry = 1, 2, 3.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Shared by every client; sleepForDelay receives the number of the attempt that just failed,
     * so the delay can grow with it.
     */
    private static final BackoffStrategy backoffStrategy = new ExponentialBackoffStrategy();

    /**
     * Fixed to JSON and used three ways: to serialize posted maps, to build the URL extension, and
     * to parse every response body.
     */
    private final SerializerSyntax syntax = Syntax.JSON;
    private final SNodeBuilder builder;
    private final HttpHost host;

    /**
     * The host starts with an empty URL string; newUrl derives a host with a real one.
     */
    public RestClient(SNodeBuilder builder, HttpRequestFactory factory) {
        this(builder, new HttpHost(factory, ""));
    }

    public RestClient(SNodeBuilder builder, HttpHost host){
        this.builder = builder;
        this.host = host;
    }

    public SNodeMap newMap() {
        return builder.newMap();
    }

    public RestClient newUrl(String url){
        return new RestClient(builder, host.newUrl(url));
    }

    /**
     * Converts each element to a String with TransformUtil and combines them with "/" as the
     * separator, so ("orders", 7) yields one sub path of two segments; a conversion failure is
     * rethrown unchecked as RestFatalException.
     */
    public RestClient newSubPath(Object... resourceArray){
        try {
            String[] array = TransformUtil.transformToArray(resourceArray, String.class);
            String path = StringUtil.combineMany("/", array);

            return new RestClient(builder, host.newSubPath(path));
        } catch (TransformException ex) {
            throw new RestFatalException(ex);
        }
    }

    public String getUrl() {
        return host.getUrl();
    }

    /**
     * Serializes the map's model as JSON text, wraps it as a message tagged with the JSON MIME
     * type, and posts it through the message overload.
     */
    public SNode post(String resource, SNodeMap map, Object... parameterArray) throws RestTransientException, RestValueErrorException {
        String messageStr = syntax.serialize(map.getModel());

        InputStreamMessage message = InputStreamMessages.fromString(messageStr, syntax.getMimeType().getType());

        return post(resource, message, parameterArray);
    }

    /**
     * A null resource skips the sub path, so the post goes to this client's own URL with the
     * extension added.
     */
    public SNode post(InputStreamMessage message, Object... parameterArray) throws RestTransientException, RestValueErrorException {
        return post(null, message, parameterArray);
    }

    public SNode post(String resource, InputStreamMessage message, Object... parameterArray) throws RestTransientException, RestValueErrorException {
        // Checked once before any attempt: an odd count such as 3 leaves a name without a value
        // and is rejected without a retry.
        if (parameterArray.length % 2 > 0) {
            throw new IllegalArgumentException("Parameter must be passed in pairs, see \"" + host + "\"");
        }

        // Assigned only in the transient handler. The loop ends without returning only when all
        // three attempts failed transiently, so this is set by the final throw.
        RestTransientException lastEx = null;

        for (int retry = 1; retry <= MAX_ATTEMPTS; retry++) {
            try {
                // Shadows the field and restarts from it on each attempt, so the sub path and the
                // extension are added once per attempt and do not pile up.
                HttpHost host = this.host;

                if (resource != null) {
                    host = host.newSubPath(resource);
                }

                String ext = "." + syntax.getMimeType().ext();

                host = host.newEnsureEndsWith(ext);

                // Collects the request and the response so the finally block closes both, whether
                // the attempt returns or throws.
                ClosableSet managed = new ClosableSet(getClass(), "post");

                HttpMethodRequest request = managed.manage(host.newPost());

                // The two-minute connect timeout applies to each attempt separately.
                request.setTimeoutConnecting(new TimeDelta().addMinutes(2));

                request.addHeader("User-Agent", "df-bulk-client");

                try {
                    // Walks the pairs (0,1), (2,3) and so on; a name or value that cannot be
                    // converted to a String ends up in the TransformException handler below.
                    for (int i = 0; i < parameterArray.length-1; i+=2) {
                        String name = TransformUtil.transformTo(parameterArray[i], String.class);
                        String value = TransformUtil.transformTo(parameterArray[i+1], String.class);

                        request.addParameter(name, value);
                    }

                    HttpResponse response = managed.manage(request.message(message).call());

                    // Transient status codes go to the retry handler, value-error codes are thrown
                    // at once, and any other code is treated as success and its body parsed.
                    if (HttpStatusCode.isTransientError(response.getResponseCode())) {
                        throw new RestTransientException(String.format("HttpError(%s):%s", response.getResponseCode(), response.getMessageAsString()));
                    } else if (HttpStatusCode.isValueError(response.getResponseCode())) {
                        throw new RestValueErrorException(String.format("HttpError(%s):%s", response.getResponseCode(), response.getMessageAsString()));
                    } else {
                        SModel responseModel = syntax.deserialize(response.getMessageAsString());
                        SNode responseNode = builder.wrap(responseModel);

                        return responseNode;
                    }
                } catch (TransformException e) {
                    // Conversion failures in parameters or in the reply would not improve on
                    // retry, so they end the call unchecked.
                    throw new RestFatalException("Cannot deserialized response from server:" + host, e);
                } catch (HttpHostUnknownException e) {
                    // An unknown host is reported as a value error, which leaves the retry loop.
                    throw new RestValueErrorException(e);
                } catch (HttpTimeoutException e) {
                    // Timeouts here, and other I/O errors below, become transient and are caught
                    // by the retry handler.
                    throw new RestTransientException(e);
                } catch (HttpProtocolException e) {
                    throw new RestFatalException(e);
                }  catch (IOException e) {
                    throw new RestTransientException(e);
                } finally {
                    managed.close();
                }
            } catch (RestTransientException ex){
                // Value errors and fatal exceptions pass this handler and leave the method on the
                // attempt where they occur.
                lastEx = ex;

                backoffStrategy.sleepForDelay(retry);
            }
        }

        throw lastEx;
    }

    /**
     * Runs the same attempt loop as post but sends a GET with no body. Here the pair check runs
     * inside each attempt, after the request is created, and its IllegalArgumentException is not
     * retried.
     */
    public SNode get(String resource, Object... parameterArray) throws RestValueErrorException, RestTransientException {
        RestTransientException lastEx = null;

        for (int retry = 1; retry <= MAX_ATTEMPTS; retry++) {
            try {
                HttpHost host = this.host;

                if (resource != null) {
                    host = host.newSubPath(resource);
                }

                String ext = "." + syntax.getMimeType().ext();

                host = host.newEnsureEndsWith(ext);

                ClosableSet managed = new ClosableSet(getClass(), "get");

                HttpMethodRequest request = managed.manage(host.newGet());

                request.setTimeoutConnecting(new TimeDelta().addMinutes(2));

                request.addHeader("User-Agent", "df-bulk-client");

                if (parameterArray.length % 2 > 0) {
                    throw new IllegalArgumentException("Parameter must be passed in pairs, see \"" + host + "\"");
                }

                try {
                    for (int i = 0; i < parameterArray.length-1; i+=2) {
                        String name = TransformUtil.transformTo(parameterArray[i], String.class);
                        String value = TransformUtil.transformTo(parameterArray[i+1], String.class);

                        request.addParameter(name, value);
                    }

                    // No message is attached; the parameters are the only payload.
                    HttpResponse response = managed.manage(request.call());

                    if (HttpStatusCode.isTransientError(response.getResponseCode())) {
                        throw new RestTransientException(String.format("HttpError(%s):%s", response.getResponseCode(), response.getMessageAsString()));
                    } else if (HttpStatusCode.isValueError(response.getResponseCode())) {
                        throw new RestValueErrorException(String.format("HttpError(%s):%s", response.getResponseCode(), response.getMessageAsString()));
                    } else {
                        SModel responseModel = syntax.deserialize(response.getMessageAsString());
                        SNode responseNode = builder.wrap(responseModel);

                        return responseNode;
                    }
                } catch (TransformException e) {
                    throw new RestFatalException("Cannot deserialized response from server:" + host, e);
                } catch (HttpHostUnknownException e) {
                    throw new RestValueErrorException(e);
                } catch (HttpTimeoutException e) {
                    throw new RestTransientException(e);
                } catch (HttpProtocolException e) {
                    throw new RestFatalException(e);
                }  catch (IOException e) {
                    throw new RestTransientException(e);
                } finally {
                    managed.close();
                }
            } catch (RestTransientException ex){
                lastEx = ex;

                backoffStrategy.sleepForDelay(retry);
            }
        }

        throw lastEx;
    }

    @Override
    public String toString() {
        // This is also the text shown in the pair-check error message, through string
        // concatenation of host.
        return host.toString();
    }

}
