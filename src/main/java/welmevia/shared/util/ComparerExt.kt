/*
 * Adapts a comparator to another type by first mapping values through fn.
 */
@file:JvmName("ComparerKt")

package welmevia.shared.util

import java.util.Comparator

fun <A, B> Comparator<A>.convert(fn: (B) -> A): Comparator<B> = ComparatorAdaptor(this, fn)
