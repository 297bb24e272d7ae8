/*
 * Builds a database from a psql script, moves it from an empty schema to version v1 through
 * DbApplication, and extracts rows back as INSERT text. The script is written to a temporary
 * folder, PostgresScriptProcessor creates the database, and the application defines both schemas,
 * with v1 naming the script and an extractor set. The test drops the created database at the end
 * from a session on the base connection spec. A second test runs a script from a folder given as a
 * relative path.
 */
package welmevia.shared.jdbc.migration

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import welmevia.shared.jdbc.TestDbs
import welmevia.shared.jdbc.driver.postgres.PostgresScriptProcessor
import java.io.File
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path

class MigrationTest {

    @Test
    fun `script applied to an empty database, then an extractor reads the tables back`(@TempDir dir: File) {
        File(dir, "v1.sql").writeText("""
            CREATE TABLE schema_version (name VARCHAR(20) PRIMARY KEY);
            INSERT INTO schema_version VALUES ('v1');
            CREATE TABLE owner (id SERIAL PRIMARY KEY, name VARCHAR(40));
            CREATE TABLE pet (id SERIAL PRIMARY KEY, owner_id INT REFERENCES owner(id), name VARCHAR(40));
            INSERT INTO owner(name) VALUES ('ann'), ('bob');
            INSERT INTO pet(owner_id, name) VALUES (1, 'rex'), (2, 'kit'), (1, 'tom');
        """.trimIndent())
        val processor = PostgresScriptProcessor("psql", dir.path)
        val spec = processor.createDb(TestDbs.pg, TestDbs.unique("migr"))

        // The query given here reads the current version; the script inserts 'v1' into
        // schema_version, which matches the name of the v1 schema checked below.
        val app = DbApplication("test", "SELECT name FROM schema_version")
        val empty = app.defineSchema("empty", emptyList(), JdbcExtractorSetBuilder.NULL)
        // Extractor set for v1: pet rows joined from owner_id to owner.id with a name parameter,
        // and owner rows filtered by their own name.
        val v1 = app.defineSchema(empty, "v1", listOf("v1.sql")) { set ->
            set.add("pet").join("owner_id", "id", "owner").parameter("name")
            set.add("owner", "T0.name = ?")
            set
        }

        TestDbs.sessions(spec).open("migrate").use { db ->
            val conn = db.writeConnection
            // The instance starts at the empty schema, so alterSchemaTo has to run the script that
            // leads to v1.
            val instance = DbInstance(app.context, empty, spec, conn)
            instance.alterSchemaTo(processor, v1)
            assertEquals(v1, app.getSchemaVersion(conn))

            val out = StringWriter()
            // Extracting for the first owner's name gives owner 1 and its pets 1 and 3; pet 2
            // belongs to owner 2 and is left out.
            app.getInstance(spec, conn).toBatch().extract(out, "ann")
            val inserts = out.toString().lines().filter { it.startsWith("INSERT") }
            assertEquals(listOf(
                "INSERT INTO owner(id,name) VALUES (1,'ann');",
                "INSERT INTO pet(id,owner_id,name) VALUES (1,1,'rex');",
                "INSERT INTO pet(id,owner_id,name) VALUES (3,1,'tom');"), inserts)
        }
        // The drop runs in a new session on TestDbs.pg after the migrate session has closed, since
        // PostgreSQL does not drop the database a connection is using.
        TestDbs.sessions(TestDbs.pg).open("drop").use { it.writeConnection.executeCommand("DROP DATABASE ${spec.dbname}") }
    }

    @Test
    fun `a script folder given relative to the working directory`() {
        // The folder is created under the relative path target, so the processor gets a path
        // relative to the working directory.
        val dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "scripts").toFile()
        File(dir, "v0.sql").writeText("SELECT 1;")
        PostgresScriptProcessor("psql", dir.path).runScript(TestDbs.pg, "v0.sql")
        dir.deleteRecursively()
    }
}
