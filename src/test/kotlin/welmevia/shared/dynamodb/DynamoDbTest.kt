/*
 * Tests the DynamoDB layer against a local server, using table mappings for Item and Reading. It
 * covers creating tables on first use, inserts, versioned updates and saves, queries and scans
 * with filters and paging, composite range keys and table-name prefixes. Each test uses its own
 * item ids, so the tests can share the tables in any order.
 */
package welmevia.shared.dynamodb

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.dao.DaoDuplicateValueException
import welmevia.shared.dao.DaoValueException
import welmevia.shared.dao.DaoVersionException
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import welmevia.shared.di.MutableDiContext
import welmevia.shared.transform.TransformDiContext

/** Runs against dynalite (.ci/services/dynalite.sh); its port comes from dynalite.port or DYNALITE_PORT. */
class Item(var id: String = "", var owner: String = "", var name: String? = null, var count: Int = 0, var version: Int? = null)

/**
 * Mapping for Item: id is the hash key, and version is incremented by updates and saves. The
 * byOwner index lists an owner's items ordered by count, with all attributes copied.
 */
object Items {
    /**
     * Putting the current time in the group name gives every run fresh tables.
     */
    val GROUP = DyMapping.group("t" + System.currentTimeMillis())
    val TABLE = DyMapping.table<Item>(GROUP, "Items")
    val ID = DyMapping.column(TABLE, "id").build()
    val OWNER = DyMapping.column(TABLE, "owner").build()
    val NAME = DyMapping.column(TABLE, "name").build()
    val COUNT = DyMapping.column(TABLE, "count").build()
    val VERSION = DyMapping.column(TABLE, "version").versionIncrementingInt().build()
    val PRIMARY = DyMapping.primaryIndex(TABLE).hash(ID).build()
    val BY_OWNER = DyMapping.secondaryIndex(TABLE, "byOwner").hash(OWNER).range(COUNT).projectAll().build()

    init {
        DyMapping.factory(TABLE)
    }
}

/**
 * All parameters have defaults, so Kotlin also gives the class a no-argument constructor.
 */
class Reading(var id: String = "", var at: Long = 0, var seq: Int = 0)

object Readings {
    val TABLE = DyMapping.table<Reading>(Items.GROUP, "Readings")
    val ID = DyMapping.column(TABLE, "id").build()
    val AT = DyMapping.column(TABLE, "at").build()
    val SEQ = DyMapping.column(TABLE, "seq").build()
    /**
     * The range key is built from at and then seq.
     */
    val PRIMARY = DyMapping.primaryIndex(TABLE).hash(ID).range(AT, SEQ).build()

    init {
        DyMapping.factory(TABLE)
    }
}

/**
 * The port comes from the dynalite.port property, then the DYNALITE_PORT variable, then 4567.
 */
fun localDriver(): DynamoDbDriver = DynamoDbDriver.toLocal(
        (System.getProperty("dynalite.port") ?: System.getenv("DYNALITE_PORT") ?: "4567").toInt())

class DynamoDbTest {
    private val db = DynamoDb(TransformDiContext.LOCATOR, localDriver())

    @Test
    fun `a program's DI context reaches the server named by aws dynamodb endpoint`() {
        // DynamoDbDiContext takes the endpoint from this system property, so it is set before any
        // session resolves DynamoDb.
        System.setProperty(DynamoDbDiContext.ENDPOINT_PROPERTY, "http://localhost:" + (System.getProperty("dynalite.port") ?: System.getenv("DYNALITE_PORT") ?: "4567"))
        val context = MutableDiContext(DynamoDbTest::class.java, "dy", DynamoDbDiContext.build("test"), TransformDiContext.build("test")).apply {
            // The DI-built client needs a credentials provider; fixed values serve for the local
            // server.
            registerSingleton(AWSCredentialsProvider::class.java, object : DiFactory<AWSCredentialsProvider>() {
                override fun newInstance(session: DiSession) = AWSStaticCredentialsProvider(BasicAWSCredentials("local", "local"))
            })
        }
        context.newSession("dy").use { it.getInstance(DynamoDb::class.java).insert(Items.TABLE, Item("di", "dan")) }
        // Reading the item back with the test's own client shows both clients reach the same
        // server.
        assertEquals("dan", db.fetchBean(Items.TABLE, Item::class.java, "di")!!.owner)
    }

