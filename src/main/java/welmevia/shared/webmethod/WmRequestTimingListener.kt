package welmevia.shared.webmethod

import welmevia.shared.json.Json
import welmevia.shared.string.extensions.isTrue
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kotlin.jvm.JvmField
import org.apache.log4j.Logger

/**
 * An {@link WmRequestListener} which tracks the time taken to service a request and adds a
 * response header with the duration and an instance id. It is enabled by the client setting the
 * ENABLE_METRICS_HEADER request header to <code>true</code>.
*/
class WmRequestTimingListener(val instanceId: String): WmRequestListener {
    var startTime: Long = 0
    var endTime: Long = startTime

    override fun beforeRequest(request: HttpServletRequest, response: HttpServletResponse) {
        if (request.getHeader(ENABLE_METRICS_HEADER).isTrue()) {
            // Set only when the metrics header is true; otherwise it keeps its previous value.
            startTime = System.currentTimeMillis()
            request.setAttribute(START_TIME_ATTRIBUTE, startTime)
        }
    }

    override fun afterRequest(request: HttpServletRequest, response: HttpServletResponse) {
        if (request.getHeader(ENABLE_METRICS_HEADER).isTrue()) {
            val requestEndTime: Long = System.currentTimeMillis()
            endTime = requestEndTime
            val requestStartTime: Long = request.getAttribute(START_TIME_ATTRIBUTE) as? Long ?: startTime
            // Milliseconds, e.g. start 1000 and end 1250 give 250. The header is checked
            // separately here and in beforeRequest.
            val responseTime: Long = requestEndTime - requestStartTime
            val metricsData: Map<String, Any> = mapOf("responseTimeMs" to responseTime, "instanceId" to instanceId)
            // A JSON object with responseTimeMs and instanceId, added as a header.
            response.addHeader(METRICS_RESPONSE_HEADER, Json.serialize(metricsData))
        }
    }

    companion object {
        @JvmField
        val ENABLE_METRICS_HEADER = "DFS-Wm-EnableMetrics"
        @JvmField
        val METRICS_RESPONSE_HEADER = "DFS-Wm-Metrics"
        private val START_TIME_ATTRIBUTE = WmRequestTimingListener::class.java.name + ".startTime"
        val log: Logger = Logger.getLogger(WmRequestTimingListener::class.java)!!
    }
}
