/*
 * Keeps running statistics over samples of any type T, with optional pairing of each sample to a
 * payload D. Subclasses supply fromSource and toSource to turn a sample into a double and back,
 * and all numeric work is done by a shared RawDStat. When topBufferSize is positive, each sample
 * is also stored with its data in an ordered buffer that getTop returns largest first. The running
 * stats and the buffer are locked separately, so a reader can see a sample counted in one but not
 * yet in the other. The static comparators order whole DStat instances for reports.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.collection.ArrayOrderedBuffer;
import welmevia.shared.collection.Buffer;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.Pair;
import welmevia.shared.util.TimeDelta;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

public abstract class DStat<T, D> {

            /**
             * Stored separately from the buffer's capacity so that 0 can still mean "no top
             * tracking" even though the buffer itself is never created with capacity 0.
             */
            private final int topBufferSize;
            private final RawDStat stats;
            private final Buffer<Pair<T, D>> topBuffer;
            /**
             * Orders pairs by the numeric value of their sample only, ignoring the attached data,
             * so two pairs with equal samples compare as 0.
             */
            private final Comparator<Pair<T, D>> comparator = (left, right) -> {
                        double leftValue = fromSource(left.getFirst());
                        double rightValue = fromSource(right.getFirst());
                        return Double.compare(leftValue, rightValue);
            };

            protected abstract double fromSource(T source);

            protected abstract T toSource(double value);

            protected DStat(int topBufferSize, Object id) {
                        super();
                        this.topBufferSize = topBufferSize;
                        // Math.max keeps the buffer capacity at least 1 for sizes of 0 or less;
                        // addSample never fills it in that case.
                        topBuffer = new ArrayOrderedBuffer<>(Math.max(topBufferSize, 1), comparator);
                        stats = new RawDStat(id);
            }

            public Object getId() {
                        return stats.getId();
            }

            public RawDStat getRaw() {
                        return stats;
            }

            /**
             * Every sample updates the running stats. The pair is buffered only when topBufferSize
             * is positive, so a size of 0 turns off top tracking and leaves the totals untouched.
             * Separate locks cover the running stats and the buffer.
             */
            public void addSample(T sample, D data) {
                        synchronized (stats) {
                                    stats.addSample(fromSource(sample));
                        }
                        if (topBufferSize > 0) {
                                    synchronized (topBuffer) {
                                                topBuffer.add(Pair.newInstance(sample, data));
                                    }
                        }
            }

            /**
             * Each getter converts the stored double back through toSource, so integer-like
             * subclasses round; for example, a LongDStat with samples 2 and 3 has a mean of 2.5,
             * which it reports as 3.
             */
            public T getMean() {
                        return toSource(stats.getMean());
            }

            public T getMax() {
                        return toSource(stats.getMax());
            }

            public T getMin() {
                        return toSource(stats.getMin());
            }

            public T getStandardDeviation() {
                        return toSource(stats.getStandardDeviation());
            }

            public T getTotal() {
                        return toSource(stats.getTotal());
            }

            public long getCount() {
                        return stats.getCount();
            }

            public Date getLastSampleDate() {
                        return stats.getLastSampleDate();
            }

            public Date getFirstSampleDate() {
                        return stats.getFirstSampleDate();
            }

            /**
             * Copies the buffer while holding its lock, then sorts the copy outside the lock with
             * the comparator reversed, so the largest samples come first and callers never touch
             * the live buffer.
             */
            public Collection<Pair<T, D>> getTop() {
                        Pair<T, D>[] arr;
                        synchronized (topBuffer) {
                                    arr = (Pair<T, D>[]) topBuffer.toArray(new Pair[topBuffer.size()]);
                        }
                        Arrays.sort(arr,CollectionUtil.reverse(comparator));
                        return Arrays.asList(arr);
            }

            @Override
            public String toString() {
                        // Reads each statistic separately without holding the stats lock, so a
                        // sample that arrives during formatting can make the fields disagree.
                        return String.format("%s(total:%s mean:%s stddev:%s max:%s min:%s count:%s first:%s last:%s)",
                                getId(), getTotal(), getMean(), getStandardDeviation(), getMax(), getMin(), getCount(),
                                TimeDelta.toRelativeString(getFirstSampleDate()), TimeDelta.toRelativeString(getLastSampleDate()));
            }

            /**
             * The high-to-low comparators negate Double.compare on the raw double values rather
             * than on converted values, so rounding in toSource never creates ties.
             */
            public static final Comparator<DStat<?, ?>> SORT_MEAN_HIGH_LOW = (left, right) -> -1 * Double.compare(left.getRaw().getMean(), right.getRaw().getMean());
            public static final Comparator<DStat<?, ?>> SORT_TOTAL_HIGH_LOW = (left, right) -> -1 * Double.compare(left.getRaw().getTotal(), right.getRaw().getTotal());
            public static final Comparator<DStat<?, ?>> SORT_MAX_HIGH_LOW = (left, right) -> -1 * Double.compare(left.getRaw().getMax(), right.getRaw().getMax());

            public static final Comparator<DStat<?, ?>> SORT_COUNT_HIGH_LOW = (left, right) -> -1 * new Long(left.getCount()).compareTo(right.getCount());

            /**
             * Compares ids case-insensitively by their toString and sorts a null id after any
             * non-null id; two null ids compare as equal.
             */
            public static final Comparator<DStat<?, ?>> SORT_ID_ALPHA = (left, right) -> {
                        Object lid = left.getId();
                        Object rid = right.getId();
                        if (lid == null && rid == null) {
                                    return 0;
                        } else if (lid == null) {
                                    return 1;
                        } else if (rid == null) {
                                    return -1;
                        }
                        return lid.toString().compareToIgnoreCase(rid.toString());
            };

}
