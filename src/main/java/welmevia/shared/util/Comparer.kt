/*
 * Builds a comparator from chained ordering terms that are tried in the order they were added, and
 * the first term that decides gives the result. The null setting and reversal are mutable builder
 * state, so byNullFirst, byNullLast or reverse must be called before the by call they should
 * affect.
 */
package welmevia.shared.util

import java.util.Comparator
import java.util.Date
import java.util.LinkedList
import java.util.Locale

class Comparer<T> : Comparator<T> {

    private var nullFirst: Boolean = false
    private val comparators = LinkedList<Comparator<in T>>()
    /**
     * Set by reverse and cleared by the next by call, so it affects exactly one term.
     */
    private var nextReversed: Boolean = false

    override fun compare(left: T?, right: T?): Int {
        // The current nullFirst setting governs whole-object nulls; by default compare(null, x)
        // returns 1, so nulls sort last.
        if (left == null) { return if (right == null) 0 else if (nullFirst) -1 else 1 }
        if (right == null) { return if (nullFirst) 1 else -1 }
        for (comparator in comparators) {
            val order = comparator.compare(left, right)
            // A term counts only if swapping the arguments changes its answer; a term giving 1
            // both ways is treated as undecided and the next term is tried.
            if (order != 0 && comparator.compare(right, left) != order) { return order }
        }
        return 0
    }

    fun byNullFirst(): Comparer<T> {
        nullFirst = true
        return this
    }

    fun byNullLast(): Comparer<T> {
        nullFirst = false
        return this
    }

    fun reverse(): Comparer<T> {
        nextReversed = true
        return this
    }

    /**
     * OrderTerm captures nullFirst now, so a later byNullFirst call leaves this term unchanged.
     */
    fun <A : Any?> by(attributeFn: (T) -> A, compareBy: (A, A) -> Int): Comparer<T> = by(OrderTerm<T, A>(nullFirst, attributeFn, compareBy))

    fun by(comparator: Comparator<in T>): Comparer<T> {
        if (nextReversed) {
            comparators.add(comparator.reversed())
        }
        else {
            comparators.add(comparator)
        }
        nextReversed = false
        return this
    }

    fun <A : Comparable<A>> byLowToHigh(attributeFn: (T) -> A): Comparer<T> = by(attributeFn) { l, r -> l.compareTo(r) }

    fun <A : Comparable<A>> byHighToLow(attributeFn: (T) -> A): Comparer<T> = reverse().byLowToHigh(attributeFn)

    fun <A : Comparable<A>> byFirstToLast(attributeFn: (T) -> A): Comparer<T> = by(attributeFn) { l, r -> l.compareTo(r) }

    fun byCaseInsensitive(attributeFn: (T) -> String): Comparer<T> = by(attributeFn) { l, r -> l.lowercase(Locale.getDefault()).compareTo(r.lowercase(Locale.getDefault())) }

    /**
     * Arguments are swapped, so later dates sort first.
     */
    fun byNewToOld(attributeFn: (T) -> Date): Comparer<T> = by(attributeFn) { l, r -> r.compareTo(l) }

    fun byOldToNew(attributeFn: (T) -> Date): Comparer<T> = reverse().byNewToOld(attributeFn)

    /**
     * True sorts before false: compare(true, false) is -1.
     */
    fun byTrueToFalse(attributeFn: (T) -> Boolean): Comparer<T> = by(attributeFn) { l, r -> if (l) { if (r) 0 else -1 } else 1 }

    fun byFalseToTrue(attributeFn: (T) -> Boolean): Comparer<T> = reverse().byTrueToFalse(attributeFn)

    @Suppress("UnnecessaryParentheses")
    private class OrderTerm<T, A>(val nullFirst: Boolean = false, val attributeFn: (T) -> A, val compareFn: (A, A) -> Int) : Comparator<T> {

        override fun compare(left: T, right: T): Int {
            val leftA = attributeFn(left)
            val rightA = attributeFn(right)
            // Null attributes are ordered by the nullFirst value captured at construction, before
            // compareFn is reached.
            if (leftA == null) { return if (rightA == null) 0 else (if (nullFirst) -1 else 1) }
            if (rightA == null) { return if (nullFirst) 1 else -1 }
            return compareFn(leftA, rightA)
        }
    }
}
