package welmevia.shared.string.extensions

import welmevia.shared.util.SString
import welmevia.shared.util.StringParser2
import welmevia.shared.util.StringUtil
import java.util.regex.Pattern

infix fun String.isPrefixOf(str: String) = str.startsWith(this)

//Head: Returns the first portion of a string up to a set of characters
fun String.head(at: String, pos: Int = 1, returnAllNoMatch: Boolean = true): String {
    return StringUtil.head(this, at, pos, returnAllNoMatch) ?: ""
}

//Tail: Returns the last portion of a string after a set of characters
fun String.tail(at: String, pos: Int = 1, returnAllNoMatch: Boolean = false): String {
    return StringUtil.tail(this, at, pos, returnAllNoMatch) ?: ""
}

//Tail: Returns the last charCount characters of a string
fun String.tail(charCount: Int): String {
    // A negative charCount, or one at least the length, returns the whole string.
    if (this.length > charCount && charCount >= 0) {
        return this.substring(this.length - charCount)
    }
    return this
}

//SplitSimple: Splits string on basic separator or list of separators (not considering any wrapping)
fun String.splitSimple(separator: String, stripEmpty: Boolean = true, returnSeparator: Boolean = false): List<String> = StringUtil.split(this, separator, returnSeparator, stripEmpty)

//SplitParsed: More sophisticated split that accounts for the various wrapping characters
fun String.splitParsed(separator: String): List<String> = StringParser2(this).split(separator)

//Escape: Escapes the given characters with an escape character
fun String.escape(chars: String, escapeChar: Char = '\\'): String = StringUtil.escape(this, escapeChar, chars)

//Escaped: Map items to string and then join to string ensuring that any separator characters are escaped
fun <T> Iterable<T>.joinedEscaped(separator: String, escapeChar: Char = '\\', mapFn: (T) -> String = { it.toString() })
= this.joinToString(separator) { item -> StringUtil.escape(mapFn.invoke(item), escapeChar, separator.substring(0,1)) }


//Replace without considering regex characters
fun String.replaceSimple(oldString: String, newString: String): String = StringUtil.replaceSimple(this, oldString, newString)


//HeadTail: return a HeadTail data object for the first or a specified occurrence of a separator
fun String.headTail(at: String, pos: Int = 1, returnAllHeadIfNoMatch: Boolean = false, returnAllTailIfNoMatch: Boolean = false): HeadTail {
    val parts = StringUtil.breakAt(this, at, pos)
    // A non-null first part is taken as a found separator, and parts[1] is then read as the text
    // after it.
    if (parts != null && parts.isNotEmpty() && parts[0] != null) {
        return HeadTail(parts[0] ?: "", parts[1] ?: "", true, this)
    }
    return if (returnAllHeadIfNoMatch) {
        HeadTail(this, "", false, this)
    } else if (returnAllTailIfNoMatch) {
        HeadTail("", this, false, this)
    } else HeadTail("", "", false, this)
}


val Iterable<*>.joinedComma: String
    get() = this.joinToString(",")

/**
 * Function form of joinedComma; the JVM name keeps it apart from the property's getter.
 */
@JvmName("joinedCommaOf")
fun Iterable<*>.getJoinedComma(): String = joinedComma


fun String.ensureStartsWith(head: String): String {
    return if (this.startsWith(head)) this else head + this
}

fun String.ensureEndsWith(tail: String): String {
    return if (this.endsWith(tail)) this else this + tail
}


/**
 * Unlike appendOr, nothing is trimmed, and an empty receiver still gets the separator:
 * "".append("/", "x") gives "/x". A null or empty part leaves this unchanged.
 */
fun String.append(separator: String, part: String?): String {
    if (part == null || part.isEmpty()) return this
    return when {
        endsWith(separator) -> {
            when {
                part.startsWith(separator) -> this + part.substring(separator.length)
                else -> this + part
            }
        }
        else -> when {
            part.startsWith(separator) -> this + part
            else -> this + separator + part
        }
    }
}

/**
 * Both sides are trimmed and joined with exactly one separator: "a/ " and " /b" give "a/b". If
 * either side is blank, the other is returned alone.
 */
