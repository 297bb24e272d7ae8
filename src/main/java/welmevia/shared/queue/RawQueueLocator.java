/*
 * Maps store aliases to stores, ignoring case, and resolves "store:queue" paths by finding the
 * store named before the colon and asking it for the queue named after it.
 */
package welmevia.shared.queue;

import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class RawQueueLocator {

	/**
	 * Keys are lowercased aliases, so registering a second store with the same alias in any case
	 * replaces the first.
	 */
	private Map<String, RawQueueStore> nameToStore = new HashMap<String, RawQueueStore>(3);

	public void registerStore(RawQueueStore store) {
		nameToStore.put(store.getAlias().toLowerCase(), store);
	}

	public RawQueueStore getStore(String name) {
		return nameToStore.get(name.toLowerCase());
	}

	public RawQueue getQueue(String path) {
		// For "store1:jobs" the store name is "store1" and the queue name "jobs"; a path with no
		// store name fails with IllegalArgumentException, an unregistered one with FatalException.
		String storeName = StringUtil.head(path, ":", 1, false);
		if (StringUtil.isEmpty(storeName)) {
			throw new IllegalArgumentException(String.format("Path \"%s\" is not valid must have a \":\"", path));
		}
		RawQueueStore store = this.getStore(storeName);
		if (store == null) {
			throw new FatalException("Unknown queue: \"" + storeName + "\"");
		}
		String queueName = StringUtil.tail(path, ":", 1, false);
		return store.getQueue(queueName);
	}
}
