/*
 * Carries whether a DyUpdate invocation reported success.
 */
package welmevia.shared.dynamodb

class DyUpdateResult(val success: Boolean)
