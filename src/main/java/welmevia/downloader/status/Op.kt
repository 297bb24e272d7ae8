package welmevia.downloader.status

/**
 * The comparison operator of a showIf condition, e.g. the ">=" of "version >= 1.2.0". The
 * criteria's value is the left operand and the condition's value the right one.
 */
enum class Op(vararg tokens: String) {
    LT("<"),
    LE("<="),
    EQ("=", "=="),
    NE("!=", "<>"),
    GE(">="),
    GT(">");

    private val tokens: Array<out String> = tokens

    fun <T : Comparable<T>> eval(left: T, right: T): Boolean {
        val c = left.compareTo(right)
        return when (this) {
            LT -> c < 0
            LE -> c <= 0
            EQ -> c == 0
            NE -> c != 0
            GE -> c >= 0
            GT -> c > 0
        }
    }

    companion object {
        fun match(token: String): Op {
            // An unknown operator throws instead of returning null.
            return values().firstOrNull { it.tokens.contains(token) } ?: throw IllegalArgumentException("No such Op: $token")
        }
    }
}
