/*
 * Splits strings around the first or last occurrence of a token, returning an empty string when
 * the token is absent.
 */
package welmevia.downloader.util

inline fun String.head(token : String) = indexOf(token).let { if (it < 0) "" else substring(0, it) }

inline fun String.tail(token : String) = indexOf(token).let { if (it < 0) "" else substring(it + token.length) }
/**
 * Also returns the whole string when the token sits at index zero, since head is then empty too.
 */
inline fun String.headOrAll(token : String) = head(token).let { if (it.isEmpty()) this else it }

inline fun String.headLast(token : String) = lastIndexOf(token).let { if (it < 0) "" else substring(0, it) }

inline fun String.tailLast(token : String) = lastIndexOf(token).let { if (it < 0) "" else substring(it + token.length) }

fun String.toBuilder() = StringBuilder(this)
