package welmevia.shared.di;

/**
 * Instances are committed or rolled back, then released, by DiManagedSet.
 */
public interface DiManaged {

    /**
     * Called when the session should be considered a success.
     */
    public void commit() throws DiTransientException;

    /**
     * Called when the session should be considered a failure.
     */
    public void rollback() throws DiTransientException;

    /**
     * Called when the session is complete to release system resources.
     */
    public void release() throws DiTransientException;
}
