/*
 * Lets an edit to a Swing text document through only if the text it would produce still contains a
 * match for the pattern. Each override copies the current document text, applies the edit to that
 * copy and tests it with find. On a match it passes the original call on to the superclass.
 * Otherwise it drops the edit without any error or feedback.
 */
package welmevia.downloader.swing

import welmevia.downloader.util.toBuilder
import welmevia.shared.string.extensions.or

import java.util.regex.Pattern

import javax.swing.text.AttributeSet
import javax.swing.text.BadLocationException
import javax.swing.text.DocumentFilter

class RegexpDocumentFilter(val regexp: String) : DocumentFilter() {

    /**
     * The checks use find, which looks for a match anywhere in the text, so an unanchored pattern
     * accepts any text that merely contains a match; anchor it with ^ and $ to constrain the whole
     * text.
     */
    val pattern = Pattern.compile(regexp)

    @Throws(BadLocationException::class)
    override fun insertString(fb: DocumentFilter.FilterBypass, offset: Int, input: String, attr: AttributeSet?) {
        val text = fb.document?.getText(0, fb.document?.length ?: 0).or("").toBuilder()
        text.insert(offset, input)
        val test = text.toString()
        if (pattern.matcher(test).find()) {
            super.insertString(fb, offset, input, attr)
        }
    }

    @Throws(BadLocationException::class)
    override fun replace(fb: DocumentFilter.FilterBypass, offset: Int, length: Int, input: String?, attrs: AttributeSet?) {
        val text = fb.document?.getText(0, fb.document?.length ?: 0).or("").toBuilder()
        // A null input is checked as empty, so such a replace is judged as a plain deletion of
        // length characters starting at offset.
        text.replace(offset, offset + length, input ?: "")
        val test = text.toString()
        if (pattern.matcher(test).find()) {
            super.replace(fb, offset, length, input, attrs)
        }
    }


    @Throws(BadLocationException::class)
    override fun remove(fb: DocumentFilter.FilterBypass, offset: Int, length: Int) {
        val text = fb.document?.getText(0, fb.document?.length ?: 0).or("").toBuilder()
        text.delete(offset, offset + length)
        val test = text.toString()
        if (pattern.matcher(test).find()) {
            super.remove(fb, offset, length)
        }
    }
}