fun String?.appendOr(separator: String, tail: String?): String {
    val headText = this?.trim() ?: ""
    val tailText = tail?.trim() ?: ""
    val headHasSep = headText.endsWith(separator)
    val tailHasSep = tailText.startsWith(separator)
    return when {
        headText.isEmpty() -> tailText
        tailText.isEmpty() -> headText
        headHasSep && !tailHasSep -> headText + tailText
        !headHasSep && tailHasSep -> headText + tailText
        headHasSep && tailHasSep -> headText + tailText.substring(separator.length)
        else -> headText + separator + tailText
    }
}

fun String.trimEnd(remove: String): String {
    // Only one trailing occurrence is removed.
    return if (this.endsWith(remove)) this.substring(0, length - remove.length) else this
}

fun String.trimStart(remove: String): String {
    return if (this.startsWith(remove)) this.substring(remove.length) else this
}

//Removes a prefix/path-head as a partial or explicitly separated component from a string
fun String.trimPrefix(prefix: String, separator: String): String = SString.wrap(this).trimPrefix(prefix, separator).toStringOrEmpty()


operator fun String?.div(s: String?): String {
    return when {
        s == null || s.isEmpty() -> this ?: ""
        this == null -> s
        // Only the first character of s is checked against the end of this, so one doubled
        // separator is dropped: "a/" / "/b" gives "a/b". A null or empty s returns this, or ""
        // when this is null.
        this.endsWith(s[0]) -> this + s.substring(1)
        else -> this + s
    }
}


fun String.toUpperCaseFirst() = when {
    isEmpty() -> this
    this[0].isUpperCase() -> this
    length == 1 -> toUpperCase()
    else -> this.substring(0, 1).toUpperCase() + this.substring(1)
}

fun String.toLowerCaseFirst() = when {
    isEmpty() -> this
    this[0].isLowerCase() -> this
    length == 1 -> toLowerCase()
    else -> this.substring(0, 1).toLowerCase() + this.substring(1)
}

private val WHITE_SPACE = Regex("\\s+")
fun String.normalize(): String{
    return this.trim()
        .replace(WHITE_SPACE, " ")
        .toLowerCase()
}


fun Any?.toDebugString(): String = StringUtil.toStringDebug(this)


//Stub: Convenience for restarting string extension calls for fluent handling of strings
fun String?.ss() = SString(this)

//or: Returns this string or alternative string if empty
infix fun String?.or(alt: String): String = this?.trim()?.ifEmpty { alt } ?: alt

//or: Returns this string or alternative returned from a function if empty
inline fun String?.or(altF: () -> String): String {
    val value = this?.trim() ?: ""
    return if (value.isEmpty()) altF() else value
}


//ifNull: Returns this string or alternative if null or empty
inline fun String?.onEmpty(f: () -> String): String {
    val value = this?.trim() ?: ""
    return if (value.isEmpty()) f() else value
}

@Suppress("IfThenToElvis")
inline fun String?.onEmptyNull(): String? {
    // Unlike onEmpty, this does not trim, so "  " is returned as it is.
    return if (this == null || this.isEmpty()) null else this
}

inline fun <T> String?.onNotEmpty(f: (String) -> T?): T? {
    // f gets the trimmed value. Text made only of whitespace gives null without calling f.
    val value = this?.trim() ?: return null
    return if (value.isEmpty()) null else f(value)
}

fun String?.isMissing() = this == null || this.trim().isEmpty()
fun String?.isNotMissing() = !this.isMissing()


/**
 * The !! throws if StringUtil.toFilename returns null.
 */
fun String.toFilename(): String = StringUtil.toFilename(this)!!


fun String.toFilePath(): String = StringUtil.toFilePath(this)!!


inline fun Pattern.onMatch(test: String, fullMatch: Boolean = false, onMatch: (Array<String>) -> Unit): Boolean {
    val matcher = matcher(test)
    val match = when {
        fullMatch -> matcher.matches()
        else -> matcher.find()
    }
    if (match) {
        // Every capture group must have taken part in the match, or the !! throws
        // NullPointerException. Index 0 holds the whole match.
        val groups = Array(matcher.groupCount() + 1) { it -> matcher.group(it)!! }
        onMatch(groups)
    }
    return match
}

