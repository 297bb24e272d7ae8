/*
 * Shows a message or component as a card in a JCardPanel, with an optional title strip and a row
 * of answer buttons, and puts the clicked button's text into a Var. Building the card registers it
 * under a fixed name and records the card shown before it. body must be set before prompt builds
 * the layout. A click stores the button's text and switches back to the recorded card.
 */
package welmevia.downloader.swing

import welmevia.downloader.util.BlockingVar
import welmevia.shared.kotlin.extensions.SimpleValue
import welmevia.shared.kotlin.extensions.Var
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class JDialogCard(
    val container: JCardPanel,
    val title: String
) : JPanel(BorderLayout()) {

    var body: Any? = null
    /**
     * Assigning null throws NullPointerException, so options start out null but cannot be cleared
     * once set.
     */
    var options: Array<String>? = null
        set(value) {
            field = value!!
        }

    val CARD_NAME = "input"
    /**
     * This is read during construction, before the init block adds this card, so it holds the card
     * that was current beforehand.
     */
    val CARD_BACK = container.currentId

    init {
        container[CARD_NAME] = this
    }

    private val buttons = mutableListOf<JButton>()

    fun addButtons(vararg buttons: JButton): JDialogCard {
        this.buttons.addAll(buttons)
        return this
    }

    // Clicking the button stores its text in the result and returns to the previous card
    private fun register(button: JButton, result: Var<String>) = button.apply {
        onClick {
            val text = button.text
            result.value = text
            // A null previous id, or one equal to this card's own name (such as another dialog
            // card shown just before), falls back to the first card.
            if (CARD_BACK != null && CARD_BACK != CARD_NAME) {
                container.showCard(CARD_BACK)
            } else {
                container.showFirst()
            }
            container.revalidate()
            container.topLevelAncestor.attemptPack()
        }
    }

    fun prompt(result: Var<String>) {
        swingThread {
            // prompt needs body to be set; a null body throws here.
            val content = body!!
            if (title.isNotEmpty()) {
                this[BorderLayout.NORTH] = JFlowPanel.center().apply {
                    background = Color.BLACK
                    +JLabel(title).apply {
                        foreground = Color.WHITE
                        font = font!!.deriveFont(Font.BOLD)
                    }
                }
            }
            this[BorderLayout.CENTER] = JBorderPanel().apply {
                // A body that is not a component, for example a String, is shown as selectable
                // text of its toString with padding 15.
                center = when (content) {
                    is JComponent -> content
                    else -> JLabelSelectable(content.toString()).also {
                        it.padding = 15
                    }
                }
            }
            this[BorderLayout.SOUTH] = JFlowPanel.center().apply {
                padding {
                    left = 15; right = 15; bottom = 10
                }
                var first = true
                options?.forEach { opt ->
                    val button = JButton(opt)
                    register(button, result)
                    // Only the first button across both loops becomes the root pane's default.
                    // With options Yes and No plus one added button, Yes is the default.
                    if (first) {
                        container.rootPane?.defaultButton = button
                    }
                    first = false
                    +button
                }
                buttons.forEach {
                    +it
                    register(it, result)
                    if (first) {
                        container.rootPane?.defaultButton = it
                    }
                    first = false
                }
            }
            container.showCard(CARD_NAME)
            container.revalidate()
            container.topLevelAncestor.attemptPack()
        }
    }

    fun promptAndWait(): String {
        val result = BlockingVar("")
        prompt(result)
        return result.waitForValue()
    }

    fun prompt() {
        prompt(SimpleValue(""))
    }
}
