/*
 * Wraps a String-keyed Map as a tree that is read and written through dotted paths such as
 * "a.b[2].c". Each call splits off the first segment, resolves it in this level's map, and
 * recurses on the rest through a child PathMap over the nested map. path creates missing maps and
 * lists on the way down, and get and put use it for every segment but the last. Children share the
 * root's factory, and the wrapped map is held rather than copied, so getData exposes the live
 * tree.
 */
package welmevia.shared.collection;

import welmevia.shared.util.NumberUtil;
import welmevia.shared.util.StringUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public final class PathMap
{
	private final Map map;
	/**
	 * Supplies newMap and newCollection for every container built below; a root points at itself
	 * and children made by path inherit it.
	 */
	private final PathMap factory;

	public PathMap()
	{
		this(new TreeMap());
	}
	public PathMap( Map<String, ?> map )
	{
		this.map = map;
		this.factory = this;
	}

	private PathMap( Map<String, ?> map, PathMap factory )
	{
		this.map = map;
		this.factory = factory;
	}

	protected Collection newCollection()
	{
		return new LinkedList();
	}
	protected Map newMap()
	{
		return new TreeMap();
	}

	public String toString()
	{
		return map.toString();
	}

	public Map<String, Object> getData()
	{
		return map;           
	}

	@NotNull
	public Map<String, Object> toMap()
	{
		return getData();
	}

	/**
	 * Resolves a dotted path, creating missing maps on the way. A segment "name[i]" addresses
	 * a list element ("name[]" appends), "name+" appends a new map to the list.
	 */
	public PathMap path( String path )
	{
		final String []parts = StringUtil.breakOn( path, ".", 1, true );
		String head = parts[0];
		final String tail = parts[1];
		final boolean isLast = StringUtil.isEmpty( tail );
		final Map innerMap;
		// Indexed segment: make sure name holds a collection, replacing any other value, then
		// append a fresh map when the bracket text yields no integer, or use the element at index
		// i.
		if( head.endsWith( "]" ))
		{
			final String name = StringUtil.head( head, "[" );
			final Integer index = StringUtil.toInteger( head.substring( name.length() + 1, head.length() - 1 ) );
			head = name;
			final Object value = map.get( head );
			final Collection list;
			if( value != null && value instanceof Collection )
			{
				list = (Collection)value;
			}
			else
			{
				list = factory.newCollection();
				map.put( head, list );
			}
			if( index == null )
			{
				innerMap = factory.newMap();
				list.add( innerMap );
			}
			else
			{
				// An element at the index that is not a Map is overwritten with a new map, so the
				// returned view always wraps a map.
				final Object elem = CollectionUtil.getSafe( list, index );
				if( elem instanceof Map)
				{
					innerMap = (Map)elem;
				}
				else
				{
					innerMap = factory.newMap();
					CollectionUtil.put( list, index, innerMap );
				}
			}
		}
		else if( head.endsWith( "+" ))
		{
			// A trailing "+" appends a new map each time, so resolving "a+.b" twice leaves two
			// maps in the list under a.
			head = head.substring( 0, head.length() - 1 );
			final Object value = map.get( head );
			if( value != null && value instanceof Collection)
			{
				final Collection list = (Collection)value;
				innerMap = factory.newMap();
				list.add( innerMap );
			}
			else
			{
				innerMap = factory.newMap();
				final Collection list = factory.newCollection();
				list.add( innerMap );
				map.put( head, list );
			}
		}
		else
		{
			final Object value = map.get( head );
			// A plain segment reuses a nested map; any other value under that key is replaced by a
			// new map.
			if( value instanceof Map )
			{
				innerMap = (Map)value;
			}
			else
			{
				innerMap = factory.newMap();
				map.put( head, innerMap );
			}
		}

		final PathMap innerPMap = new PathMap( innerMap, factory );
		if( isLast )
		{
			return innerPMap;
		}
		return innerPMap.path( tail );
	}

	public Object get( String path )
	{
		final String []parts = StringUtil.breakOn( path, ".", 1, true );
		String head = parts[0];
		final String tail = parts[1];
		final boolean isLast = StringUtil.isEmpty( tail );
		if( ! isLast )
		{
			// Going through path means that reading a nested path also creates any missing maps
			// and lists along it.
			return path( head ).get( tail );
		}

		if( head.endsWith( "]" ))
		{
			final String name = StringUtil.head( head, "[" );
			final Integer index = StringUtil.toInteger( head.substring( name.length() + 1, head.length() - 1 ) );
			head = name;
			final Object value = map.get( head );
			if( value == null ) return null;
			// "name[]" returns the whole value under name; a valid index on a non-collection
			// throws.
			if( index == null ) return value;

			if( value instanceof Collection)
			{
				return CollectionUtil.getSafe( (Collection)value, index );
			}
            throw new IllegalArgumentException( "Not a collection at path: " + path );
		}
		else if( head.endsWith( "+" ))
		{
			head = head.substring( 0, head.length() - 1 );
			return map.get( head );
		}
		else
		{
			return map.get( head );
		}
	}
    
    public void putAll( Map<String, ?> other ) {
        map.putAll(other);
    }

	public Collection putList( String path )
	{
		// An absent value gets a list from this instance's newCollection; any other non-collection
		// value is rejected.
		final Object value = get(path);
		if( value == null )
		{
			final Collection list = newCollection();
			put( path, list );
			return list;
		}
		if( value instanceof Collection )
		{
			return (Collection)value;
		}
		throw new IllegalArgumentException( "object at path is not list:" + path );
	}

	public Object put( String path, Object item )
	{
		final String []parts = StringUtil.breakOn( path, ".", 1, true );
		String head = parts[0];
		final String tail = parts[1];
		final boolean isLast = StringUtil.isEmpty( tail );
		final Object last;
		if( ! isLast )
		{
			last = path( head ).put( tail, item );
		}
		else if( head.endsWith( "[]" ))
		{
			// "name[]" appends item and creates the list if needed; both append forms return null
			// rather than a replaced value.
			head = head.substring( 0, head.length() - 2 );
			final Object value = map.get( head );
			final Collection list;
			if( value != null && value instanceof Collection )
			{
				list = (Collection)value;
			}
			else
			{
				list = factory.newCollection();
				map.put( head, list );
			}
			list.add( item );
			last = null;
		}
		else if( head.endsWith( "+" ))
		{
			// "name+" accumulates: it stores item when nothing is there, combines two Numbers with
			// NumberUtil.add, appends to a collection, and otherwise concatenates text, so "ab"
			// then "c" gives "abc".
			head = head.substring( 0, head.length() - 1 );
			final Object value = map.get( head );
			if( value == null )
			{
				map.put( head, item );
			}
			else if( value instanceof Number && item instanceof Number )
			{
				map.put( head, NumberUtil.add( (Number)value, (Number)item ));
			}
			else if( value instanceof Collection )
			{
				((Collection)value).add( item );
			}
			else
			{
				map.put( head, value.toString() + item );
			}
			last = null;
		}
		else
		{
			if( item instanceof PathMap )
			{
				// Storing the backing map keeps a Map at this key, which is what later path calls
				// check for.
				item = ((PathMap)item).map;
			}
			final int open = head.indexOf( '[' );
			// Bracket text that yields no integer leaves index null, and the whole segment,
			// brackets included, becomes a plain key.
			final Integer index = ( open >= 0 && head.endsWith( "]" )) ? StringUtil.toInteger( head.substring( open + 1, head.length() - 1 ) ) : null;
			if( index != null )
			{
				final String name = head.substring( 0, open );
				final Object value = map.get( name );
				final Collection list;
				if( value instanceof Collection )
				{
					list = (Collection)value;
				}
				else
				{
					list = factory.newCollection();
					map.put( name, list );
				}
				// Returns the element that was at the index, mirroring Map.put returning the value
				// it replaced.
				last = CollectionUtil.getSafe( list, index );
				CollectionUtil.put( list, index, item );
			}
			else
			{
				last = map.put( head, item );
			}
		}
		return last;
	}

	public void set( String path, Object item )
	{
		put( path, item );
	}
}
