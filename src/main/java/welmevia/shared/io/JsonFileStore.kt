/*
 * Saves items as new JSON files in a store, each under a freshly generated name, and returns the
 * JsonFile for later loading.
 */
package welmevia.shared.io

import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.string.extensions.div
import welmevia.shared.transform.Transformer
import welmevia.shared.util.StringUtil

class JsonFileStore(
    val transformer: Transformer,
    val store: FileStore
) {
    fun saveNew(item: Any, ref: String? = null): JsonFile {
        // The name chains ref, "_", a compact UUID, "." and the syntax's extension through div;
        // ref may be null.
        val filename = ref.div("_")
            .div(StringUtil.uuidCompact())
            .div(".").div(syntax.mimeType.ext())
        val file = JsonFile(transformer, FileRef(store, filename))
        file.save(item)
        return file
    }
}
