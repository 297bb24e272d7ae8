package welmevia.shared.webmethod

import javax.servlet.http.HttpServletRequest

class WmAuthChain(vararg val handlers: WmAuthHandler) : WmAuthHandler {
    // Every handler is run; the last handler's result is returned
    @Throws(WmNotAllowedException::class)
    override fun validate(request: HttpServletRequest): Any? {
        // Results before the last are discarded, and the first throwing handler stops the chain.
        // With no handlers, returns null.
        return handlers.fold(null as Any?) { prev, curr -> curr.validate(request) }
    }
}
