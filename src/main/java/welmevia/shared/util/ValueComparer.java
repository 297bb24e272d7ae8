/*
 * Accumulates a multi-key comparison result. Each call compares its pair only while every earlier
 * pair compared equal, so the first differing key decides what toOrder returns. Null handling is
 * fixed at the moment a pair is compared, so setNullFirst or setNullLast must be called before the
 * pairs it should affect.
 */
package welmevia.shared.util;

import java.util.Comparator;
import java.util.Date;

/**
 * Converts field-by-field comparison into simple user-friendly instructions:
 *      thisObject.compare(objectA, objectB)
 *          .lowToHigh(objectA.getX(), objectB.getX())
 *          .lowToHigh(objectA.getY(), objectB.getY())
 *          .toOrder();
 */
public class ValueComparer {

    public int toOrder() {
        return order;
    }

    public ValueComparer setNullLast() {
        nullLast = true;
        return this;
    }

    public ValueComparer setNullFirst() {
        nullLast = false;
        return this;
    }

    public ValueComparer lowToHigh(Integer left, Integer right) {
        return compare(left, right, Integer::compareTo);
    }

    /**
     * Puts true before false: a true left and a false right give -1.
     */
    public ValueComparer trueToFalse(Boolean left, Boolean right) {
        return compare(left, right, (l, r) -> left ? right ? 0 : -1 : right ? 1 : 0);
    }

    public ValueComparer highToLow(Integer left, Integer right) {
        return compare(left, right, (left_, right_) -> -left_.compareTo(right_));
    }

    public <T extends Comparable<T>> ValueComparer compare(T left, T right) {
        return compare(left, right, (o1, o2) -> o1.compareTo(o2));
    }

    public ValueComparer caseInsensitive(String left, String right) {
        return compare(left, right, String.CASE_INSENSITIVE_ORDER);
    }

    public ValueComparer oldToNew(Date left, Date right) {
        return compare(left, right, Date::compareTo);
    }

    public ValueComparer newToOld(Date left, Date right) {
        return compare(left, right, (left_, right_) -> -left_.compareTo(right_));
    }

    /**
     * Nulls are settled here before the comparator runs, so the unboxing lambdas never see null.
     * With nullLast true, a null left gives 1 and a null right gives -1; setNullFirst flips both.
     */
    public <T> ValueComparer compare(T left, T right, Comparator<? super T> comparator) {
        if (order != 0) {
            // no need to continue comparing
        } else if ((left == null) && (right == null)) {
            // no difference, stay neutral
        } else if ((left == null) || (right == null)) {
            // null is last by default
            order = (left == null) == nullLast ? 1 : -1;
        } else {
            order = comparator.compare(left, right);
        }
        return this;
    }

    private int order = 0;
    private boolean nullLast = true;
}
