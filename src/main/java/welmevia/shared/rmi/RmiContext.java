/*
 * Carries what RMI calls need, namely a serialization manager, an HTTP request factory and a
 * temporary file store, together with a registry from exception classes to exception models. The
 * constructor seeds the registry with status codes for built-in RMI and I/O exceptions, and
 * addExceptionHandler and addExceptionHandlerForRedirect add or replace entries. Lookup works two
 * ways: by exception class, walking up superclasses, or by HTTP response, taking the first model
 * in registration order that accepts it.
 */
package welmevia.shared.rmi;

import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.rmi.internal.RmiCustomExceptionModel;
import welmevia.shared.rmi.internal.RmiExceptionModel;
import welmevia.shared.rmi.internal.RmiRedirectExceptionModel;
import welmevia.shared.serialization.old.DeserializeException;
import welmevia.shared.serialization.old.SerializationManager;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.TimeDelta;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class RmiContext implements Serializable {
    /**
     * LinkedHashMap keeps insertion order, which decides the response lookup; replacing an
     * existing key keeps its original position. The 5 is only an initial capacity.
     */
    private final Map<Class, RmiExceptionModel> customExceptionModels = new LinkedHashMap<>(5);

    private SerializationManager serializationManager;
    private HttpRequestFactory httpRequestFactory;
    private FileStore tempStorage;

    /**
     * Unlike setSerializationManager, the constructor stores its arguments without null checks.
     */
    public RmiContext(SerializationManager serializationManager, HttpRequestFactory httpRequestFactory, FileStore tempStorage) {
        this.serializationManager = serializationManager;
        this.httpRequestFactory = httpRequestFactory;
        this.tempStorage = tempStorage;

        // Subclasses that are not listed resolve through their nearest listed superclass. For
        // example, NumberFormatException uses the IllegalArgumentException entry, 400.
        // The client's HTTP library rejects status codes below 100, so the RMI codes sit in 5xx.
        addExceptionHandler(IOException.class, 512);
        addExceptionHandler(FileNotFoundException.class, 404);

        // Fallback for RmiException subclasses with no entry of their own;
        // RmiResourceNotFoundException, for one, resolves here to 520.
        addExceptionHandler(RmiException.class, 520);
        addExceptionHandler(RmiRecoverableException.class, 521);
        addExceptionHandler(RmiIOException.class, 504);
        addExceptionHandler(RmiTimeoutException.class, 408);
        addExceptionHandler(RmiRecoverableServerException.class, 503);
        addExceptionHandler(RmiFatalException.class, 522);
        // This entry and the next three all register 400; in the response lookup, the earliest
        // applicable one is returned.
        addExceptionHandler(RmiInvalidRequestException.class, 400);
        addExceptionHandler(TransformException.class, 400);
        addExceptionHandler(DeserializeException.class, 400);
        addExceptionHandler(IllegalArgumentException.class, 400);
        addExceptionHandler(RmiProtocolException.class, 501);
        addExceptionHandler(RmiFatalServerException.class, 500);
        addExceptionHandler(RmiHostUnknownException.class, 502);
    }

    public SerializationManager getSerializationManager() {
        return serializationManager;
    }

    public HttpRequestFactory getHttpRequestFactory() {
        return httpRequestFactory;
    }

    public FileStore getTempStorage() {
        return tempStorage;
    }

    /**
     * Rejects null so later callers of getSerializationManager always get a manager set through
     * this path.
     */
    public void setSerializationManager(SerializationManager serializationManager) {
        if (serializationManager == null) {
            throw new NullPointerException("SerializationManager is null");
        }

        this.serializationManager = serializationManager;
    }

    /**
     * A repeated type replaces its model but keeps its place in the order; the model receives this
     * context as a back reference.
     */
    public void addExceptionHandler(Class<? extends Exception> type, int statusCode) {
        customExceptionModels.put(type, new RmiCustomExceptionModel(this, type, statusCode));
    }

    /**
     * Registers a redirect model instead of a status code; because it shares the same map, it also
     * replaces any status entry for that type.
     */
    public void addExceptionHandlerForRedirect(Class<? extends Exception> type) {
        customExceptionModels.put(type, new RmiRedirectExceptionModel(this, type));
    }

    /**
     * Walks from the exact class up the superclass chain, so FileNotFoundException finds 404
     * before IOException's 512. Interfaces are not searched. Returns null if nothing up to Object is
     * registered.
     */
    public RmiExceptionModel getExceptionHandler(Class<? extends Throwable> type) {
        Class searchType = type;

        while (searchType != null) {
            RmiExceptionModel model = customExceptionModels.get(searchType);

            if (model != null) {
                return model;
            }

            searchType = searchType.getSuperclass();
        }

        return null;
    }

    public void setTimeoutNextCall(TimeDelta delta) {
    }

    /**
     * Scans models in registration order, so the IOException entry is offered the response before
     * all later ones; returns null when none applies.
     */
    public RmiExceptionModel getExceptionHandler(HttpResponse response) {
        for (RmiExceptionModel customExceptionModel : customExceptionModels.values()) {
            if (customExceptionModel.isApplicable(response)) {
                return customExceptionModel;
            }
        }

        return null;
    }

    /**
     * Returns ten seconds whatever method or length is passed.
     */
    public TimeDelta getTimeout(Method method, long length) {
        return TimeDelta.seconds(10);
    }
}
