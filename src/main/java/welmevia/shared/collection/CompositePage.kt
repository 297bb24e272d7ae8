/*
 * Pages through first and then second as one sequence, with their hit counts summed.
 */
package welmevia.shared.collection

class CompositePage<T>(val first : Page<T>,val second : Page<T>) : Page<T>{

    var firstDone = false

    override fun getHitCount(): Int = first.hitCount + second.hitCount

    @Throws(Exception::class)
    override fun moveNext(): Boolean {
        if (first.moveNext()) {
            return true
        }
        else {
            // Records the switch so that getList reads from second from now on.
            firstDone = true
            return second.moveNext()
        }
    }

    override fun getList(): List<T> = if (!firstDone) first.list else  second.list

}
