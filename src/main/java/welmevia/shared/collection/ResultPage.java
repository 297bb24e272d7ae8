/*
 * Holds one page of query results together with the total match count, the index the page starts
 * at and the page size.
 */
package welmevia.shared.collection;

import java.util.Iterator;
import java.util.List;

public class ResultPage<T> implements Iterable<T>
{
	private final int numberFound;
	private final int startingIndex;
	private final int pageSize;
	private final List<T> elements;

	public ResultPage( List<T> elements )
	{
		this( null, null, null, elements );
	}

	public ResultPage( Integer numberFound, Integer startingIndex, Integer pageSize, List<T> elements )
	{
		// Missing metadata defaults to one complete page: the total is the element count, start is
		// 0, and pageSize is -1, which hasPageSize reports as no size.
		if ( numberFound == null ) numberFound = elements.size();
		if ( startingIndex == null ) startingIndex = 0;
		if ( pageSize == null ) pageSize = -1;

		this.numberFound = numberFound;
		this.startingIndex = startingIndex;
		this.pageSize = pageSize;
		this.elements = elements;
	}

	/**
	 * Keeps this page's count, offset and size but swaps in a list of another element type.
	 */
	public <E> ResultPage<E> convert( List<E> elements )
	{
		return new ResultPage<E>( getNumberFound(), getStartingIndex(), getPageSize(), elements );
	}

	public int getNumberFound()
	{
		return numberFound;
	}

	public int getStartingIndex()
	{
		return startingIndex;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public boolean hasPageSize()
	{
		return pageSize > - 1;
	}

	public Iterator<T> iterator()
	{
		return elements.iterator();
	}

	public List<T> getElements()
	{
		return elements;
	}

	public int size()
	{
		return elements.size();
	}

	public boolean isEmpty()
	{
		return elements.isEmpty();
	}
}
