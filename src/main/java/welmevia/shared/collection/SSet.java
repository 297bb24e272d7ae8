/*
 * Contract for a set of strings, covering insertion, membership and counting.
 */
package welmevia.shared.collection;

public interface SSet 
{
	public void add( String element );
	public boolean contains( String element );
	public boolean isEmpty();
	public int size();
}
