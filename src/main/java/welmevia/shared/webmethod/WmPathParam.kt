/*
 * Parameter annotation kept at runtime, so reflection can read its optional string value.
 */
package welmevia.shared.webmethod

@Target(AnnotationTarget.VALUE_PARAMETER)
@MustBeDocumented
@Retention(
    AnnotationRetention.RUNTIME)
annotation class WmPathParam(
    val value: String = "")
