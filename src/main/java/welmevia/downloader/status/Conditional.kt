/*
 * Base for alert conditions, each tested against a Criteria snapshot.
 */
package welmevia.downloader.status

sealed class Conditional {
    abstract fun eval(criteria: Criteria): Boolean
}
