/*
 * Starts SimpleDbWebConsole on a daemon thread against a local SimpleDB server holding two items.
 * It then posts a select through the console's form and checks that the page echoes the query and
 * shows only the matching item, as escaped XML.
 */
package welmevia.shared.aws

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.simpledb.SimpleDbStandIn
import welmevia.shared.http.CommonsHttpRequestFactory
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class SimpleDbWebConsoleTest {
    /**
     * Posts the form and returns the response body. While the connection is refused, it retries
     * every 100 ms, up to 100 times, because the console starts in the background; after about ten
     * seconds it fails.
     */
    private fun post(url: String, form: String): String {
        repeat(100) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.outputStream.use { it.write(form.toByteArray()) }
                return connection.inputStream.reader().readText()
            } catch (e: java.net.ConnectException) { Thread.sleep(100) }
        }
        error("no answer from $url")
    }

    @Test
    fun `a select typed into the form shows the matching items`() {
        val standIn = SimpleDbStandIn("AKID", "SECRET")
        System.setProperty(AwsSimpleDb.ENDPOINT_PROPERTY, "http://localhost:${standIn.start(0)}/")
        try {
            val db = AwsSimpleDb(CommonsHttpRequestFactory(), "AKID", "SECRET")
            db.createDomain("people")
            db.newPut("people", "ann").apply { put("city", "Oslo") }.execute()
            db.newPut("people", "bob").apply { put("city", "Rome") }.execute()
            // A daemon thread, so the console, which this test never stops, does not keep the JVM
            // alive.
            Thread { SimpleDbWebConsole.main("AKID", "SECRET") }.apply { isDaemon = true }.start()

            val sql = "select * from people where city = 'Oslo'"
            // The console answers at port 9000 on /db and takes the query from the URL-encoded sql
            // field.
            val page = post("http://localhost:9000/db", "sql=" + URLEncoder.encode(sql, "UTF-8"))
            assertTrue(page.contains("name=sql>$sql</textarea>"), page)
            // Results appear HTML-escaped, with ann's Name element in them and nothing about bob.
            assertTrue(page.contains("&lt;Name&gt;ann\n&lt;/Name&gt;"), page)
            assertFalse(page.contains("bob"), page)
        } finally {
            standIn.stop()
        }
    }
}
