/*
 * Extension helpers for CloudSearch. toSearchValue renders a value as a query literal, leaving
 * booleans and numbers bare and single-quoting dates and other values. tokenizeForTextField puts
 * the original string first, followed by the extra tokens that tokenize finds.
 */
@file:JvmName("AwsCloudSearchServiceKt")

package welmevia.shared.aws.cloudsearch

import welmevia.shared.util.DateUtil
import welmevia.shared.util.StringUtil
import java.util.Date

fun Any?.toSearchValue(): String? {
    return when (this) {
        null -> null
        is Boolean -> "$this"
        is Int -> "$this"
        is Long -> "$this"
        is Date -> "'${DateUtil.toStringIETFRFC3339(this)}'"
        else -> "'${StringUtil.escape(this.toString(), '\\', "'\\")}'"
    }
}

fun String.tokenizeForTextField(): String {
    val thisPlusTokens: MutableList<String> = ArrayList<String>(this.tokenize())
    thisPlusTokens.add(0, this)
    return thisPlusTokens.joinToString(" ")
}

fun String.tokenize(): List<String> {
    val tokens = HashSet<String>(StringUtil.tokenize(this))
    tokens.addAll(this.split("\\W+".toRegex()))
    val simpleWords: HashSet<String> = HashSet(
            this.replace("[\\.\\!\\?\\-]".toRegex(), " ")
                    .split("\\s+".toRegex()))
    // Drops any token equal to a whitespace-separated word once . ! ? - are turned into spaces.
    // For example, "it's" keeps "it" and "s", while "well-known" loses "well" and "known".
    return ArrayList(tokens).filter { !simpleWords.contains(it)  }
}
