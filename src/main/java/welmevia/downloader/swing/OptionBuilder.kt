/*
 * Assembles a dialog-style panel in BorderLayout with an optional title bar at the top, an
 * optional body in the center and a centered row of buttons at the bottom. The with methods record
 * the parts and return the builder. build creates the panel from them, and each button click
 * passes that button's text to callback. The click handler reads callback when the click happens,
 * so a later withCallback also applies to panels built earlier.
 */
package welmevia.downloader.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class OptionBuilder {

    var title: String? = null
    private var body: JComponent? = null
    var callback: (String)->Unit = {}
    private val buttons = mutableListOf<JButton>()

    fun withTitle(title: String): OptionBuilder {
        this.title = title
        return this
    }

    fun withBody(message: String): OptionBuilder {
        val component = JLabelSelectable(message).apply { setPadding(15) }
        this.body = component
        return this
    }

    fun withBody(body: JComponent): OptionBuilder {
        this.body = body
        return this
    }

    fun withCallback(callback: (String)->Unit): OptionBuilder {
        this.callback = callback
        return this
    }

    fun withOption(label: String): OptionBuilder {
        buttons.add(JButton(label))
        return this
    }

    fun withOption(button: JButton): OptionBuilder {
        buttons.add(button)
        return this
    }

    fun build(): JPanel {
        val panel = JPanel(BorderLayout())

        // A null or blank title skips the title bar; otherwise the title shows as white bold text
        // on a black strip.
        if (!title.isNullOrBlank()) {
            val titlePanel = JFlowPanel.center()
            titlePanel.background = Color.BLACK
            val label = JLabel(this.title)
            label.foreground = Color.WHITE
            label.font = label.font!!.deriveFont(Font.BOLD)
            titlePanel.apply { +label }
            panel["North"] = titlePanel
        }

        body?.also {
            panel["Center"] = it
        }

        // With no options added, the South region stays empty.
        if (buttons.isNotEmpty()) {
            val buttonPanel = JFlowPanel.center()
            buttonPanel.padding {
                left = 15
                right = 15
                bottom = 10
            }
            // Buttons appear in the order their options were added.
            for (button in buttons) {
                buttonPanel.add(button)
                button.onClick {
                    callback(button.text)
                }
            }
            panel["South"] = buttonPanel
        }

        return panel
    }


}
