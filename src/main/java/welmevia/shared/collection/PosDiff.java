/*
 * Computes how a list changed between two snapshots by matching items on the id from an IdOp
 * rather than on equality. compareById indexes the initial positions by id, then walks the current
 * list and removes each id it finds. Current items with no match are added, matched items at a new
 * index are moved, and ids left over are removed. A Builder collects the three kinds of Entry, and
 * toDiff freezes them into a PosDiff.
 */
package welmevia.shared.collection;

import welmevia.shared.predicate.IdOp;
import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PosDiff<T>
{
	/**
	 * Example: initial [A,B,C] and current [B,C,D] give B moved 1->0, C moved 2->1, D added at 2
	 * and A removed at 0, so a shift caused by a removal counts as a move. With duplicate ids the
	 * last initial position wins, and a repeated current id after the first match is reported as
	 * added.
	 */
	public static <T>PosDiff<T> compareById( List<? extends T> initialList, List<? extends T> currentList, IdOp<? super T> idOp )
	{
		final Map<Object,Integer> initialMap = new HashMap<>( initialList.size() );
		int pos = -1;
		for( T item : initialList )
		{
			Object id = idOp.getId( item ) ;
			pos ++;
			initialMap.put( id, pos );
		}

		final Builder<T> builder = new Builder<>();
		pos = -1;
		for( T item : currentList )
		{
			Object id = idOp.getId( item ) ;
			pos ++;
			Integer oldPos = initialMap.remove( id );
			if( oldPos == null )
			{
				builder.addAdded( item, pos );
			}
			else if( ! oldPos.equals( pos ))
			{
				builder.addMoved( item, oldPos, pos );
			}
		}

		// Removed entries come out in HashMap order, not by position.
		for( Map.Entry<Object,Integer> initial : initialMap.entrySet()  )
		{
			T item = initialList.get( initial.getValue() );
			builder.addRemoved( item, initial.getValue() );
		}
		return builder.toDiff();
	}

	public static class Builder<T>
	{
		private final List<Entry<T>> removed;
		private final List<MovedEntry<T>> moved;
		private final List<Entry<T>> added;

		public Builder()
		{
			this.removed = new LinkedList<>();
			this.moved = new LinkedList<>();
			this.added = new LinkedList<>();
		}

		public void addAdded( T item, int pos)
		{
			Entry<T> entry = new Entry( item, pos );
			added.add( entry );
		}
		public void addRemoved( T item, int pos)
		{
			Entry<T> entry = new Entry( item, pos );
			removed.add( entry );
		}
		public void addMoved( T item, int initialPos, int currentPos)
		{
			MovedEntry<T> entry = new MovedEntry( item, initialPos, currentPos );
			moved.add( entry );
		}
		public PosDiff<T> toDiff()
		{
			return new PosDiff<T>( removed, moved, added  );
		}
	}
    
	private final Collection<Entry<T>> removed;
	private final Collection<MovedEntry<T>> moved;
	private final Collection<Entry<T>> added;

	PosDiff( Collection<Entry<T>> removed, Collection<MovedEntry<T>> moved, Collection<Entry<T>> added )
	{
		// Copying means later Builder calls cannot change a diff that was already built; the
		// copies are then wrapped read-only.
		this.removed = Collections.unmodifiableCollection(new ArrayList<>(removed));
		this.moved = Collections.unmodifiableCollection(new ArrayList<>(moved));
		this.added = Collections.unmodifiableCollection(new ArrayList<>(added));
	}

	public Collection<Entry<T>> getRemoved()
	{
		return removed;
	}

	public Collection<MovedEntry<T>> getMoved()
	{
		return moved;
	}

	public Collection<Entry<T>> getAdded()
	{
		return added;
	}

	public boolean isDifference()
	{
		return ! removed.isEmpty() || !added.isEmpty() || !moved.isEmpty();
	}

	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("removed{").append(StringUtil.join( removed, "," ) ).append("}");
		builder.append("moved{").append(StringUtil.join( moved, "," ) ).append("}");
		builder.append("added{").append(StringUtil.join( added, "," ) ).append("}");
		return builder.toString();
	}

	public static class Entry<T>
	{
		private final T item;
		private final int pos;

		public Entry( T item, int pos )
		{
			this.item = item;
			this.pos = pos;
		}

		public T getItem()
		{
			return item;
		}
		public int getPos()
		{
			return pos;
		}
		public String toString()
		{
			return item + "[" + pos + "]";
		}
	}

	public static class MovedEntry<T> extends Entry<T>
	{
		private final int originalPos;

		/**
		 * The inherited pos holds the current position, and originalPos holds the position in the
		 * initial list.
		 */
		public MovedEntry(T item, int originalPos, int currentPos)
		{
			super(item, currentPos);
			this.originalPos = originalPos;
		}

		public int getOriginalPos()
		{
			return originalPos;
		}
		public int getCurrentPos()
		{
			return getPos();
		}
		public String toString()
		{
			return getItem() + "[" + getOriginalPos() + "]->[" + getCurrentPos() + "]";
		}
	}
}
