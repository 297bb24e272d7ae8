/*
 * Transform that reports which of its two directions it can actually perform.
 */
package welmevia.shared.transform;

public interface PartialTransform<S, R> extends Transform<S, R> {
    boolean  hasFromSourceConvertion();
    boolean  hasToSourceConvertion();
}
