/*
 * Exception type carrying only a message, used to signal failures.
 */
package welmevia.shared.util

class Failure(message: String) : Exception(message) {
}
