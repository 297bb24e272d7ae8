package welmevia.downloader.swing

import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.border.EmptyBorder

/**
 * Looks like a label, but its text can be selected and copied.
 */
class JLabelSelectable(text: String) : JTextArea(text) {

    /**
     * Empty space on every side, in pixels.
     */
    var padding: Int = 0
        set(value) {
            field = value
            border = EmptyBorder(value, value, value, value)
        }

    init {
        isEditable = false
        isOpaque = false
        lineWrap = false
        border = null
        font = JLabel().font
    }
}
