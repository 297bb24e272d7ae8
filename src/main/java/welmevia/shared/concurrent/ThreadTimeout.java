package welmevia.shared.concurrent;

import welmevia.shared.util.TimeDelta;

/**
 * Associates a timeout object with thread.
 * There can only be a single timeout instance per thread.
 */
public class ThreadTimeout {
    /**
     * A plain ThreadLocal, so a newly started thread begins with no timeout.
     */
    private static final ThreadLocal<Timeout> timeoutLocal = new ThreadLocal<Timeout>();

    public static void setTimeout(TimeDelta timeoutDelta) {
        // Zero means no timeout, not immediate expiry.
        if (timeoutDelta == null || TimeDelta.ZERO.equals(timeoutDelta)) {
            timeoutLocal.set(null);
        } else {
            timeoutLocal.set(new Timeout(timeoutDelta));
        }
    }

    public static void clearTimeout() {
        timeoutLocal.set(null);
    }

    public static boolean isExpried() {
        Timeout timeout = timeoutLocal.get();
        if (timeout == null)
            return false;
        return timeout.isExpired();
    }

    public static TimeDelta getRemaining() {
        Timeout timeout = timeoutLocal.get();
        if (timeout == null)
            return TimeDelta.ZERO;
        return timeout.getRemaining();
    }

    private static class Timeout {
        private final long start;
        private final TimeDelta delta;
        private final long expiresAt;

        private Timeout(TimeDelta delta) {
            this.start = System.currentTimeMillis();
            // abs keeps a negative delta from setting an expiry in the past.
            this.delta = delta.abs();
            this.expiresAt = this.delta.addTo(start);
        }

        public boolean isExpired() {
            return expiresAt < System.currentTimeMillis();
        }

        public TimeDelta getRemaining() {
            long current = System.currentTimeMillis();
            // Once expired, this returns the smallest nonzero delta, so it is not read as ZERO,
            // the value getRemaining gives when there is no timeout.
            if (current >= expiresAt)
                return new TimeDelta(current, current + 1);
            return new TimeDelta(current, expiresAt);

        }
    }
}
