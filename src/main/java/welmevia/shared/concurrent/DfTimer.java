/*
 * ScheduledExecutor subclass that only adds a constructor naming the executor after a class's
 * simple name.
 */
package welmevia.shared.concurrent;

public class DfTimer extends ScheduledExecutor {
    public DfTimer(Class holder) {
        this(holder.getSimpleName());
    }

    public DfTimer(String name) {
        super(name);
    }

    public DfTimer(String name, int threadCount) {
        super(name, threadCount);
    }
}
