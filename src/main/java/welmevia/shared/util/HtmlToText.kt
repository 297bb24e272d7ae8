/*
 * Extracts the text content of an HTML stream. parse hands a Reader to the Swing parser with this
 * object as callback, and handleText appends each text run without a separator. Runs from repeated
 * parse calls keep accumulating until getText reads them.
 */
package welmevia.shared.util

import java.io.Reader

import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.parser.ParserDelegator

class HtmlToText : HTMLEditorKit.ParserCallback() {

    val stringBuilder = StringBuilder()

    @Throws(java.io.IOException::class)
    fun parse(input: Reader) {
        val delegator: ParserDelegator = ParserDelegator()
        // The true flag tells the parser to ignore any charset declaration in the document.
        delegator.parse(input, this, true)
    }

    override fun handleText(text: CharArray, pos: Int) {
        stringBuilder.append(text)
    }

    fun getText(): String = stringBuilder.toString()
}
