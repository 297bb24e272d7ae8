/*
 * Contract for rendering a result, which may be null, as a String; it may throw
 * TransformException.
 */
package welmevia.shared.webmethod

import welmevia.shared.transform.TransformException
import kotlin.jvm.Throws

interface WmOutputConverter {
    @Throws(TransformException::class)
    fun toOutput(result: Any?): String
}