inline fun Pattern.removeAllMatches(test: String, onMatch: (Array<String>) -> Unit): String {
    val matcher = matcher(test)
    var lastPos: Int = 0
    var searchPos = 0
    val result = StringBuilder()
    while (searchPos <= test.length && matcher.find(searchPos)) {
        val start = matcher.start()
        // Keeps the text between matches and leaves out the matched text, so onMatch sees each
        // removed part.
        result.append(test.substring(lastPos, start))
        val groups = Array(matcher.groupCount() + 1) { it -> matcher.group(it)!! }
        onMatch(groups)
        lastPos = matcher.end()
        searchPos = if (lastPos == start) lastPos + 1 else lastPos
    }
    result.append(test.substring(lastPos))
    return result.toString()
}

inline fun Pattern.onEachMatch(test: String, onMatch: (Array<String>) -> Unit) {
    val matcher = matcher(test)
    var lastPos = 0
    while (lastPos <= test.length && matcher.find(lastPos)) {
        val groups = Array(matcher.groupCount() + 1) { it -> matcher.group(it)!! }
        onMatch(groups)
        lastPos = if (matcher.end() == matcher.start()) matcher.end() + 1 else matcher.end()
    }
}


inline infix fun Pattern.matches(test: String): Boolean {
    return this.matcher(test).find()
}

inline infix fun Pattern.matchesFull(test: String): Boolean {
    return this.matcher(test).matches()
}

//  Compares two objects for being similar or the same after converting them to strings and making them lower-case
inline infix fun Any?.similar(other: Any?): Boolean {
    // Two nulls count as similar, but null and "" do not.
    return this?.toString()?.toLowerCase()?.trim() == other?.toString()?.toLowerCase()?.trim()
}

/**
 * The test is exact and case-sensitive. null never matches, because values holds no nulls.
 */
fun String?.isIn(vararg values: String): Boolean = values.contains(this)

fun <T> String?.findMatch(vararg options: T): T? {
    if (this == null) return null
    val test = this.toLowerCase()
    options.forEach {
        // The test ignores case and compares toString() forms. The first matching option wins.
        if (test == it.toString().toLowerCase()) return it
    }
    return null
}

//Apply a duplicate counter at the end of a file name, after a specified separator
// "file" becomes "file-2" ... "file-999" at default settings depending on startAt and padding.
fun String.incrementName(separator: String = "-", startAt: Int = 2, padding: Int = 0): String {
    // Only the part after the last separator is counted. "file-3" becomes "file-4". A suffix that
    // is not a number keeps the whole name, so "my-file" becomes "my-file-2".
    val (baseName, lastNum) = when (val num = this.tail(separator, -1)) {
        "" -> Pair(this, startAt)
        else -> try {
            Pair(this.head(separator, -1, true), num.toInt() + 1)
        } catch (ex: NumberFormatException) {
            Pair(this, startAt)
        }
    }
    return baseName + separator + StringUtil.padZeros(lastNum, padding)
}


operator fun StringBuilder.plusAssign(str:String) {
    this.append(str)
}

fun String.trimToMaxLength(maxChars: Int): String {
    return when {
        // A negative maxChars means no limit.
        maxChars < 0 -> this
        this.length <= maxChars -> this
        else -> this.subSequence(0, maxChars).toString()
    }
}
//Abbreviate: Returns an abbreviation of the string
fun String?.abbreviate(): String = SString.wrap(this).abbreviate().toStringOrEmpty()


// plural: returns the plural form unless count is 1
fun String.pluralize(count: Int, pluralForm: String? = null, singularIsPlural: Boolean = false): String =
    when {
        // Any count other than 1, including 0, takes the plural form.
        count == 1 -> this
        singularIsPlural -> this
        else -> pluralForm ?: this + 's'
    }


fun String?.isTrue(): Boolean {
    return StringUtil.isTrue(this)
}

fun String.surround(start: String, end: String? = null): String {
    // end is trimmed, and a blank or null end falls back to start: "x".surround("'") gives "'x'".
    val end = end.or(start)
    return start + this + end
}

fun String.plusIf(condition: Boolean, add: () -> String): String {
    return if (condition) this + add() else this
}
