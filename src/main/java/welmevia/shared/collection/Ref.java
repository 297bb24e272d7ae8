package welmevia.shared.collection;

/**
 * Call get() each time a value is needed instead of keeping the result.
 */
public interface Ref< T>
{
	/**
	 * Whenever called should return a "current" value 
	 */
	public T get();
}
