/*
 * Stores values as named files in a FileStore behind the SMap interface. put serializes with the
 * SyntaxedSerializer and creates a new file under the name, and get reads the file's text back and
 * deserializes it to the requested type. Key queries probe or list the store directly, rewrapping
 * IOException as UncheckedIOException.
 */
package welmevia.shared.collection

import welmevia.shared.io.InputStreamMessage
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.ioext.readText
import welmevia.shared.serialization.SyntaxedSerializer
import welmevia.shared.transform.TransformException
import java.io.IOException
import java.io.UncheckedIOException

class FileStoreSMap(val serializer: SyntaxedSerializer, val store: FileStore) : SMap {
   @Throws(TransformException::class)
   override fun put(name: String, value: Any?) {
      val str = serializer.serialize(value)
      store.createNew(name, str)
   }

   override fun getRaw(name: String): String? {
      val data = store.getData(name)
      // A missing file yields null, and get hands that null on to the serializer.
      if (!data.exists()) return null
      return (data as InputStreamMessage).readText()
   }

   @Throws(TransformException::class)
   override fun <T> get(name: String, type: Class<T>): T? {
      val str = getRaw(name)
      return serializer.deserialize(str, type)
   }

   @Throws(TransformException::class)
   override fun <T> require(name: String, type: Class<T>): T & Any {
      return get(name, type) ?: throw NullPointerException()
   }

   override fun hasKey(name: String): Boolean {
      return try {
         store.exists(name)
      } catch (ex: IOException) {
         throw UncheckedIOException(ex)
      }
   }

   override fun getKeys(): Collection<String> {
      return try {
         val list = store.listFiles()
         list.map { it.name }
      } catch (ex: IOException) {
         throw UncheckedIOException(ex)
      }
   }

   /**
    * Both isEmpty and size list the whole store on each call.
    */
   override fun isEmpty() = getKeys().isEmpty()

   override fun size() = getKeys().size
}
