package welmevia.shared.webmethod

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

interface WmParamTypeHandler {
    /**
     * The class this handler supplies values for; handleParamType may return null.
     */
    val type: Class<*>
    fun handleParamType(request: HttpServletRequest, response: HttpServletResponse): Any?
}
