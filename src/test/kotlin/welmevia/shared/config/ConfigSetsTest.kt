/*
 * Tests the layered configuration, starting with a command-line set parsed from defined flags,
 * options and argument sets. A standard loader stacks that set over system properties, environment
 * variables and an XML file. The remaining tests cover holders that notify listeners on a swap,
 * loaders that rebuild after reset, typed getters with defaults, and a file-backed set that writes
 * each value through.
 */
package welmevia.shared.config

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ConfigSetsTest {
    @AfterEach
    fun clear() {
        System.clearProperty(ConfigSets.CONFIG_FILENAME)
        System.clearProperty("app.mode")
    }

    /**
     * Defines -v/--verbose as a flag and -p/--port as an option with a value. It also defines two
     * argument sets: one takes a single positional value stored as input, and the other takes
     * none.
     */
    private fun cmdLine() = CmdLineConfigSet().apply {
        defineFlag('v', "verbose", "be verbose")
        defineOption('p', "port", "server port")
        defineArgSet("one file", "input")
        defineArgSet("nothing")
    }

    @Test
    fun `the standard set reads command line, system properties, environment and an XML file`(@TempDir dir: File) {
        val xml = File(dir, "app.config.xml")
        // Entries inside a section are keyed with the section name, so url becomes db.url. The
        // ${.url} reference points to url in the same section and resolves to jdbc:h2/pool. ${'$'}
        // writes a literal dollar sign into the Kotlin raw string.
        xml.writeText("""<config><entry key="port" value="80"/>
            <section name="db"><entry key="url" value="jdbc:h2"/><entry key="pool" value="${'$'}{.url}/pool"/></section></config>""")
        // The file: prefix lets the standard set find the XML file through this property.
        System.setProperty(ConfigSets.CONFIG_FILENAME, "file:" + xml.path)
        System.setProperty("app.mode", "test")
        val loader = ConfigSets.loadedStandardSet()
        // -vp combines both short names: v sets the flag, and p, last in the cluster, takes 8080
        // from the next argument. in.txt fills the input argument set.
        loader.setConfigSet(ConfigSets.CMDLINE_CONFIG, cmdLine().apply { processArgs(arrayOf("-vp", "8080", "in.txt")) })
        val config = loader.get()

        assertEquals(8080, config.getInt("port", 0)) // the command line overrides the file
        assertEquals(true, config.getBoolean("verbose", false))
        assertEquals("in.txt", config.getString("input", null))
        assertEquals("jdbc:h2/pool", config.getString("db.pool", null))
        // System properties appear under the javasys. prefix, and environment variables under
        // osenv.
        assertEquals("test", config.getString("javasys.app.mode", null))
        assertEquals(System.getenv("PATH"), config.getString("osenv.PATH", null))
    }

    @Test
    fun `command line forms and their errors`() {
        // --port=9 gives the option its value inline, and -- ends option parsing, so -x is read as
        // the positional input.
        val long = cmdLine().apply { processArgs(arrayOf("--verbose", "--port=9", "--", "-x")) }
        assertEquals("9", long.getString("port", null))
        assertEquals("-x", long.getString("input", null))
        assertNull(cmdLine().parseArgs(arrayOf()))
        assertThrows<UnknownCmdLineOptionException> { cmdLine().processArgs(arrayOf("-q")) }
        // A flag takes no value, so --verbose=1 is refused.
        assertThrows<BadCmdLineOptionException> { cmdLine().processArgs(arrayOf("--verbose=1")) }
        // p needs a value but is not last in -pv, so the cluster is refused.
        assertThrows<BadCmdLineOptionException> { cmdLine().processArgs(arrayOf("-pv", "1")) }
        // Two positional values fit neither argument set.
        assertThrows<UnknownCmdLineArgumentSetException> { cmdLine().processArgs(arrayOf("a", "b")) }
    }

    @Test
    fun `an empty argument is taken as a positional value`() {
        // An empty string is not parsed as an option; it fills input.
        assertTrue(cmdLine().apply { processArgs(arrayOf("")) }.containsLocalKey("input"))
    }

    @Test
    fun `a set swapped into a holder tells the holder's listeners`() {
        val holder = ConfigSetHolder("cmd")
        val seen = mutableListOf<String?>()
        // The listener receives the new set and records its port, so seen shows what the holder
        // passed on.
        holder.addChangeListener { seen += it.getString("port", null) }
        holder.setConfigSet(MutableConfigSet().apply { set("port", "9") })
        assertEquals(listOf<String?>("9"), seen)
    }

    @Test
    fun `after reset the loader builds its sets again`() {
        val built = intArrayOf(0)
        val loader = ConfigSetLoader()
        // Each load increments built, so the value of n shows how often the loader has run: once
        // for the first get() and again after reset().
        loader.addConfigSet("file").addLoader { MutableConfigSet().apply { set("n", "${++built[0]}") } }
        assertEquals("1", loader.get().getString("n", null))
        loader.reset()
        assertEquals("2", loader.get().getString("n", null))
    }

    @Test
    fun `values convert with defaults and required keys fail when missing`() {
        val config = MutableConfigSet().apply { set("n", "x"); set("b", "No"); set("blank", " ") }
        // x is not a number, so the default 3 is returned; No is read as false; and a blank value
        // counts as absent, giving the default d.
        assertEquals(3, config.getInt("n", 3))
        assertEquals(false, config.requireBoolean("b"))
        assertEquals("d", config.getString("blank", "d"))
        // The require methods treat a value that does not convert like a missing one.
        assertThrows<MissingRequiredException> { config.requireInt("n") }
        assertThrows<MissingRequiredException> { config.requireString("absent") }
    }

    @Test
    fun `a file-backed set writes each value through and a new set reads them back`(@TempDir dir: File) {
        val file = File(dir, "override.properties")
        // The chain supplies the path under override.file, which FileMutableConfigSet looks up to
        // find its file.
        val chain = MutableConfigSet(mapOf("override.file" to file.path))
        FileMutableConfigSet("override.file", chain).set("db.user", "x y")
        // A fresh set over the same file reads the value back with its space intact, so set()
        // wrote to the file and not only to memory.
        assertEquals("x y", FileMutableConfigSet("override.file", chain).getString("db.user", null))
    }
}
