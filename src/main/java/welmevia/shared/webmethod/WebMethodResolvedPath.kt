/*
 * Holds the class, method and path parameters that a request resolved to. The derived names split
 * className on "." with the head and tail extensions, and classAsPackageName appends the simple
 * name, first letter lower-cased, to the package.
 */
package welmevia.shared.webmethod

import welmevia.shared.string.extensions.div
import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.tail
import welmevia.shared.string.extensions.toLowerCaseFirst

class WebMethodResolvedPath(val className: String, val methodName: String, val parameters: Map<String, String>) {
    val classSimpleName: String = className.tail(".", -1, returnAllNoMatch = true)
    val packageName: String = className.head(".", -1, false)
    val classAsPackageName get() = packageName.div(".").div(classSimpleName.toLowerCaseFirst())

    override fun toString(): String {
        return "$className#$methodName"
    }
}
