package welmevia.shared.collection;

import welmevia.shared.transform.TransformException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface SMap
{
	public void put( String name, Object value ) throws TransformException;
	
	/**
	 * Unlike getRaw, the value is converted to the requested type.
	 */
	public <T> T get( String name, Class<T> type ) throws TransformException;
	
	/**
	 * Returns the stored value as is.
	 * WARNING - there is no "transform" against this.
	 */
	public Object getRaw( String name );
	
	/**
	 * Never returns null for a missing name.
	 */
	@NotNull
	public <T> T require( String name, Class<T> type ) throws TransformException;
	
	/**
	 * Reports whether a name is present.
	 */
	public boolean hasKey( String name );
	
	@NotNull 
	public Collection<String> getKeys();
	
	public boolean isEmpty();

	public int size();
}
