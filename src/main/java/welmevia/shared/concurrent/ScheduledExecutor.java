/*
 * Wraps a ScheduledThreadPoolExecutor of daemon threads and records the items scheduled through it
 * for toString and runScheduledItems. Fixed items run once or at a fixed rate. Variable items
 * reschedule themselves after each run, using the delay their callable returns or the time until a
 * returned date, and stop when that delay is null. Task exceptions are caught and kept as lastEx
 * for the schedule description, except FatalException, which ends further runs; cancelledCheck
 * raises one when the task is Cancellable and cancelled.
 */
package welmevia.shared.concurrent;

import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.TimeDelta;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor {

    /**
     * Delay before a variable item's first run, since no callable result exists yet.
     */
    private static final TimeDelta DEFAULT_DELAY = TimeDelta.minutes(5);

    public abstract static class ScheduledItem implements Runnable {

        public abstract String getScheduleString();

        public abstract Object getItem();

        public abstract void scheduleFirst();

        public final String toString() {
            return String.format("%s: %s", getScheduleString(), getItem());
        }

        public final void cancelledCheck(Object task) {
            if (task instanceof Cancellable) {
                boolean cancelled = ((Cancellable) task).isCancelled();
                if (cancelled) {
                    throw new FatalException("Cancelled");
                }
            }
        }
    }

    /**
     * Drives self-rescheduling. delta holds the delay to the next run, nextAt the expected time
     * shown in descriptions, and lastEx the last failure.
     */
    private abstract static class VariableItem extends ScheduledItem {

        protected final ScheduledExecutorService service;
        private final Object task;

        protected TimeDelta delta = DEFAULT_DELAY;
        protected Date nextAt;
        protected Exception lastEx;

        private VariableItem(ScheduledExecutorService service, Object task) {
            this.service = service;
            this.task = task;
        }

        /**
         * Schedules a single delayed run. A null delta or a shut-down service ends the chain.
         */
        public void scheduleFirst() {
            if (delta != null
                    && !service.isShutdown()) {
                service.schedule(this, delta.getMills(), TimeUnit.MILLISECONDS);
            }
        }

        public abstract TimeDelta runGetDelta() throws Exception;

        public void run() {
            Date now = new Date();
            // now is floored with the delta in effect before this run and is used only to derive
            // nextAt.
            if (delta != null) {
                now = delta.floor(now);
            }

            TimeDelta lastDelta = delta;
            lastEx = null;
            nextAt = null;
            try {
                cancelledCheck(task);
                delta = runGetDelta();
            } catch (FatalException ex) {
                throw ex;
            } catch (Exception ex) {
                this.lastEx = ex;
                this.delta = lastDelta;
            }

            // VariableDateItem sets nextAt itself, so nextAt is derived here only for delta items.
            if (delta != null
                    && nextAt == null) {
                nextAt = delta.addTo(now);
            }

            scheduleFirst();
        }
    }

    private static class VariableDeltaItem extends VariableItem {

        private final Callable<TimeDelta> callable;

        private VariableDeltaItem(ScheduledExecutorService service, Callable<TimeDelta> callable) {
            super(service, callable);
            this.callable = callable;
        }

        public TimeDelta runGetDelta() throws Exception {
            return callable.call();
        }

        public Object getItem() {
            return callable;
        }

        public String getScheduleString() {
            String desc;
            if (nextAt == null
                    || delta == null) {
                desc = "done";
            } else {
                desc = String.format("every %s next %s",
                        delta.toStringShort(),
                        DateUtil.toStringISO8601(nextAt));
            }
            if (lastEx != null) {
                desc += String.format(" last %s", ReflectUtil.toString(lastEx));

            }
            return desc;
        }
    }

    private static class VariableDateItem extends VariableItem {

        private final Callable<Date> callable;

        private VariableDateItem(ScheduledExecutorService service, Callable<Date> callable) {
            super(service, callable);
            this.callable = callable;
        }

        public TimeDelta runGetDelta() throws Exception {
            // The delay runs from the current time to the returned date. That date is stored as
            // nextAt so that run does not replace it.
            nextAt = callable.call();
            return new TimeDelta(new Date(), nextAt);
        }

        public Object getItem() {
            return callable;
        }

        public String getScheduleString() {
            String desc;
            if (nextAt == null) {
                desc = "done";
            } else {
                desc = String.format("at %s",
                        DateUtil.toStringISO8601(nextAt));
            }

            if (lastEx != null) {
                desc += String.format(" last %s", ReflectUtil.toString(lastEx));
            }
            return desc;
        }
    }

    private static class FixedScheduledItem extends ScheduledItem {

        private final ScheduledExecutorService service;
        private final long delay;
        private final TimeDelta every;
        private final Runnable runnable;
        private Exception lastEx;

        /**
         * A missing delay falls back to the period, and a missing or negative delay becomes zero.
         * For example, executeEvery with a start date already passed runs at once.
         */
        private FixedScheduledItem(ScheduledExecutorService service, Long delay, TimeDelta every, Runnable runnable) {
            if (delay == null
                    && every != null) {
                delay = every.getMills();
            }

            if (delay == null
                    || delay < 0) {
                delay = 0L;
            }

            this.service = service;
            this.delay = delay;
            this.every = every;
            this.runnable = runnable;
        }

        public Object getItem() {
            return runnable;
        }

        public String getScheduleString() {
            String desc;
            if (every == null) {
                desc = String.format("delay %s", new TimeDelta(delay).toStringShort());
            } else {
                desc = String.format("every %s", every.toStringShort());
            }

            if (lastEx != null) {
                desc += String.format("last %s", ReflectUtil.toString(lastEx));
            }
            return desc;
        }

        public void scheduleFirst() {
            if (!service.isShutdown()) {
                if (every != null) {
                    // At a fixed rate, a FatalException thrown from run suppresses all later
                    // executions, as ScheduledExecutorService does for any thrown exception. Other
                    // exceptions are caught in run, so repetition continues.
                    service.scheduleAtFixedRate(this, delay, every.getMills(), TimeUnit.MILLISECONDS);
                } else {
                    service.schedule(this, delay, TimeUnit.MILLISECONDS);
                }
            }
        }

        public void run() {
            this.lastEx = null;
            try {
                cancelledCheck(runnable);
                runnable.run();
            } catch (FatalException ex) {
                throw ex;
            } catch (Exception ex) {
                this.lastEx = ex;
            }
        }
    }

    /**
     * Copy-on-write, so toString and runScheduledItems can iterate while other threads schedule
     * items.
     */
    private final List<ScheduledItem> items = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService service;
    private final String name;

    public ScheduledExecutor(String name) {
        this(name, 1);
    }

    public ScheduledExecutor(String name, int threadCount) {
        this.name = name;
        this.service = new ScheduledThreadPoolExecutor(threadCount, NamedThreadFactory.background(name));
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. Because scheduleFirst checks
     * isShutdown, later schedule calls only record the item.
     */
    public ScheduledExecutor shutdown() {
        service.shutdownNow();
        return this;
    }

    /**
     * Runs each item on the caller's thread. For variable items, that run also schedules a further
     * execution as usual.
     */
    public void runScheduledItems() {
        for (ScheduledItem item : items) {
            item.run();
        }
    }

    /**
     * One-off submission that is not recorded in items. Its result or exception stays in the
     * returned Future, which is dropped.
     */
    public void execute(Runnable runnable) {
        service.submit(runnable);
    }

    /**
     * The first run waits for the next whole unit of delta, as given by deltaToNextWholeUnit, then
     * repeats every delta.
     */
    public ScheduledItem executeEveryWholeUnit(TimeDelta delta, Runnable runnable) {
        long delay = delta.deltaToNextWholeUnit().getMills();
        return schedule(new FixedScheduledItem(service, delay, delta, runnable));
    }

    public ScheduledItem executeEvery(Date startOn, TimeDelta delta, Runnable runnable) {
        long delay = startOn.getTime() - System.currentTimeMillis();
        return schedule(new FixedScheduledItem(service, delay, delta, runnable));
    }

    public ScheduledItem executeEvery(long delayInMills, TimeDelta delta, Runnable runnable) {
        return schedule(new FixedScheduledItem(service, delayInMills, delta, runnable));
    }

    public ScheduledItem executeEvery(TimeDelta delta, Runnable runnable) {
        return schedule(new FixedScheduledItem(service, null, delta, runnable));
    }

    /**
     * Unlike schedule, this does not add the item to items, so it is absent from toString and
     * runScheduledItems.
     */
    public ScheduledItem executeOnce(TimeDelta delay, Runnable runnable) {
        FixedScheduledItem item = new FixedScheduledItem(service, delay.getMills(), null, runnable);
        if (!service.isShutdown()) {
            item.scheduleFirst();
        }
        return item;
    }

    public ScheduledItem executeOnce(Date at, Runnable runnable) {
        TimeDelta delay = TimeDelta.fromNow(at.getTime());
        return executeOnce(delay, runnable);
    }

    public ScheduledItem executeVariableDate(Callable<Date> callable) {
        return schedule(new VariableDateItem(service, callable));
    }

    public ScheduledItem executeVariableDelta(Callable<TimeDelta> callable) {
        return schedule(new VariableDeltaItem(service, callable));
    }

    /**
     * Records the item even when the service is shut down, so it still appears in toString.
     */
    public ScheduledItem schedule(ScheduledItem item) {
        items.add(item);
        if (!service.isShutdown()) {
            item.scheduleFirst();
        }
        return item;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ScheduleExecutor(").append(name).append(") [");
        if (items.isEmpty()) {
            builder.append("]");
        } else {
            builder.append("\n");
            for (ScheduledItem item : items) {
                builder.append("  ").append(item).append("\n");
            }
            builder.append("]");
        }
        return builder.toString();
    }
}
