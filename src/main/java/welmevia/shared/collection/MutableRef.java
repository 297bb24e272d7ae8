/*
 * Ref whose value can be replaced. setValue returns a MutableRef, so calls can be chained.
 */
package welmevia.shared.collection;

public interface MutableRef<T> extends Ref<T> {
  MutableRef<T> setValue(T value);
}
