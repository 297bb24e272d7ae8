/*
 * Never passes, so isValid is false for any alert holding it.
 */
package welmevia.downloader.status

internal object FalseCondition : Conditional() {
    override fun eval(criteria: Criteria): Boolean {
        return false
    }
}
