/*
 * Round-trips a Config through its file in a temp folder: values set and saved, or the location
 * set, which saves by itself, come back on a fresh load, and keys not in the file take the
 * ConfDefaults values.
 */
package welmevia.downloader.config

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Settings saved to the config file and read back at the next start. */
class ConfigTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `settings are saved to the config file and read back, defaults fill what is missing`() {
        val file = File(dir, "data/app.config")
        val defaults = ConfDefaults(File(dir, "Downloads"), 4)
        val config = Config(file, defaults).load()
        assertEquals(4, config.downloadThreads.value)

        config.downloadThreads.value = 6
        config.proxyHostPort.value = "proxy.local:3128"
        config.save()
        config.downloadLocation.value = File(dir, "elsewhere") // saved on change
        val text = file.readText()

        val next = Config(file, defaults).load()
        assertEquals(File(dir, "elsewhere").absoluteFile, next.downloadLocation.value)
        assertEquals(6, next.downloadThreads.value)
        assertEquals("proxy.local:3128", next.proxyHostPort.value)
        // Loading, which sets the location too, leaves the file as it was.
        assertEquals(6, Config(file, defaults).load().downloadThreads.value)

        // An empty proxy drops its key from the file instead of storing an empty value; the
        // earlier text is only the failure message.
        next.proxyHostPort.value = ""
        next.save()
        assertFalse(file.readText().contains("proxy"), text)
        assertEquals("", Config(file, defaults).load().proxyHostPort.value)

        // A non-numeric thread count makes load throw instead of falling back to the default.
        file.writeText("download-threads=many\n")
        assertThrows(ConfigException::class.java) { Config(file, defaults).load() }
    }
}
