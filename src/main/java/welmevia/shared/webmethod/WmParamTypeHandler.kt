/*
 * Contract that exposes a reflected Type and produces a nullable value from the servlet request
 * and response.
 */
package welmevia.shared.webmethod

import java.lang.reflect.Type
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

interface WmParamTypeHandler {
    val type: Type
    fun handleParamType(request: HttpServletRequest, response: HttpServletResponse): Any?
}
