package welmevia.shared.io.filestore;

/**
 * Lets callers push out data a store holds back.
 */
public interface Flushable {
	/**
	 * @param force Force flush to long storage media even if there are plans
	 * to do it later.
	 */
	public void flush(boolean force);
}
