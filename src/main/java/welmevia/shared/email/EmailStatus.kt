/*
 * Enumerates the two email outcomes, each carrying a lowercase text value.
 */
package welmevia.shared.email

import welmevia.shared.transform.Value

@Value
enum class EmailStatus(
    @field:Value val value: String
) {
    SENT("sent"),
    ERROR("error")
}
