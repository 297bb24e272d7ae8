/*
 * Wraps iterables in SizedIterable; asIterable takes the collection's own size.
 */
@file:JvmName("IterableWithSizeKt")

package welmevia.shared.collection

fun <T> Iterable<out T>.withSize(size: Int) = SizedIterable(this, size)

fun <T> Collection<out T>.asIterable() = SizedIterable(this, size)
