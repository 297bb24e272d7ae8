/*
 * Adds the reverse conversion, from result back to source, to a Converter.
 */
package welmevia.shared.transform;

public interface BiConverter<S, R> extends Converter<S, R> {

    public S toSource(R value) throws TransformException;
}
