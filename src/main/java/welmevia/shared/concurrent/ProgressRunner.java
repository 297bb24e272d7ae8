/*
 * Runs doWork with itself as the progress, storing any Exception through setLastException and
 * always calling complete afterwards, even when an Error propagates.
 */
package welmevia.shared.concurrent;

public abstract class ProgressRunner extends Progress implements Runnable, ProgressWorker {

    public ProgressRunner(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return String.format("ProgressRunner(%s:%s%%)", getName(), getPercentageDone());
    }

    public final void run() {
        try {
            doWork(this);
        } catch (Exception ex) {
            setLastException(ex);
        } finally {
            complete();
        }
    }

    public abstract void doWork(Progress progress) throws Exception;

}
