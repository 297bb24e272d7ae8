/*
 * Counts retry attempts from 1 up to max, sleeping through an exponential backoff strategy between
 * attempts; a caller loops while nextAttempt returns true. With max 3, nextAttempt sleeps for step
 * 1 and moves to 2, sleeps for step 2 and moves to 3, then returns false without sleeping.
 */
package welmevia.shared.util;

public class Attempt {
    private int counter = 1;
    private final int max;
    private final BackoffStrategy backoffStrategy;

    public Attempt() {
        this(3);
    }

    public Attempt(int max) {
        this(max, null);
    }

    public Attempt(int max, TimeDelta sleepDelta) {
        this.max = max;
        this.backoffStrategy = new ExponentialBackoffStrategy(sleepDelta);
    }

    public boolean isFirst() {
        return (counter == 1);
    }

    public boolean isLast() {
        return (counter == max);
    }

    public boolean isDone() {
        return (counter > max);
    }

    public boolean nextAttempt() {
        if (isLast())
            return false;
        if (backoffStrategy != null) {
            backoffStrategy.sleepForDelay(counter);
        }

        counter += 1;
        return true;
    }

    public static String testUsage() {
        new Attempt();
        return "done";
    }


}
