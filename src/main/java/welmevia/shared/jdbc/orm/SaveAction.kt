/*
 * Tells callers whether an upsert inserted a row or updated one.
 */
package welmevia.shared.jdbc.orm

enum class SaveAction {
    UPDATE, INSERT
}
