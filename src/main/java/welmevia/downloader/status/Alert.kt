/*
 * Holds one status message with its link, its severity and its display conditions. An alert
 * applies only when every condition passes for the given Criteria.
 */
package welmevia.downloader.status

import java.net.URL

class Alert(
    val message: String,
    val link: URL,
    val severity: Severity,
    val conditions: List<Conditional>,
    val managedBy: String?
) {
    /**
     * A link whose external form is blank counts as no link, so the alert views skip the clickable
     * part.
     */
    val hasLink = link.toExternalForm().isNotBlank()

    fun isValid(criteria: Criteria): Boolean {
        return criteria.eval(conditions)
    }

    fun has(severity: Severity): Boolean {
        return this.severity == severity
    }

    override fun toString(): String {
        return "Alert(" +
                "message='$message', " +
                "link=$link, " +
                "severity=$severity, " +
                "conditions=${conditions.size}, " +
                "managedBy=$managedBy" +
                ')'
    }
}
