/*
 * Presents several SMaps as one, with earlier maps taking priority. Writes always go to the first
 * map, reads return the first non-null value found in order, and key queries combine all maps.
 */
package welmevia.shared.collection;

import welmevia.shared.transform.TransformException;
import welmevia.shared.util.AssertUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SMapChain implements SMap
{
	
	private final List<SMap> mapList;
	public SMapChain( SMap...maps )
	{
		// Arrays.asList gives a fixed-size view of the varargs array; an empty chain is rejected
		// because put needs a first map.
		mapList = Arrays.asList( maps );
		AssertUtil.assertFalse( mapList.isEmpty(),"Requires at least on SMap" );
	}
	
	public String toString()
	{
		return mapList.toString();
	}

	public void put( String name, Object value ) throws TransformException
	{
		mapList.get( 0 ).put( name, value );
	}

	public Object getRaw( String name )
	{
		for ( SMap map : mapList )
		{
			Object element = map.getRaw( name );
			if (element != null) return element;
		}
		return null;
	}
	
	public <T> T get( String name, Class<T> type ) throws TransformException
	{
		for ( SMap map : mapList )
		{
			// A null from an earlier map falls through, so a key stored there with a null value
			// does not hide a later map's value.
			T element = map.get( name, type );
			if (element != null) return element;
		}
		return null;
	}

	public <T> T require( String name, Class<T> type ) throws TransformException
	{
		T element = get( name, type );
		if ( element == null ) throw new IllegalArgumentException( String.format( "%s required but not found", name ) );
		return element;
	}

	public boolean hasKey( String name )
	{
		for ( SMap map : mapList )
		{
			boolean found = map.hasKey( name );
			if (found) return found;
		}
		return false;
	}

	public Collection<String> getKeys()
	{
		Set<String> keySet = new HashSet();
		for ( SMap map : mapList )
		{
			keySet.addAll( map.getKeys() );
		}
		return keySet;
	}

	public boolean isEmpty()
	{
		for ( SMap map : mapList )
		{
			boolean notEmpty = ! map.isEmpty();
			if (notEmpty) return !notEmpty;
		}
		return true;
	}

	public int size()
	{
		// Counts distinct keys, so a key present in two maps counts once.
		return getKeys().size();
	}
}
