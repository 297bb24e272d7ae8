/*
 * Fixed JSON response bodies: one with an ok status, and error bodies with 404 and 403 messages.
 */
package welmevia.shared.webmethod

object WmUtil {
    const val OK_RESPONSE = "{\"status\":\"ok\"}"
    const val SC_404_RESPONSE = "{\"status\":\"error\", \"message\":\"404 - not found\"}"
    const val SC_403_RESPONSE = "{\"status\":\"error\", \"message\":\"403 - forbidden\"}"
}
