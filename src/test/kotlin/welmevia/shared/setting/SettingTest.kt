/*
 * Tests SettingStore and FileStoreKeyValueStore. SettingStore reads a class's setting under its
 * @Setting key and falls back to the annotation's default JSON when nothing is stored. Each put or
 * clear is reported to the change listener given at construction. FileStoreKeyValueStore keeps
 * string values as entries of a file store in a temporary directory.
 */
package welmevia.shared.setting

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import welmevia.shared.io.filestore.DirFileStore
import welmevia.shared.keyvaluestore.FileStoreKeyValueStore
import welmevia.shared.serialization.Serializer
import welmevia.shared.serialization.Syntax
import welmevia.shared.serialization.SyntaxedSerializer
import welmevia.shared.transform.DataVal
import welmevia.shared.transform.TransformDiContext
import java.nio.file.Files

class SettingTest {
    @Setting(key = "mail", def = """{"host":"localhost","port":25}""")
    @DataVal
    data class MailSettings(@DataVal(name = "host") val host: String, @DataVal(name = "port") val port: Int)

    @Test
    fun `settings defined by annotation are stored and read`() {
        val changes = mutableListOf<String>()
        val store = SettingStore(SyntaxedSerializer(Serializer(TransformDiContext.LOCATOR), Syntax.JSON),
            { _, owner, key, last, new -> changes += "$owner $key $last -> $new" }, "acct1", mapOf("other" to "1"))
        assertEquals(MailSettings("localhost", 25), store.getSetting(MailSettings::class.java))
        store.putSetting(MailSettings::class.java, MailSettings("smtp.example.com", 587))
        assertEquals(MailSettings("smtp.example.com", 587), store.getSetting(MailSettings::class.java))
        /**
         * Putting null removes the stored value, so the default returns.
         */
        store.putSetting(MailSettings::class.java, null)
        assertEquals(MailSettings("localhost", 25), store.getSetting(MailSettings::class.java))
        /**
         * Only the put and the clear were reported; reads report nothing.
         */
        assertEquals(2, changes.size)
        /**
         * After the clear, only the "other" key the store started with is left.
         */
        assertEquals(listOf("other"), store.values.map { it.first })
    }

    @Test
    fun `FileStoreKeyValueStore puts and gets`() {
        val kv = FileStoreKeyValueStore(DirFileStore(Files.createTempDirectory("kv").toFile()))
        kv.put("logs/today", "one")
        kv.put("logs/today", "two")
        assertEquals("two", kv.get("logs/today"))
        // putAndGet returns the earlier value when the key exists, and the new value for a fresh
        // key.
        assertEquals("two", kv.putAndGet("logs/today", "three"))
        assertEquals("new", kv.putAndGet("fresh", "new"))
        // The "/" in a key becomes "_" in the listed names.
        assertEquals(listOf("fresh", "logs_today"), kv.list().sorted())
        kv.remove("fresh")
        assertFalse(kv.exists("fresh"))
        assertNull(kv.get("fresh"))
    }
}
