/*
 * Writes any serializable value as JSON into a uniquely named file in the given store and hands
 * back its reference. The same reference later reads the file back, either parsed into a node tree
 * or as raw text.
 */
package welmevia.shared.json

import welmevia.shared.io.InputStreamMessages
import welmevia.shared.io.IoUtil
import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.node.SNode
import welmevia.shared.serialization.SyntaxedSerializer
import welmevia.shared.util.StringUtil

/**
 * Simple persistence of json to temporary storage.
 * Stores the json and returns a file reference allowing later retrieval of the json.
 */
class JsonStore(private val tempFileStore: FileStore, private val serializer: SyntaxedSerializer) {
    fun store(jsonSerializableData: Any?, baseName: String? = null): FileRef {
        // A non-empty cleaned base name becomes a prefix followed by a hyphen, giving
        // "<base>-<uuid>.json". A null or empty result gives just "<uuid>.json".
        val base = StringUtil.toFilename(baseName).let {
            if ((it ?: "").isNotEmpty()) {
                "$it-"
            } else ""
        }
        // The random uuid keeps files distinct even when callers reuse the same base name.
        val filename = "$base${StringUtil.uuid()}.json"
        val fileRef = FileRef(tempFileStore, filename)
        val jsonData = Json.serialize(jsonSerializableData)

        fileRef.createNewFrom(InputStreamMessages.fromString(jsonData))
        return fileRef
    }

    fun retrieveSNode(fileRef: FileRef): SNode {
        // Parses the stored text with the injected serializer, not with Json.
        return serializer.deserializeToNode(IoUtil.toString(fileRef.openInputStream()))
    }

    fun retrieveRaw(fileRef: FileRef): String? {
        // Returns the file contents without parsing them.
        return IoUtil.toString(fileRef.openInputStream())
    }


}
