/*
 * Transform that returns its input unchanged in both directions and uses one class as both source
 * and result type; toString shows the simple name, for example Identity(String).
 */
package welmevia.shared.transform;

/**
 * IdentityTransform
 * <p/>
 * 
 */
public class IdentityTransform<T> implements Transform<T, T>{
    private final Class<T> type;

    public IdentityTransform(Class<T> type) {
        this.type = type;
    }

    @Override
    public Class<T> getSourceType() {
        return type;
    }

    @Override
    public Class<T> getResultType() {
        return type;
    }

    @Override
    public T fromSource(T instance) {
        return instance;
    }

    @Override
    public T toSource(T value) throws TransformException {
        return value;
    }

    @Override
    public String toString() {
        return "Identity("+type.getSimpleName()+")";
    }
}
