/*
 * Marker interface with no members, so implementing it adds no behavior.
 */
package welmevia.shared.util

interface SingleValue
