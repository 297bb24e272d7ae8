/*
 * Starts its own minimum-priority thread running this runner during construction, then exposes
 * that thread's id, liveness, interrupt and join.
 */
package welmevia.shared.concurrent;

public abstract class ProgressThread extends ProgressRunner {

    private Thread thread;

    public ProgressThread(String name) {
        super(name);
        this.thread = new DfThread(this, name);
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.start();
    }

    /**
     * The result is set only after the thread has already started, so doWork may begin before
     * setResult runs.
     */
    public ProgressThread(String name, Object value) {
        this(name);
        setResult(value);
    }

    public String getId() {
        return String.valueOf(thread.getId());
    }

    public boolean isAlive()  {
        return thread.isAlive();
    }

    public void interrupt() {
        thread.interrupt();
    }

    public void join() throws InterruptedException {
        thread.join();
    }

    public void join(long millis, int nanos) throws InterruptedException {
        thread.join(millis, nanos);
    }

    public void join(long millis) throws InterruptedException {
        thread.join(millis);
    }

}
