package welmevia.shared.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Breaker can be useful to break a long job and then fix it to continue execution.
 */
public class Breaker {
    private final AtomicBoolean broken = new AtomicBoolean(false);
    private final String name;

    public Breaker(String name) {
        this.name = name;
    }

    public boolean isBroken() {
        return broken.get();
    }

    /**
     * Returns false at once when not broken; otherwise waits for fixIt() or an interrupt and
     * returns the flag as it then stands.
     */
    public boolean isBrokenAndWait() {
        if (!broken.get()) {
            return false;
        }

        try {
            synchronized (broken) {
                if (broken.get()) {
                    broken.wait();
                }
            }
        } catch (InterruptedException ignored) {

        }

        return broken.get();
    }

    public void breakIt() {
        broken.set(true);
    }

    public void fixIt() {
        // Notifies only on a broken-to-fixed change, so fixing an unbroken breaker wakes nobody.
        final boolean wasBroken = broken.getAndSet(false);
        if (wasBroken) {
            synchronized (broken) {
                broken.notifyAll();
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Breaker(%s%s)", name, broken.get() ? " blocked" : "");
    }
}
