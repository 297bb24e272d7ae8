/*
 * Produces the next version value from the current one, which may be null.
 */
package welmevia.shared.dynamodb

interface DyVersionAction {

    fun increment(current: Any?): Any

}
