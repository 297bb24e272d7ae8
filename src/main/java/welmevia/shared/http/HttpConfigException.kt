/*
 * HttpException subtype with the four usual message and cause constructors, each passing straight
 * to super.
 */
package welmevia.shared.http

class HttpConfigException : HttpException {
    constructor(): super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}
