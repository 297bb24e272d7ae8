/*
 * Keeps running statistics over samples of type T without top-sample tracking or any locking, as a
 * lighter counterpart to DStat. Subclasses define how a T becomes a double and how a double result
 * becomes a T again. All arithmetic is delegated to one RawDStat, and every getter passes its
 * result through toSource. Callers that share an instance across threads must synchronize on their
 * own.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.util.TimeDelta;

import java.util.Date;

public abstract class SStat<T> {

            private final RawDStat stat;

            protected abstract double fromSource(T source);

            protected abstract T toSource(double value);

            protected SStat(Object id) {
                        super();
                        stat = new RawDStat(id);
            }

            public Object getId() {
                        return stat.getId();
            }

            public RawDStat getRaw() {
                        return stat;
            }

            public void addSample(T sample) {
                        // Not synchronized, unlike DStat.addSample, so concurrent callers can
                        // corrupt the running mean and count.
                        stat.addSample(fromSource(sample));

            }

            /**
             * Results pass through toSource, so subclasses that round can report a mean or
             * standard deviation that differs from the raw value in getRaw.
             */
            public T getMean() {
                        return toSource(stat.getMean());
            }

            public T getMax() {
                        return toSource(stat.getMax());
            }

            public T getMin() {
                        return toSource(stat.getMin());
            }

            public T getStandardDeviation() {
                        return toSource(stat.getStandardDeviation());
            }

            public T getTotal() {
                        return toSource(stat.getTotal());
            }

            public long getCount() {
                        return stat.getCount();
            }

            public Date getLastSampleDate() {
                        return stat.getLastSampleDate();
            }

            public Date getFirstSampleDate() {
                        return stat.getFirstSampleDate();
            }

            @Override
            public String toString() {
                        // Uses the same format as DStat.toString, so reports can mix both kinds of
                        // stat.
                        return String.format("%s(total:%s mean:%s stddev:%s max:%s min:%s count:%s first:%s last:%s)",
                                getId(), getTotal(), getMean(), getStandardDeviation(), getMax(), getMin(), getCount(),
                                TimeDelta.toRelativeString(getFirstSampleDate()), TimeDelta.toRelativeString(getLastSampleDate()));
            }

}
