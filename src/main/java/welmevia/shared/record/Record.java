package welmevia.shared.record;

import java.util.Collection;

/**
 * A row or object of mixed type data where the data is keyed off strings.
 */
public interface Record {

	/**
	 * Each of these keys can be passed to get.
	 */
	Collection<String> getKeys();

	Object get(String header);

	boolean isEmpty();
}
