/*
 * Defines converting a value to a requested class, with two shared converters: NULL, which yields
 * null for any input, and SIMPLE.
 */
package welmevia.shared.collection

import welmevia.shared.transform.TransformException
import welmevia.shared.util.StringUtil

interface TypeConverter {

    companion object {

        val NULL = object : TypeConverter {
            override fun <S, R : Any?> transformTo(item: S, type: Class<R>): R? {
                return null
            }
        }

        val SIMPLE = object : TypeConverter {
            override fun <S, R : Any?> transformTo(item: S, type: Class<R>): R? {
                return when {
                    item == null -> null
                    // Values already of the type are cast; others are converted from their string
                    // form by StringUtil.convert.
                    type.isInstance(item) -> type.cast(item)
                    else -> StringUtil.convert(item.toString(), type)
                }
            }
        }
    }

    @Throws(TransformException::class)
    fun <S: Any?, R: Any?> transformTo(item: S, type: Class<R>) : R?
}
