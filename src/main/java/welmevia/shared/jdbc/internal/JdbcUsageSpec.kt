/*
 * Marks whether a connection is requested for read-only or read-write use.
 */
package welmevia.shared.jdbc.internal

enum class JdbcUsageSpec(@JvmField val isReadOnly: Boolean) {
    READONLY(true),
    READWRITE(false)
}
