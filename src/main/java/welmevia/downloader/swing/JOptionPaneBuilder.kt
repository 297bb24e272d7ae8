/*
 * Collects settings for a modal option dialog and then shows it. The badge methods and withTitle
 * set fields and return the builder for chaining. show passes those fields to
 * JOptionPane.showOptionDialog, using the options array as the buttons and its first entry as the
 * default.
 */
package welmevia.downloader.swing

import java.awt.Component
import javax.swing.JOptionPane

class JOptionPaneBuilder(val owner: Component) {

    /**
     * PLAIN_MESSAGE shows no icon, so none appears unless a badge method is called.
     */
    var badge: Int = JOptionPane.PLAIN_MESSAGE
    var title = ""
    var body: Any = ""

    var options = arrayOf("Ok", "Cancel")

    fun badgeInfo(): JOptionPaneBuilder {
        badge = JOptionPane.INFORMATION_MESSAGE
        return this
    }
    fun badgeError(): JOptionPaneBuilder {
        badge = JOptionPane.ERROR_MESSAGE
        return this
    }

    fun badgeQuestion(): JOptionPaneBuilder {
        badge = JOptionPane.QUESTION_MESSAGE
        return this
    }

    fun withTitle(title: String): JOptionPaneBuilder {
        this.title = title
        return this
    }

    fun show(): String? {
        var r = JOptionPane.showOptionDialog(
            owner, body, title, JOptionPane.DEFAULT_OPTION,
            badge, null, options, options[0]
        )
        // showOptionDialog returns the index of the chosen button, or a negative value when the
        // dialog is closed without a choice, which becomes null; choosing Cancel gives index 1 and
        // returns "Cancel".
        return if (r >= 0) options[r] else null
    }


}
