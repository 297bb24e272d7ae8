package welmevia.shared.queue;

public interface RawQueueStore {

	/**
	 * Return the short name of this store.
	 *
	 * @return the alias the store is registered under.
	 */
	String getAlias();

	/**
	 * Gets the name that follows the alias in a locator path.
	 */
	RawQueue getQueue(String queueName);
}
