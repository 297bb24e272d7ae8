/*
 * Iterable wrapper over a fixed alert list; filter builds a new Alerts that keeps only alerts
 * whose conditions all pass.
 */
package welmevia.downloader.status

class Alerts(private val alerts: List<Alert>) : Iterable<Alert> {

    val count = alerts.size

    fun filter(criteria: Criteria): Alerts {
        return Alerts(alerts.filter { it.isValid(criteria) })
    }

    operator fun get(i: Int): Alert {
        return alerts[i]
    }

    override fun iterator(): Iterator<Alert> {
        return alerts.iterator()
    }

}
