/*
 * Extends output conversion with two ways to build an SMap of inputs: from text and from request
 * parameters.
 */
package welmevia.shared.webmethod

import welmevia.shared.collection.SMap
import welmevia.shared.transform.TransformException
import javax.servlet.http.HttpServletRequest

interface WmConverter : WmOutputConverter {

    @Throws(TransformException::class)
    fun toSMap(input: String): SMap

    fun toSMap(request: HttpServletRequest): SMap

}
