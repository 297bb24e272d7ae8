/*
 * Creates threads named after the factory plus a running count, all placed in one ThreadGroup
 * owned by the factory so they can be handled together, as KeepAliveThreadGroup does when
 * interrupting them.
 */
package welmevia.shared.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    public static NamedThreadFactory background(String name) {
        return new NamedThreadFactory(name, true);
    }

    public static NamedThreadFactory foreground(String name) {
        return new NamedThreadFactory(name, false);
    }

    private final String name;
    private final ThreadGroup group;
    private final AtomicInteger id = new AtomicInteger(0);
    private final boolean daemon;

    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.group = new ThreadGroup(name);
        // A daemon thread group is destroyed once its last thread ends. This is separate from the
        // per-thread daemon flag set in newThread.
        group.setDaemon(daemon);
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Counting starts at 1, so the first thread of factory x is named x-1.
        String threadName = name + "-" + id.incrementAndGet();
        Thread thread = new DfThread(group, r, threadName);
        thread.setDaemon(daemon);
        return thread;
    }

    public String getName() {
        return name;
    }

    public ThreadGroup getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return "NamedThreadFactory(" + name + ")";
    }

}
