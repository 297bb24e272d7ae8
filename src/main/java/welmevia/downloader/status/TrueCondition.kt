/*
 * Condition that holds for every criteria; used for a literal true.
 */
package welmevia.downloader.status

object TrueCondition : Conditional() {
    override fun eval(criteria: Criteria): Boolean {
        return true
    }
}
