package welmevia.shared.aws;

import welmevia.shared.queue.RawQueueItem;

import java.util.Comparator;

/**
 * An item taken from an SQueue: the raw item it came from and its value transformed to T.
 */
public class SQueueItem<T> {
	public static final Comparator<SQueueItem<?>> SORT_ON_ID = Comparator.comparing(SQueueItem::getId);

	private final RawQueueItem rawItem;
	private final T value;

	public SQueueItem(RawQueueItem rawItem, T value) {
		this.rawItem = rawItem;
		this.value = value;
	}

	public String getId() {
		return rawItem.getId();
	}

	public T get() {
		return value;
	}

	public T getValue() {
		return value;
	}

	public String toString() {
		return String.format("%s:%s", rawItem.getId(), rawItem.getData());
	}
}
