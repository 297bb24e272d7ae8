/*
 * Stores one object as JSON behind a FileRef. save converts the item to an SModel with the
 * transformer, serializes it with the shared syntax and writes it as text. load reverses this into
 * the requested type. For its own serialization the object is just its file reference, and
 * deserialize rebuilds it with the node's transformer.
 */
package welmevia.shared.io

import welmevia.shared.io.filestore.FileRef
import welmevia.shared.node.SModel
import welmevia.shared.node.SNode
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.serialization.Serialize
import welmevia.shared.transform.Transformer

import kotlin.jvm.JvmStatic
import kotlin.reflect.KClass

@Serialize
class JsonFile(
    val transformer: Transformer,
    val fileRef: FileRef
) {
    fun save(item: Any) {
        val model = transformer.transformTo(item, SModel::class.java)
        val data = syntax.serialize(model)
        fileRef.createNewTxt(data, syntax.mimeType.type)
    }

    fun <T : Any> load(type: KClass<out T>) = load(type.java)

    fun <T : Any> load(type: Class<T>): T? {
        // Expects fileRef.data to be an InputStreamMessage; any other type fails the cast.
        val data = IoUtil.toString(fileRef.data as InputStreamMessage)
        val model = syntax.deserialize(data)
        return transformer.transformTo(model, type)
    }

    /**
     * Turns a null load result into a NullPointerException.
     */
    fun <T : Any> require(type: Class<T>) = load(type) ?: throw NullPointerException()

    fun <T : Any> require(type: KClass<out T>) = require(type.java)

    companion object {
        @JvmStatic
        @Serialize
        fun deserialize(node: SNode) =
            node.deserialize(
                FileRef::class.java
            )?.let { JsonFile(
                node.transformer,
                it
            ) }
    }

    @Serialize
    fun serialize(builder: SNodeBuilder) = builder.newValue(fileRef)
}
