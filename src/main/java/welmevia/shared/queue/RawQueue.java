/*
 * Defines the string-level queue operations a store provides: adding raw values, taking items
 * under a lock timeout, extending or deleting taken items by id, and reporting names and size.
 */
package welmevia.shared.queue;

import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.List;

public interface RawQueue {

	void addRaw(String value) throws IOException;

	RawQueueItem takeRaw(TimeDelta lockTimeout) throws IOException;

	List<RawQueueItem> takeRawMany(TimeDelta lockTimeout, int maxItems) throws IOException;

	void extendLock(String id, TimeDelta timeDelta) throws IOException;

	void delete(String id) throws IOException;

	String getQueueFullName();

	String getQueueName();

	int getQueueSize() throws IOException;
}
