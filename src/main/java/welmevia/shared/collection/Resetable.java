package welmevia.shared.collection;

/**
 * Indicates the resource can be reset.
 */
public interface Resetable
{
	/**
	 * What a reset restores is up to each implementation.
	 */
	public void reset();
}
