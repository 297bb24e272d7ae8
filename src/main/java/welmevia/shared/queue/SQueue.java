/*
 * Wraps a raw string queue with a transform so callers add and take typed items. Adding serializes
 * the item with the transform before enqueuing; taking deserializes each raw item's data and pairs
 * it with the raw item, which keeps the id needed later. Lock extension, deletion and name or size
 * queries pass straight to the raw queue; wrap builds a string queue whose transform is the
 * identity.
 */
package welmevia.shared.queue;

import welmevia.shared.aws.SQueueItem;
import welmevia.shared.collection.Lists;
import welmevia.shared.transform.IdentityTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SQueue<T> {

	public static SQueue<String> wrap(RawQueue queue) {
		return new SQueue<String>(queue, new IdentityTransform<String>(String.class));
	}

	public final RawQueue queue;
	public final Transform<T, String> transform;

	public SQueue(RawQueue queue, Transform<T, String> transform) {
		this.queue = queue;
		this.transform = transform;
	}

	public String toString() {
		return String.format("SQueue(%s)", queue);
	}

	public void add(T item) throws TransformException, IOException {
		String data = transform.fromSource(item);
		queue.addRaw(data);
	}

	@Nullable
	public SQueueItem<T> take(TimeDelta lockTimeout) throws TransformException, IOException {
		RawQueueItem rawItem = queue.takeRaw(lockTimeout);
		// A null from the raw queue means nothing was taken, and is returned as null without
		// calling the transform.
		if (rawItem == null) {
			return null;
		}
		T obj = transform.toSource(rawItem.getData());
		return new SQueueItem<T>(rawItem, obj);
	}

	public List<SQueueItem<T>> takeMany(TimeDelta lockTimeout, int howMany) throws TransformException, IOException {
		List<RawQueueItem> rawList = queue.takeRawMany(lockTimeout, howMany);
		// Results keep the raw batch order, and a transform failure on any one item throws away
		// the whole converted batch.
		List<SQueueItem<T>> list = Lists.array(rawList.size());
		for (RawQueueItem rawItem : rawList) {
			T obj = transform.toSource(rawItem.getData());
			SQueueItem<T> item = new SQueueItem<T>(rawItem, obj);
			list.add(item);
		}
		return list;
	}

	/**
	 * The item overloads are final and forward only the item's id, so subclasses can change
	 * behavior only through the id overloads.
	 */
	public final void extendLock(SQueueItem<T> item, TimeDelta lockTimeout) throws IOException {
		extendLock(item.getId(), lockTimeout);
	}

	public void extendLock(String id, TimeDelta lockTimeout) throws IOException {
		queue.extendLock(id, lockTimeout);
	}

	public final void delete(SQueueItem item) throws IOException {
		delete(item.getId());
	}

	public void delete(String id) throws IOException {
		queue.delete(id);
	}

	public String getQueueFullName() {
		return queue.getQueueFullName();
	}

	public String getQueueName() {
		return queue.getQueueName();
	}

	public int getQueueSize() throws IOException {
		return queue.getQueueSize();
	}
}
