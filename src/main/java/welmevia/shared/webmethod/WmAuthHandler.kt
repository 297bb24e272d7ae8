/*
 * Validates a request for a web method and returns the actor to expose to it, or throws to refuse
 * the call.
 */
package welmevia.shared.webmethod

import javax.servlet.http.HttpServletRequest

interface WmAuthHandler {

    @Throws(WmNotAllowedException::class)
    fun validate(request: HttpServletRequest): Any?

    companion object {
        val ALLOW_ALL = object : WmAuthHandler {
            override fun validate(request: HttpServletRequest): Unit {
                return Unit
            }
        }

        val ALLOW_NONE = object : WmAuthHandler {
            override fun validate(request: HttpServletRequest): Nothing {
                // The router maps IllegalAccessException to 403 Unauthorized.
                throw IllegalAccessException()
            }
        }

        // Matches the literal key that the router's setPrerequisiteHandler uses.
        const val PREREQUISITE_KEY = "*PREREQUISITE*"

        const val DEFAULT_KEY = "*DEFAULT*"
    }

}
