/*
 * Lists three constants, LEFT, BOTH and RIGHT, with no behavior attached.
 */
package welmevia.shared.collection.extensions

enum class ReduceTo{ LEFT, BOTH, RIGHT }
