/*
 * Starts TaskServlet inside a JettyServer on a free port and reads its HTML views over HTTP: a
 * search by context, the list of task methods, a cancel action on an unknown id, and the stats
 * page with its link to host info. The servlet gets each collaborator through an InstanceFactory
 * over one TaskFixture. Its HTTP request factory throws IOException on any fetch.
 */
package welmevia.shared.task

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.http.HttpRequestFactory
import welmevia.shared.jetty.JettyServer
import welmevia.shared.util.ContextPath
import welmevia.shared.util.InstanceFactory
import java.io.IOException
import java.net.ServerSocket
import java.net.URL

class TaskServletTest {
    @Test
    fun `the task monitor in JettyServer lists the stored runs`() {
        val f = TaskFixture(TaskFixture.postgres(), Jobs())  // the search view counts hits with a window function: PostgreSQL
        val run = f.executor.submit("jobs.add", ContextPath("order", "7"), 2, 3).taskRunId
        val servlet = TaskServlet(InstanceFactory(f.registry), InstanceFactory(f.dao), InstanceFactory(f.executor),
            InstanceFactory(f.invoker), InstanceFactory(HttpRequestFactory { throw IOException("no fetch in tests") }), f.queueSet)
        // ServerSocket(0) is given a free port by the system and is closed at once; JettyServer
        // then binds that port number.
        val port = ServerSocket(0).use { it.localPort }
        val server = JettyServer(port)
        server.addHandler("/task", servlet)
        server.startup()
        try {
            // The context parameter is the URL-encoded form of "order/7", the same context used
            // for the submitted run.
            val page = URL("http://localhost:$port/task?view=search&context=order%2F7").readText()
            assertTrue(page.contains(run.value), page)
            val methods = URL("http://localhost:$port/task?view=methods").readText()
            assertTrue(methods.contains("jobs.flaky"), methods)

            // Appending "0" to a real id makes an id that the test expects to match no stored run,
            // so the cancel action must answer "not found".
            val cancel = URL("http://localhost:$port/task?action=Cancel_Task&taskRunId=${run.value}0").readText()
            assertTrue(cancel.contains("not found"), cancel)

            f.executor.runInCaller(true)
            f.executor.submit("jobs.add", ContextPath("order", "8"), 1, 1)  // a run attempt puts its host in the stats view
            val stats = URL("http://localhost:$port/task?view=stats").readText()
            // Takes the hostinfo link out of the stats HTML and turns its &amp; entities back into
            // & before requesting it.
            val hostInfoLink = Regex("href=\"([^\"]*view=hostinfo[^\"]*)\"").find(stats)!!.groupValues[1].replace("&amp;", "&")
            val hostInfo = URL("http://localhost:$port/task$hostInfoLink").readText()
            assertTrue(hostInfo.contains("Host Info") && !hostInfo.contains("Unknown host"), hostInfo)
        } finally {
            server.shutdown()
        }
    }
}
