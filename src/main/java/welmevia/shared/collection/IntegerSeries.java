/*
 * Stores disjoint closed int ranges sorted by low bound and answers containment and overlap
 * queries against them. Ranges come from single values, from explicit bounds, or from an array in
 * which a negative number ends a range begun by the number before it. Every add checks the new
 * range against all stored ranges and throws on overlap. That disjointness is what lets
 * isOverlap(IntegerSeries) walk both sorted sets once.
 */
package welmevia.shared.collection;

import welmevia.shared.util.StringUtil;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Ecapsulates using a set of ints
 * Only support incremental addition of numbers which do not overlap,
 * no removal of values is support
 * 
 * Supports convenient algorithemic for comparing series against eachother
 * like testing for some overlap
 * 
 * Wrie a string representation of the series that looks like range expresseion
 */
public final class IntegerSeries implements Iterable<IntegerSeries.Range> {

    /**
     * Closed interval; the constructor swaps reversed arguments, so new Range(5, 2) holds 2...5.
     */
    public static class Range implements Comparable<Range> {

        private final int low;
        private final int high;

        private Range(int intA, int intB) {
            if (intA > intB) {
                int temp = intA;
                intA = intB;
                intB = temp;
            }
            this.low = intA;
            this.high = intB;
        }

        public int getLow() {
            return low;
        }

        public int getHigh() {
            return high;
        }

        public boolean isSingleValue() {
            return low == high;
        }

        public boolean isContained(Range other) {
            return isContained(other.low, other.high);
        }

        public boolean isContained(int value) {
            return isContained(value, value);
        }

        public boolean isContained(int testLow, int testHigh) {
            if (testLow > testHigh) {
                int temp = testLow;
                testLow = testHigh;
                testHigh = temp;
            }
            return low <= testLow && testHigh <= high;
        }

        /**
         * True when this range holds an endpoint of other, or when other wholly holds this; the
         * last test covers this 3...4 against other 1...10, where neither endpoint of other lies
         * inside this.
         */
        public boolean isOverlap(Range other) {
            return (isContained(other.low)||isContained(other.high)||other.isContained(this));
        }

        /**
         * True only when this range ends strictly below the start of other, so the two share no
         * value.
         */
        public boolean isLessThan(Range other) {
            return high < other.low;
        }

        @Override
        public int compareTo(Range o) {
            return Integer.compare(this.low, o.low);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Range range = (Range) o;

            if (high != range.high) return false;
            if (low != range.low) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = low;
            result = 31 * result + high;
            return result;
        }

        @Override
        public String toString() {
            if (low==high) {
                return String.valueOf(low);
            } else {
                return String.format("%d...%d", low, high);
            }
        }
    }

    private final SortedSet<Range> ranges = new TreeSet<>();

    /**
     * Example: {200, -299, 404} adds 200...299 and 404. Two negatives in a row throw, and a
     * one-element array is added as a plain value even when it is negative.
     */
    public void addComplexArray(int[] ints) {
        if (ints.length==0) throw new IllegalArgumentException("At least one status code must be defiend");
        if (ints.length == 1) {
            addValue(ints[0]);
            return;
        }
        for (int i = 1; i < ints.length; i++) {
            int cur = ints[i];
            int last = ints[i - 1];
            if (cur < 0 && last < 0) {
                throw new IllegalArgumentException("Tow negative number is a row: " + last + ", " + cur);
            }
            if (last >= 0 && cur < 0) {
                addRange(last, -cur);
            } else if (last >= 0 || i == 1) {
                addValue(last);
            }
        }

        // Add the last number if not negative
        if (ints[ints.length-1]>=0) {
            addValue(ints[ints.length-1]);
        }
    }

    public void addValue(int value) {
        addRange(value, value);
    }

    /**
     * Rejected when the new range overlaps any stored range.
     */
    public void addRange(int low, int high) {
        Range range = new Range(low, high);
        for (Range stored : ranges) {
            if (stored.isOverlap(range)) {
                throw new IllegalArgumentException("Values overlap with current series, "+range+" is in "+this);
            }
        }
        ranges.add(new Range(low,high));
    }

    public boolean isContained(int test) {
        return isContained(test, test);
    }

    /**
     * True only when one stored range holds the whole span; 3...6 against stored 1...4 and 5...8
     * gives false.
     */
    public boolean isContained(int testLow, int testHigh) {
        for (Range range : ranges) {
            if (range.isContained(testLow, testHigh)) return true;
        }
        return false;
    }

    public boolean isOverlap(int testLow, int testHigh) {
        return (isContained(testLow)||isContained(testHigh));
    }

    /**
     * For each range of series in ascending order, this side's iterator skips ranges lying wholly
     * below it and never goes back, then tests the current pair. With this {1...5, 10...12} and
     * series {7, 11}, 7 skips 1...5 and misses 10...12, then 11 hits 10...12.
     */
    public boolean isOverlap(IntegerSeries series) {
        if (ranges.isEmpty()) {
            return false;
        } else {
            Iterator<Range> thisRangeIt = ranges.iterator();
            Range thisCurrent = thisRangeIt.next();
            for (Range test : series.ranges) {
                // Advance until we get to one where current is not less than the current of test
                while (thisCurrent.isLessThan(test)) {
                    // This side is exhausted below test, and later ranges of series start higher
                    // still, so nothing left can overlap.
                    if (!thisRangeIt.hasNext()) return false;
                    thisCurrent = thisRangeIt.next();
                }
                if (thisCurrent.isOverlap(test)) return true;
            }
            return false;
        }
    }

    @Override
    public String toString() {
        return StringUtil.join(ranges, ",");
    }

    @Override
    public Iterator<Range> iterator() {
        return ranges.iterator();
    }

    public boolean isSingleValue() {
        return ranges.size()==1&&ranges.first().isSingleValue();
    }

    public Integer getLow() {
        if (ranges.isEmpty()) return null;
        return ranges.first().getLow();
    }

    /**
     * Because the ranges are disjoint, the range with the largest low also has the largest high.
     */
    public Integer getHigh() {
        if (ranges.isEmpty()) return null;
        return ranges.last().getHigh();
    }
}