    @Test
    fun `a mapped table is created, written, read, updated under conditions and deleted`() {
        db.insert(Items.TABLE, Item("a", "ann", "first", 1))
        // A second insert with the same id is refused instead of overwriting.
        assertThrows(DaoDuplicateValueException::class.java) { db.insert(Items.TABLE, Item("a", "bob")) }

        val item = db.fetchBean(Items.TABLE, Item::class.java, "a")!!
        assertEquals("ann", item.owner)
        assertEquals("first", item.name)

        // The version column guards the update: the stored version must still be the one read.
        item.name = "second"
        db.update(Items.TABLE, item)
        // The item came back without a version, and update() set it to 1 on the bean.
        assertEquals(1, item.version)
        val stale = Item("a", "ann", "stale", 1, null)
        // stale carries no version while the store holds 1, so the condition fails.
        assertThrows(DaoValueException::class.java) { db.update(Items.TABLE, stale) }

        // save() puts the whole item when the stored version matches, else DaoVersionException.
        db.save(Items.TABLE, item)
        assertEquals(2, db.fetchBean(Items.TABLE, Item::class.java, "a")!!.version)
        assertThrows(DaoVersionException::class.java) { db.save(Items.TABLE, item) }

        db.deleteById(Items.TABLE, "a")
        assertNull(db.fetch(Items.TABLE, "a"))
        assertTrue(db.driver.listTables().contains(Items.TABLE.name))
    }

    @Test
    fun `queries by key and by index, scans with a filter and pages through the results`() {
        // Inserts five items of owner quinn with counts 1 to 5; the third is named m3 and the
        // others n1, n2, n4 and n5.
        for (i in 1..5) db.insert(Items.TABLE, Item("q$i", "quinn", (if (i == 3) "m" else "n") + i, i))
        assertEquals(listOf("m3"), db.query(Items.PRIMARY).hashEq("q3").invoke(Item::class.java).map { it.name })

        // Index pages of two items in range order, filtered; forAll walks every page.
        val query = db.query(Items.BY_OWNER).hashEq("quinn").limit(2).reversed()
        query.where(Items.NAME).beginsWith("n")
        val counts = mutableListOf<Int>()
        query.invoke(Item::class.java).forAll { counts += it.count }
        assertEquals(listOf(5, 4, 2, 1), counts)

        // Of quinn's items, only counts 1 and 5 pass the OR group; the ids are sorted because scan
        // order is not defined.
        val scan = db.scan(Items.TABLE).limit(2)
        scan.where(Items.OWNER).eq("quinn")
        scan.whereOr().apply { where(Items.COUNT).lt(2); where(Items.COUNT).gt(4) }
        val first = scan.invoke(Item::class.java)
        // hasNext() is checked on the first page, which holds at most two items.
        assertTrue(first.hasNext())
        val ids = mutableListOf<String>()
        first.forAll { ids += it.id }
        assertEquals(listOf("q1", "q5"), ids.sorted())
    }

    @Test
    fun `a composite range key orders negative and long numbers as numbers`() {
        // Negative values and values past the Int range, inserted out of order, must come back in
        // numeric order: -2, -1, 9000000000, 12345678901.
        val ats = listOf(12_345_678_901L, -1L, 9_000_000_000L, -2L)
        ats.forEachIndexed { i, at -> db.insert(Readings.TABLE, Reading("r", at, i)) }
        assertEquals(ats.sorted(), db.query(Readings.PRIMARY).hashEq("r").invoke(Reading::class.java).map { it.at })
    }

    @Test
    fun `table names go through the context's transform`() {
        // Table names starting with the group name get the prefix dev, and * gives every other
        // name the prefix other.
        val prefixed = DyTableNameTransforms.startsWithLookup().apply {
            addStartsWithToPrefix(Items.GROUP.name, "dev")
            addStartsWithToPrefix("*", "other")
        }
        val devDb = DynamoDb(TransformDiContext.LOCATOR, localDriver(), context = DyContext(TransformDiContext.LOCATOR, prefixed))
        devDb.insert(Items.TABLE, Item("p", "pat"))
        // ensureTableExists returns the translated name under which the table was created.
        assertEquals("dev.${Items.TABLE.name}", devDb.ensureTableExists(Items.TABLE))
        assertTrue(devDb.driver.listTables().contains("dev.${Items.TABLE.name}"))
        // The same item is not in the table under its own name.
        assertNull(db.fetch(Items.TABLE, "p"))
        assertEquals("other.x.T", prefixed.translateTableName("x.T"))
        assertEquals("T", DyTableNameTransforms.passthrough().translateTableName("T"))
    }
}
