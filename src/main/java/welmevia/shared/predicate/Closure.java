/*
 * An action on one instance that may throw; NULL ignores its argument.
 */
package welmevia.shared.predicate;

public interface Closure<T> {

    public static Closure<Object> NULL = new Closure<Object>() {
        @Override
        public void execute(Object instance) throws Exception {}
    };

    void execute(T instance) throws Exception;
}
