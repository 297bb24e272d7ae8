/*
 * A cursor-based scanner over a string: pos sits just before the next unread character, and peak,
 * next, trim and rewind move or inspect it. parseTo is the core scan and reads until a boundary
 * string found outside quotes and open brackets, handling escapes and boundaries longer than one
 * character. split, rest, parseToChars and parseMethodCallNamedParams all call parseTo on the
 * shared cursor, so each call resumes where the previous one stopped. A Result holds the text read
 * and the boundary that ended it, which is null when input ran out.
 */
package welmevia.shared.util

import java.util.LinkedList
import java.util.TreeMap

class StringParser2 (val source: String){

    private val chars = source.toCharArray()
    /**
     * Starts at -1, so the next character is chars[pos + 1]; after next() returns the first char,
     * pos is 0.
     */
    var pos = -1
    var escapeChar = '\\'
    var quotes = "'\""
    var braceMap = mutableMapOf(
            '(' to ')',
            '[' to ']',
            '{' to '}')

    override fun toString(): String{
        // Puts a # after the consumed characters, so "abc" with pos 0 prints "a#bc".
        val e = if ((pos+1) > chars.size) chars.size else pos+1
        val left = chars.sliceArray(0 until e)
        val right = chars.sliceArray(e until chars.size)
        val s = StringBuilder().append(left).append("#").append(right).toString()
        return s
    }

    fun isEmpty(): Boolean = chars.size == 0;

    fun trim(){
        while (true){
            // Stops at end of input or before the first non-whitespace character, which stays
            // unread.
            val character = peak() ?: return
            if(!" \t\n\r".contains(character)){
                return
            }
            pos += 1
        }
    }
    fun peak():Char?{
        return if((pos+1) < chars.size) chars[pos+1] else null;
    }

    fun next(): Char? {
        return if((pos+1) < chars.size) chars[++pos] else null
    }

    fun split(separator: String, term:String): List<String>{
        return split(separator, setOf(term).filterNotNull().toSet())
    }
    /**
     * Reads parts until a term or end of input ends one, so "a, b; c" with separator "," and terms
     * {";"} gives [a, b] and leaves the cursor after ";".
     */
    fun split(separator: String, terms: Set<String> = setOf()): List<String>{
        var all  = terms + setOf(separator)
        val parts = LinkedList<String>()
        while(true){
            // unescape is false, so escape characters stay in each part.
            var (part, sep) = parseTo(all, false)
            parts.add(part.trim())
            if (sep != separator) {
                return parts
            }
        }
    }

    fun parseMethodCallNamedParams(braces: String = "()", assignment: String = "=", separator: String = ",", flaggingValue: String = "true"): MethodCallByName{
        // The first half of braces opens and the second half closes, so "()" yields "(" and ")".
        if (braces.length % 2 != 0){
            throw IllegalArgumentException("Braces not matched")
        }
        val braceOpen = braces.substring(0 until braces.length/2)
        val braceClose = braces.substring(braces.length/2 until braces.length)
        val methodName = parseTo(setOf(braceOpen)).region
        var args = TreeMap<String, String>()
        var done = false;

        while (!done){
            // For "f(a=1, flag)" this gives a=1 and flag=flaggingValue; a repeated key keeps its
            // last value.
            val (key, sep) = parseTo(setOf(assignment, separator, braceClose))
            if (sep == assignment) {
                val (value, sep1) = parseTo(setOf(separator, braceClose))
                args[key.trim()] = value.trim();
                // A null boundary means input ended without the closing brace, which also ends the
                // loop.
                if (sep1 == braceClose || sep1 == null) {
                    done = true
                }
            } else {
                // A blank key, as in "f()", adds no argument.
                if (key.isNotBlank()) args[key.trim()] = flaggingValue;
                if (sep == braceClose || sep == null) {
                    done = true
                }
            }
        }
        return MethodCallByName(methodName, args)
    }

    fun rewind(){
        pos -= 1
    }

    data class MethodCallByName(val method: String, val args: Map<String, String>){
        fun get(arg: String) = args[arg]
    }

    fun rest(unescape: Boolean = true): String{
        // With no boundaries the scan runs to the end, and the boundary is null.
        return parseTo(setOf(), unescape).region
    }

    fun parseToChars(boundryChars: String, unescape: Boolean = true): Result<Char>{
        // Each character becomes its own one-character boundary, and the first character of the
        // matched one is returned.
        val (str, term) = parseTo(boundryChars.toCharArray().map { it.toString() }.toSet(), unescape)
        return Result(str, term?.getOrNull(0))
    }

    fun parseTo(boundrys: Set<String>, unescape: Boolean = true): Result<String>{
        // Holds the first character of every non-empty boundary and starts a partial match outside
        // quotes and brackets.
        val boundryChars = boundrys.filter{ it.isNotEmpty()}.fold(StringBuilder()) { result, item -> result.append(item[0])}.toString()
        var boundryAttempt: String? = null // partially matched boundary
        val braceNested = LinkedList<Char>() //{[( Nested
        var activeQuote: Char? = null
        var escaped = false;
        val buffer = StringBuilder();
        while (true) {
            val isEnd = (pos + 1) == chars.size
            if (isEnd) break;
            val next = chars[++pos]
            // A character after the escape char is taken literally, even if it is a quote, bracket
            // or boundary.
            if (escaped) {
                buffer.append(next)
                escaped = false;
            } else if (activeQuote != null && activeQuote == next) {
                activeQuote = null;
                buffer.append(next)
            } else if (escapeChar == next) {
                if (!unescape) buffer.append(next)
                escaped = true
            } else if (boundryAttempt != null) {
                // Grows the partial match; if no boundary starts with it, the collected characters
                // go back into the text.
                val attempt = boundryAttempt + next
                boundryAttempt = attempt
                if (boundrys.none { it.startsWith(attempt) }) {
                    buffer.append(attempt)
                    boundryAttempt = null
                } else if (boundrys.contains(attempt)) {
                    break;
                }
            } else if (activeQuote == null && braceNested.isEmpty() && boundryChars.contains(next)) {
                boundryAttempt = next.toString()
                // A one-character boundary ends the scan at once, before any longer boundary that
                // shares its first character.
                if (boundrys.contains(boundryAttempt)) break;
            } else if (activeQuote == null && braceMap[next] != null) {
                // Pushes the expected closer, and only that closer on top of the stack pops it.
                braceNested.add(braceMap[next]!!)
                buffer.append(next)
            } else if (activeQuote == null && braceNested.lastOrNull() != null && braceNested.lastOrNull() == next) {
                braceNested.removeLast()
                buffer.append(next)
            } else if (activeQuote == null && quotes.contains(next)) {
                activeQuote = next;
                buffer.append(next)
            } else {
                buffer.append(next)
            }
        }

        // An unfinished partial match at end of input is kept as text, not returned as the
        // boundary.
        if (boundryAttempt != null && !boundrys.contains(boundryAttempt)) {
            buffer.append(boundryAttempt)
            boundryAttempt = null
        }

        return Result(unquote(buffer, quotes), boundryAttempt)
    }

    // Strips surrounding quotes when the text starts and ends with the same quote char
    fun unquote(text: StringBuilder, quoteChars: String): String {
        // The length must be over 2, so "'a'" becomes a but "''" stays as it is.
        if (text.length > 2 && text[0] == text[text.length - 1] && quoteChars.contains(text[0])) {
            return text.substring(1 until text.length - 1)
        }
        return text.toString()
    }

    data class Result<B>(val region: String, val boundry: B?)
}
