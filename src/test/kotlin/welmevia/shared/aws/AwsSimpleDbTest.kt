/*
 * Runs AwsSimpleDb against a local SimpleDB server started once for the class, its endpoint passed
 * through a system property. One test checks that signing covers values with spaces, reserved and
 * non-ASCII characters, and that a wrong secret gets a 403. The other checks that select and count
 * follow NextToken across pages.
 */
package welmevia.shared.aws

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.simpledb.SimpleDbStandIn
import welmevia.shared.http.CommonsHttpRequestFactory
import welmevia.shared.http.HttpCodeException

class AwsSimpleDbTest {
    companion object {
        private val standIn = SimpleDbStandIn("AKID", "SECRET")

        @BeforeAll @JvmStatic fun start() {
            // start(0) lets the server choose a free port, which goes into the endpoint the client
            // reads from this property.
            System.setProperty(AwsSimpleDb.ENDPOINT_PROPERTY, "http://localhost:${standIn.start(0)}/")
        }

        @AfterAll @JvmStatic fun stop() = standIn.stop()
    }

    /**
     * The default secret matches the pair the server was created with; any other secret makes the
     * request signatures fail.
     */
    private fun client(secret: String = "SECRET") = AwsSimpleDb(CommonsHttpRequestFactory(), "AKID", secret)

    @Test
    fun `requests are signed over every parameter, reserved and non-ASCII characters included`() {
        val db = client()
        db.createDomain("signing")
        val value = "a b*c~d/e+f=g&h 'é€😀'"
        db.newPut("signing", "item 1/é").apply { put("text", value) }.execute()
        assertEquals(listOf(value), db.getAttributes("signing", "item 1/é")["text"]!!.toList())
        // Single quotes in the value are doubled so it can sit inside the quoted literal of the
        // select.
        assertEquals(listOf("item 1/é"), db.select("select * from signing where text = '${value.replace("'", "''")}'").map { it["ItemName"]!![0] })

        val refused = assertThrows(HttpCodeException::class.java) { client("WRONG").getAttributes("signing", "item 1/é") }
        assertEquals(403, refused.statusCode)
        // A refused signature comes back as a plain HttpCodeException, not as the
        // AwsCheckFailedException subtype.
        assertFalse(refused is AwsCheckFailedException)
    }

    @Test
    fun `select and count follow NextToken over every page`() {
        val db = client()
        db.createDomain("paging")
        // The value n is written zero-padded to three digits, so string comparison and ordering
        // follow the numbers, e.g. 6 is stored as 006.
        for (i in 1..105) db.newPut("paging", "item%03d".format(i)).apply { setValue("n", 3, i) }.execute()

        val first = db.selectNaked("select itemName() from paging limit 40", null)
        // The first page of 40 ends with a NextToken; passing it back starts the next page at
        // item041.
        val token = Regex("<NextToken>([^<]+)</NextToken>").find(first)!!.groupValues[1]
        assertTrue(db.selectNaked("select itemName() from paging limit 40", token).contains("<Name>item041</Name>"))

        assertEquals(105, db.select("select * from paging").size)
        // The limit of 30 still yields all 100 matches, items 006 to 105, because select keeps
        // following NextToken.
        assertEquals((6..105).map { "item%03d".format(it) },
            db.select("select * from paging where n >= '006' order by n limit 30").map { it["ItemName"]!![0] })
        // count adds up the counts across pages the same way: 100 items have n above 005.
        assertEquals(100, db.count("select count(*) from paging where n > '005' limit 25"))
    }
}
