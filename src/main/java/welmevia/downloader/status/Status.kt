/*
 * Contract for a status source: wait for loading, read splash, alert and confirmation.
 */
package welmevia.downloader.status

interface Status {
    fun waitUntilLoaded()
    val splash: Splash?
    val alert: Alert?
    var userConfirmed: Boolean
}
