/*
 * Exposes the parameters of an HTTP servlet request as a read-only SMap and converts parameter
 * strings to the requested types through a Transformer that callers can swap. Every read goes
 * straight to the request, so nothing is cached, and put always throws. get picks array or
 * single-value conversion from the requested type, and require builds on get by rejecting a null
 * result.
 */
package welmevia.shared.servlet;

import welmevia.shared.collection.SMap;
import welmevia.shared.transform.StringTransformer;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.StringUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class HttpRequestParameterSMap implements SMap {

    private final HttpServletRequest request;
    /**
     * Defaults to StringTransformer.INSTANCE. withTransformer replaces it and returns this for
     * chaining, so call it before any get or require that should use the new conversion.
     */
    private Transformer transformer = StringTransformer.INSTANCE;

    public HttpRequestParameterSMap(HttpServletRequest request) {
        this.request = request;
    }

    public HttpRequestParameterSMap withTransformer(Transformer transformer) {
        this.transformer = transformer;
        return this;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void put(String name, Object value) {
        throw new UnsupportedOperationException("Cannot set values on HttpRequest");
    }

    @Override
    public Object getRaw(String name) {
        // Returns only the first value of a multi-valued parameter, while get rejects several
        // values for a non-array type.
        return request.getParameter(name);
    }

    @Override
    public <T> T get(String name, Class<T> type) throws TransformException {
        String[] values = request.getParameterValues(name);
        // A missing parameter becomes an empty array, so the branches below treat it as having
        // zero values.
        if (values == null) {
            values = new String[0];
        }
        // Array types receive every value. For example, "?id=1&id=2" read as Integer[] passes both
        // strings to the transformer.
        if (type.isArray()) {
            return transformer.transformTo(values, type);
        } else if (values.length > 1) {
            // For a non-array type, more than one value is an error rather than a silent pick of
            // the first value.
            throw new TransformException(String.format("Multiple values found when only value expected: Parameter(%s)=%s ", name, StringUtil.toStringDebug(values)));
        } else if (values.length == 1) {
            return transformer.transformTo(values[0], type);
        } else {
            // With no value the transformer receives null, so its result decides whether an absent
            // parameter reads as null, which require then rejects.
            return transformer.transformTo(null, type);
        }
    }

    @Override
    @NotNull
    public <T> T require(String name, Class<T> type) throws TransformException {
        T value = get(name, type);
        if (value == null) {
            // An absent value is reported as IllegalArgumentException, not TransformException.
            throw new IllegalArgumentException("Missing Required Value for " + name);
        }
        return value;
    }

    @Override
    public boolean hasKey(String name) {
        return request.getParameter(name) != null;
    }

    @Override
    @NotNull
    public Collection<String> getKeys() {
        // Names go into a new HashSet, so the request's order is not kept and callers can change
        // the result without touching the request.
        Set<String> keys = new HashSet<>();
        Enumeration it = request.getParameterNames();
        while (it.hasMoreElements()) {
            String name = it.nextElement().toString();
            keys.add(name);
        }
        return keys;
    }

    @Override
    public boolean isEmpty() {
        // Checks only whether a first name exists, without building the key set as size does.
        return !request.getParameterNames().hasMoreElements();
    }

    @Override
    public int size() {
        return getKeys().size();
    }
}
