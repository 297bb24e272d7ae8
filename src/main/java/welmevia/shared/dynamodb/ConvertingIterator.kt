/*
 * Wraps a nullable source iterator and maps each element through convert, so a null source acts as
 * empty.
 */
package welmevia.shared.dynamodb

abstract class ConvertingIterator<S, T>(private val iterator: Iterator<S>?) : Iterator<T> {

    override fun hasNext(): Boolean = iterator?.hasNext() ?: false

    override fun next(): T = convert(iterator!!.next())

    abstract fun convert(input: S): T

    fun getIterator(): Iterator<S>? { return iterator }

}
