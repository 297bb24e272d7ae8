/*
 * Static factories for SMap implementations, plus map, which builds a tree-backed SMap from
 * alternating keys and values.
 */
package welmevia.shared.collection;

import welmevia.shared.transform.TransformException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SMaps
{
	public static SMap wrap( Map<String,?> map )
	{
		return new MapSMap( map );
	}
	public static SMap chain( SMap...maps )
	{
		return new SMapChain( maps );
	}
	public static SMap empty()
	{
		return new TreeSMap();
	}
	public static TreeSMap tree()
	{
		return new TreeSMap();
	}
	public static HashSMap hashOrdered(int size)
	{
		return new HashSMap( size, true );
	}
	public static HashSMap hash(int size)
	{
		return new HashSMap( size );
	}
	
	public static SMap map( Object...values ) throws TransformException
	{
		// With no arguments the result is an empty tree. A single Number becomes a capacity for
		// hash, and a single List supplies the pairs. For example, map("a",1,"b",2) stores a=1 and
		// b=2, with keys converted through toString.
		if( values == null || values.length == 0 ) return tree();
		final List list;
		if (values.length == 1) 
		{
			if ( values[0] instanceof List )
			{
				list = (List)values[0] ;
			} 
			else if ( values[0] instanceof Number )
			{
				return hash(((Number)values[0]).intValue());
			}
			else 
			{
				throw new IllegalArgumentException("If single values must be number, or collection");
			}
		}
		else 
		{
			list = Arrays.asList( values );
		}
		// An odd count is rejected before any put, since the loop reads two items per step.
		if ( list.size() % 2 != 0 ) throw new IllegalArgumentException( "must be pairs" );
		
		SMap map = tree();
		for( Iterator it = list.iterator() ; it.hasNext() ; )
		{
			final String key = it.next().toString();
			final Object value = it.next();
			map.put( key, value );
		}
		return map;
	}

}
