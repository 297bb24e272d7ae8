/*
 * Lets a queue be serialized as its full name and read back by resolving that string through the
 * locator as a "store:queue" path.
 */
package welmevia.shared.queue;

import welmevia.shared.transform.AbstractTransform;
import welmevia.shared.transform.TransformException;

public class RawQueueTransform extends AbstractTransform<RawQueue,String> {

	private final RawQueueLocator locator;

	public RawQueueTransform(RawQueueLocator locator) {
		super(RawQueue.class, String.class);
		this.locator = locator;
	}

	@Override
	public String fromSource(RawQueue value) throws TransformException {
		// A null queue serializes to null rather than failing.
		return value == null ? null : value.getQueueFullName();
	}

	@Override
	public RawQueue toSource(String serialized) throws TransformException {
		return locator.getQueue(serialized);
	}
}
