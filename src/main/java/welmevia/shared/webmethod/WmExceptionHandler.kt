/*
 * Contract that is given the servlet request, the response, the resolved path and an exception,
 * and returns an Exception.
 */
package welmevia.shared.webmethod

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

interface WmExceptionHandler {
    fun handleException(request: HttpServletRequest, response: HttpServletResponse,
                        path: WebMethodResolvedPath, ex: Exception): Exception
}
