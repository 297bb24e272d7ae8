/*
 * Runs a Block, keeping any Exception it throws instead of propagating it, then marks itself done
 * and calls the onDone hook for subclasses.
 */
package welmevia.shared.concurrent;

import welmevia.shared.predicate.Block;

public class RunnableBlock implements Runnable {

    private final Block block;
    private volatile Exception ex = null;
    private volatile boolean done = false;

    public RunnableBlock(Block block) {
        this.block = block;
    }

    public final void run() {
        try {
            block.call();
        } catch (Exception ex) {
            this.ex = ex;
        } finally {
            // Also set when an Error escapes, so isDone can be true with no exception recorded.
            done = true;
            onDone();
        }
    }

    public void onDone() {

    }

    public final boolean isDone() {
        return done;
    }

    public final boolean hasException() {
        return ex != null;
    }

    public final Exception getException() {
        return ex;
    }

}
