package welmevia.shared.collection;

/**
 * Not all data is random access. Sometimes you just want something you can iterate through one element at a time.
 * 
 * A Generatable<T> is basically an Iterable<T> but maybe it doesn't know how many elements there are
 * 
 * A good example of an Generatable<T> is a filter operation on an Iterable<T>.
 * If the source is an Iterable<T> and doesn't tell you how many elements it is, there is no way you would know how many
 * elements are in the filtered view.
 */
public interface Generatable<T> extends Iterable<T> {
    boolean isEmpty();
    /**
     * May be -1 when the count is unknown. An isEmpty of false does not then promise any element.
     */
    int size();
    Generator<T> generator();
}
