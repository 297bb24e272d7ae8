/*
 * The kinds of change to a row, each paired with a short topic string.
 */
package welmevia.shared.jdbc.orm

enum class DbEvent(val topic: String) {
    INSERT("new"),
    UPDATE("update"),
    DELETE("delete"),
    UNDELETE("undelete");
}
