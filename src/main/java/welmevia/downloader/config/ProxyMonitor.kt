/*
 * Keeps the JVM's HTTP and HTTPS proxy system properties in step with the proxyHostPort setting.
 * monitor applies the current value once and then again on each change. Host and port come from
 * head and tail on ":", and a blank value sets both to empty strings.
 */
package welmevia.downloader.config

import welmevia.downloader.util.Log
import welmevia.downloader.util.head
import welmevia.downloader.util.tail

object ProxyMonitor {

    fun monitor(config: Config) {
        config.proxyHostPort.onChange { _, new -> updateProxy(new) }
        updateProxy(config.proxyHostPort.value)
    }

    private fun updateProxy(value: String) {
        try {
            val (host, port) = if (value.isNotBlank()) {
                val host = value.head(":")
                val port = value.tail(":")
                // A non-integer port throws here before any property is set, so the previous proxy
                // stays and only a warning is logged.
                port.toInt() // validate port
                Log.info("Set proxy host[$host] port[$port]")
                host to port
            } else {
                Log.info("Set proxy (empty)")
                "" to ""
            }

            System.setProperty("http.proxyHost", host)
            System.setProperty("http.proxyPort", port)
            System.setProperty("https.proxyHost", host)
            System.setProperty("https.proxyPort", port)
        } catch (e: Exception) {
            Log.warn("Unable to set http proxy", e)
        }
    }

}
