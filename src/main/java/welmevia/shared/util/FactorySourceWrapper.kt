/*
 * Decorates a FactorySource so that each factory it opens is wrapped in a FactoryWrapper using
 * wrapFn. The wrap extensions build either wrapper directly from a source or from a factory.
 */
package welmevia.shared.util

class FactorySourceWrapper<T>(
    val source: FactorySource<T>,
    val wrapFn: (T) -> T
) : FactorySource<T> {

    override fun getFactoryType() = source.factoryType

    override fun open(usage: String?): Factory<T> {
        val factory = source.open(usage)
        return FactoryWrapper(factory, wrapFn)
    }
}

fun <T> FactorySource<T>.wrap(fn: (T) -> T): FactorySourceWrapper<T> {
    return FactorySourceWrapper(this, fn)
}

fun <T> Factory<T>.wrap(fn: (T) -> T): FactoryWrapper<T> {
    return FactoryWrapper(this, fn)
}
