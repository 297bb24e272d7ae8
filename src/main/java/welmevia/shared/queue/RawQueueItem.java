package welmevia.shared.queue;

/**
 * One item taken from a RawQueue: the id (what extendLock and delete take) and the raw data.
 */
public class RawQueueItem {
	final String id;
	final String data;

	public RawQueueItem(String id, String data) {
		this.id = id;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public String getData() {
		return data;
	}

	public String toString() {
		return String.format("%s:%s", id, data);
	}
}
