/*
 * Supplies integer ranges for for-each loops. An IntegerSeries stores start, step and an inclusive
 * finish, and each call to iterator starts a fresh IntegerSeriesIterator that yields values until
 * it passes finish in the step's direction.
 */
package welmevia.shared.collection;

import java.util.Iterator;

public class Ranges
{
	public static Iterable<Integer> eachIndex( int size )
	{
		// indices 0 .. size-1; nothing for an empty size
		return new IntegerSeries( 0, 1, size - 1 );
	}

	public static Iterable<Integer> series( int start, int finish)
	{
		return new Ranges.IntegerSeries( start, finish );
	}

	public static class IntegerSeries implements Iterable<Integer>
	{
		private final int start;
		private final int step;
		private final int finish;

		public IntegerSeries( int start, int finish )
		{
			// The direction follows the ends: series(3,1) yields 3,2,1, and equal ends yield the
			// single value.
			this(start, (start < finish) ? 1 : -1 , finish);
		}
		public IntegerSeries( int start, int step, int finish )
		{
			this.start = start;
			this.step = step;
			this.finish = finish;
		}

		public Iterator<Integer> iterator()
		{
			return new Ranges.IntegerSeriesIterator( start, step, finish );
		}
	}

	public static class IntegerSeriesIterator implements Iterator<Integer>
	{
		private int value;
		private final int max;
		private final int step;

		public IntegerSeriesIterator( int min, int step, int max )
		{
			this.value = min;
			this.step = step;
			this.max = max;
		}

		public boolean hasNext()
		{
			// The bound is inclusive, and the comparison flips for negative steps.
			if ( step > 0 )
			{
				return value <= max ;
			}
			return value >= max;
		}

		public Integer next()
		{
			int v = value;
			value += step;
			return v;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
