/*
 * Collects resources and releases them together: Closable items, including file-deletion actions
 * and factories, go in one list, and java.io.Closeable items go in another. closeTracked empties
 * the Closeable list, and close empties both lists, newest first, trying every item even after a
 * failure and rethrowing only the last exception. The usage label names the set and is handed to
 * each factory it opens.
 */
package welmevia.shared.util;

import welmevia.shared.di.DiTransientException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/** Hold Resources which need to be closed, Implements Closable so can be closed collectively,
 * autoClosable supported as well
 * */
public class ClosableSet implements Closable {
    private static final Logger log = Logger.getLogger(ClosableSet.class);

    private LinkedList<Closable> closables = new LinkedList<>();
    private LinkedList<Closeable> closeables = new LinkedList<>();
    /**
     * Set by close and read by finalize, which closes a set that was never closed.
     */
    private boolean closed = false;

    final private String usage;

    public ClosableSet(final Class usage) {
        this(usage.getSimpleName());
    }

    public ClosableSet(final Class usage, final String subname) {
        this(usage.getSimpleName() + "." + subname);
    }

    protected ClosableSet(final String usage) {
        this.usage = usage;
    }

    public <T extends Closable> T add(T closable) {
        return manage(closable);
    }

    /** Delete a file when this set is closed.
     */
    public String addFileToDelete(String file) {
        addFileToDelete(new File(file));
        return file;
    }

    public File addFileToDelete(File file) {
        // The deletion only runs when the set is closed, in reverse order with the other
        // registered items.
        manage(new Closable() {
            @Override
            public void close() {
                FileUtil.deleteAll(file);
            }
        });
        return file;
    }

    public <T extends Closable> T manage(T closable) {
        closables.add(closable);
        return closable;
    }

    public <T extends Closeable> T manage(T closeable) {
        closeables.add(closeable);
        return closeable;
    }

    public <T extends Closable> T[] manage(T[] closableArray) {
        for (Closable closable : closableArray) {
            add(closable);
        }
        return closableArray;
    }

    /**
     * The factory is registered before getInstance is called, so it is still released on close if
     * getInstance throws.
     */
    public <T> T getInstance(FactorySource<T> factorySource) throws DiTransientException {
        Factory<T> factory = manage(factorySource.open(usage));
        return factory.getInstance();
    }

    /** Close and forget all TRACKED Closeable objects, in reverse order.
     * Unlike close, this can throw IOException; the last one raised is rethrown after all are closed.
     * */
    public void closeTracked() throws IOException {
        IOException last = null;
        while (!closeables.isEmpty()) {
            Closeable closeable = closeables.removeLast();
            try {
                closeable.close();
            } catch (IOException ex) {
                last = ex;
            }
        }
        if (last != null) {
            throw last;
        }
    }

    @Override
    public void close() {
        // Closeables are closed first, and their IOException is only logged because close cannot
        // throw a checked exception.
        if (!closeables.isEmpty()) {
            log.warn("Closing Tracked in close, should be close before \"catch\"");
            try {
                closeTracked();
            } catch (IOException ex) {
                log.error("ERROR closing", ex);
            }
        }

        closed = true;
        RuntimeException lastEx = null;
        // Items come off the end, so a factory registered after a file deletion is closed before
        // that file is deleted.
        while (!closables.isEmpty()) {
            Closable closable = closables.removeLast();
            try {
                closable.close();
            } catch (RuntimeException ex) {
                lastEx = ex;
            }
        }
        if(lastEx != null){
            throw lastEx;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (!closed) {
            log.warn("Closing in Finalizer");
            close();
            closed = true;
        }
        super.finalize();
    }
}
