/*
 * Marks a web method so that request parameters it leaves unread do not fail the call.
 */
package welmevia.shared.webmethod

import java.lang.annotation.ElementType

@Target(AnnotationTarget.FUNCTION)
@java.lang.annotation.Target(ElementType.METHOD)
@Retention(AnnotationRetention.RUNTIME)
annotation class WmAllowExtraParams
