/*
 * Lets several threads share a Buffer by routing every call through one ReentrantReadWriteLock.
 * Queries such as size, contains, getFirst and toArray take the shared read lock. Calls that
 * change contents or order, including sort and remove, take the exclusive write lock. Each method
 * locks, delegates and unlocks in finally, so an exception from the buffer still releases the
 * lock. Any access to the wrapped buffer that bypasses this wrapper is not covered.
 */
package welmevia.shared.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockBuffer<E> implements Buffer<E>
{
	private final ReentrantReadWriteLock locker = new ReentrantReadWriteLock();
	private final Lock readLock = locker.readLock();
	private final Lock writeLock = locker.writeLock();
	private final Buffer<E> buffer;

	public ReadWriteLockBuffer( Buffer<E> buffer )
	{
		this.buffer = buffer;
	}

	/**
	 * Sorting reorders the contents, so it needs the write lock like any other mutation.
	 */
	public void sort()
	{
		locker.writeLock().lock();
		try
		{
			buffer.sort();
		}
		finally
		{
			locker.writeLock().unlock();
		}
	}

	/**
	 * remove() takes an element out of the buffer, so it counts as a write even though it returns
	 * a value.
	 */
	public E remove()
	{
		locker.writeLock().lock();
		try
		{
			return buffer.remove();
		}
		finally
		{
			locker.writeLock().unlock();
		}
	}

	public int bufferSize()
	{
		locker.readLock().lock();
		try
		{
			return buffer.bufferSize();
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public E getFirst()
	{
		locker.readLock().lock();
		try
		{
			return buffer.getFirst();
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public int size()
	{
		locker.readLock().lock();
		try
		{
			return buffer.size();
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public boolean isEmpty()
	{
		locker.readLock().lock();
		try
		{
			return buffer.isEmpty();
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public boolean contains( Object o )
	{
		locker.readLock().lock();
		try
		{
			return buffer.contains( o );
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public Iterator<E> iterator()
	{
		locker.readLock().lock();
		try
		{
			// The lock covers taking a copy of the contents. Traversal runs over that copy.
			final Iterator<E> snapshot = new ArrayList<E>( buffer ).iterator();
			return new Iterator<E>()
			{
				private E last;
				private boolean canRemove;

				public boolean hasNext()
				{
					return snapshot.hasNext();
				}

				public E next()
				{
					last = snapshot.next();
					canRemove = true;
					return last;
				}

				public void remove()
				{
					// Allows one remove per next, as the Iterator contract requires; a second call
					// throws IllegalStateException.
					if ( !canRemove )
					{
						throw new IllegalStateException();
					}
					canRemove = false;
					// The cast selects remove(Object), which deletes this element from the live
					// buffer under the write lock; without it the call would bind to the
					// no-argument remove(). The snapshot is unaffected, so iteration continues
					// over the copy.
					ReadWriteLockBuffer.this.remove( (Object) last );
				}
			};
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public Object[] toArray()
	{
		locker.readLock().lock();
		try
		{
			return buffer.toArray();
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public <T> T[] toArray( T[] ts )
	{
		locker.readLock().lock();
		try
		{
			return buffer.toArray( ts );
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public boolean add( E e )
	{
		locker.writeLock().lock();
		try
		{
			return buffer.add( e );
		}
		finally
		{
			locker.writeLock().unlock();
		}
	}

	public boolean remove( Object o )
	{
		locker.writeLock().lock();
		try
		{
			return buffer.remove( o );
		}
		finally
		{
			locker.writeLock().unlock();
		}
	}

	public boolean containsAll( Collection<?> objects )
	{
		locker.readLock().lock();
		try
		{
			return buffer.containsAll( objects );
		}
		finally
		{
			locker.readLock().unlock();
		}
	}

	public boolean addAll( Collection<? extends E> es )
	{
		locker.writeLock().lock();
		try
		{
			return buffer.addAll( es );
		}
		finally
		{
			locker.writeLock().unlock();
		}
	}

	public boolean removeAll( Collection<?> objects )
	{
		locker.writeLock().lock();
		try
		{
			return buffer.removeAll( objects );
		}
		finally
		{
			locker.writeLock().unlock();
		}
	}

	public boolean retainAll( Collection<?> objects )
	{
		locker.writeLock().lock();
		try
		{
			return buffer.retainAll( objects );
		}
		finally
		{
			locker.writeLock().unlock();
		}
	}

	public void clear()
	{
		locker.writeLock().lock();
		try
		{
			buffer.clear();
		}
		finally
		{
			locker.writeLock().unlock();
		}
	}
}
