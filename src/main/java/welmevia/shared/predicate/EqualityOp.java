package welmevia.shared.predicate;

/**
 * Decides whether two items count as equal, in place of equals.
 */
public interface EqualityOp<T> {
    boolean testEquality(T left, T right);
}
