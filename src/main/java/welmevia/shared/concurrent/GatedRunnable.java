package welmevia.shared.concurrent;

import org.apache.log4j.Logger;

public abstract class GatedRunnable implements Runnable {
    private final static Logger log = Logger.getLogger(GatedRunnable.class);
    private final Gate gate;
    private final ThreadLocal<String> keyLocal = new ThreadLocal<>();

    protected GatedRunnable(Gate gate) {
        this.gate = gate;
    }

    public abstract String getKey();

    /**
     * Returns the key of the run in progress on the current thread, or null outside of run().
     */
    public final String getKeyLocal() {
        return keyLocal.get();
    }

    /**
     * The key is taken once per run and readable through getKeyLocal() for its whole length;
     * exceptions from execute() are logged, never rethrown.
     */
    @Override
    public final void run() {
        final String key = getKey();
        keyLocal.set(key);  // note: only remove by this thread
        try {
            if (gate.open(key)) {
                try {
                    execute();
                } catch (Exception e) {
                    log.error(e);
                } finally {
                    gate.close();
                }
            }
        } finally {
            keyLocal.remove();
        }
    }

    public abstract void execute() throws Exception;
}
