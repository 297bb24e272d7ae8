package welmevia.shared.webmethod

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Told by WebMethodRouter before it services a request and after it has.
 */
interface WmRequestListener {
    fun beforeRequest(request: HttpServletRequest, response: HttpServletResponse)

    fun afterRequest(request: HttpServletRequest, response: HttpServletResponse)
}
