/*
 * Maps platform names to constants after lowercasing, so "Windows" matches WIN; match throws
 * IllegalArgumentException when no alias fits.
 */
package welmevia.downloader

enum class Platform(vararg values: String) {
    MAC("m", "mac", "macos"),
    WIN("w", "win", "windows"),
    LIN("l", "lin", "linux");

    private val values: Array<out String> = values

    fun matches(name: String) = values.contains(name.lowercase())

    companion object {
        fun match(name: String): Platform {
            return values().firstOrNull { it.matches(name) } ?: throw IllegalArgumentException("No such Platform: $name")
        }
    }
}
