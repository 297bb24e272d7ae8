/*
 * One-way conversion from S to R that may fail with TransformException; PASS_THROUGH, also
 * reachable as NULL, returns its input unchanged.
 */
package welmevia.shared.transform;

public interface Converter<S, R> {

    static final Converter PASS_THROUGH = new Converter() {
        @Override
        public Object fromSource(Object input) {
            return input;
        }
    };

    static final Converter NULL = PASS_THROUGH;

    R fromSource(S input) throws TransformException;
}
