/*
 * Carries the outcome, name ID and attributes of a processed response.
 */
package welmevia.shared.singlesignon

class SsoSamlv2Response(val authenticated : Boolean, val userId: String, val attributes: Map<String, List<String>>) {
}
