/*
 * Orders A values by comparing their adaptorFn results; nulls skip adaptorFn and reach comparator
 * unchanged.
 */
package welmevia.shared.util

import java.util.Comparator

class ComparatorAdaptor<A, B>(val comparator: Comparator<B>, val adaptorFn: (A) -> B) : Comparator<A> {

    override fun compare(a1: A?, a2: A?): Int {
        val b1 = if (a1 != null) adaptorFn(a1) else null
        val b2 = if (a2 != null) adaptorFn(a2) else null
        return comparator.compare(b1 as B, b2 as B)
    }
}
