/*
 * Text field whose initial text is the given value's toString, or empty for null.
 */
package welmevia.downloader.swing

import javax.swing.JTextField
import javax.swing.text.PlainDocument

class JInputField(
    val text: Any?,
    val regexp: String,
    columns: Int = 0
): JTextField(text?.toString() ?: "", columns) {

    init {
        val document = document as PlainDocument
        // An empty regexp leaves input unfiltered.
        if (regexp.isNotEmpty()) {
            document.documentFilter = RegexpDocumentFilter(regexp)
            this.document = document
        }
    }
}
