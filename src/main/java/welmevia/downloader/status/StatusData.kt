/*
 * Parsed status payload: one splash plus the collection of alerts.
 */
package welmevia.downloader.status

class StatusData(
    val splash: Splash,
    val alerts: Alerts
)
