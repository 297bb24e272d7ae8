package welmevia.downloader.dl

import welmevia.downloader.swing.JFlowPanel
import welmevia.downloader.swing.focus
import welmevia.downloader.swing.onClick
import welmevia.downloader.swing.setPadding
import welmevia.downloader.swing.swing
import welmevia.downloader.swing.vGlue
import welmevia.downloader.util.warn
import welmevia.shared.kotlin.extensions.ObservableValue
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.net.URL
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.concurrent.thread

/** Panel shown for entering download URLs. */
internal class UrlPanel(initialUrl: String?, private val callback: (URL) -> Unit) : JPanel() {
    /** The URL input field's content. */
    internal val currentUrl get() = urlField.text

    /** The error label. */
    private val errorLabel = JLabel().apply {
        setPadding(4)
        font = font.deriveFont(font.style or Font.BOLD)
        foreground = Color.RED
        text = "URL Invalid: Enter download URL"
    }

    /** The form label. */
    private val formLabel = JLabel().apply {
        setPadding(4)
        font = font.deriveFont(font.style or Font.BOLD)
        text = "Enter Download URL:"
    }

    /** The OK button. */
    private val confirmButton = JButton("OK").onClick { validateUrl() }

    /** The button panel. */
    private val buttonPanel = JFlowPanel.center().apply {
        setPadding(16)
        add(confirmButton)
    }

    /** The URL entry field. */
    private val urlField = JTextField(initialUrl ?: "").apply {
        document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = checkUrlSyntax()
            override fun removeUpdate(e: DocumentEvent) = checkUrlSyntax()
            override fun changedUpdate(e: DocumentEvent) = checkUrlSyntax()
        })
        // Pressing Enter runs the same validation as OK, even while the OK button is disabled.
        addActionListener { validateUrl() }
    }

    /** `true` if GUI controls are enabled. */
    val enabledState = ObservableValue(true).apply {
        onChange { _, enabled ->
            urlField.isEnabled = enabled

            // Re-check URL field content.
            checkUrlSyntax()
            if (!enabled) confirmButton.isEnabled = false
        }
    }

    init {
        // Setup layout.
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        setPadding(16)

        // Show only URL field.
        setError(false)

        // Add components.
        add(errorLabel)
        add(formLabel)
        add(urlField)
        add(JLabel("Valid URLs start with \"dfsdown\" or are Messenger URLs").apply { setPadding(4) })
        // The glue takes up extra height, keeping the button panel at the bottom.
        add(vGlue())
        add(buttonPanel)

        // Force proper alignment.
        components.forEach { if (it is JComponent) it.alignmentX = Component.LEFT_ALIGNMENT }

        // Enable or disable confirmation based on URL syntax.
        checkUrlSyntax()

        // Focus on URL input.
        urlField.focus()
    }

    /** Set whether to show error or form. */
    internal fun setError(error: Boolean) {
        errorLabel.isVisible = error
        // Exactly one of the two labels is visible at any time.
        formLabel.isVisible = !error
    }

    /** Enable or disable confirmation based on URL syntax. */
    private fun checkUrlSyntax() {
        // The prefix match is case-sensitive, and an empty field never passes, so the OK button is
        // disabled until the field has content.
        confirmButton.isEnabled = currentUrl.startsWith("https:") || currentUrl.startsWith("dfsdown:")
    }

    /** Validate URL using background thread. */
    private fun validateUrl() {
        setError(false)
        // This disables the field so its text cannot change while the background thread reads it.
        enabledState.value = false

        // dereferenceUrl runs off the event thread so the window stays responsive. The callback is
        // also invoked on this thread.
        thread(name = "validate-url") {
            try {
                callback(dereferenceUrl(currentUrl))
            } catch (e: Exception) {
                // An exception thrown by the callback is caught here too, so it also shows the
                // error label.
                warn(e) { "Unable to dereference URL" }
                swing { setError(true) }
            } finally {
                // Controls are re-enabled on both success and failure. The change listener then
                // re-checks the URL syntax.
                swing { enabledState.value = true }
            }
        }
    }
}
