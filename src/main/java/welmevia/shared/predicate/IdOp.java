/*
 * Extracts an identity object from a value; DEFAULT returns the value itself.
 */
package welmevia.shared.predicate;

public interface IdOp<T> {

    public static final IdOp<Object> DEFAULT = new IdOp<Object>() {
        @Override
        public Object getId(Object object) {
            return object;
        }
    };

    Object getId(T object);
}
