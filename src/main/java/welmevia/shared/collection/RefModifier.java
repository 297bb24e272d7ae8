package welmevia.shared.collection;

import java.io.Serializable;

/**
 * A modifier either returns a value or throws IllegalArgumentException when the value fails.
 */
public interface RefModifier<T> extends Serializable
{
	/**
	 * A value is normally processed when it is passed in.  This processing need not be 
	 * throwing, but might be (when failing)
	 */
	public T processValue( T value ) throws IllegalArgumentException;
}
