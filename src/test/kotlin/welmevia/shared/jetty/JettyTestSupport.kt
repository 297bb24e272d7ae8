package welmevia.shared.jetty

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** Starts a JettyServer on a free port of this machine after [setup] has added its handlers. */
fun startJetty(setup: (JettyServer) -> Unit): JettyServer {
    val server = JettyServer(ServerSocket(0).use { it.localPort })
    setup(server)
    server.startupFindUnusedPort()
    return server
}

val JettyServer.url get() = "http://localhost:$port"

/** Status and body of one plain HTTP call. */
fun http(method: String, url: String, body: String? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = method
    headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
    if (body != null) {
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return c.responseCode to (stream?.use { it.readBytes().decodeToString() } ?: "")
}
