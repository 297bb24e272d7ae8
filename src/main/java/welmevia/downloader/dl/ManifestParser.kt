/*
 * Reads a JSON manifest with json-simple's streaming parser, using a callback-style ContentHandler
 * rather than building a tree in memory. Two paths share that mechanism: extractFirstPrimitive
 * scans for the first primitive under one key and stops, while parse walks the nested objects and
 * keeps a chain of Item objects that mirrors the nesting. During parse, a parent object becomes a
 * folder when its first child object starts, and each object with a url is passed to the Handler
 * as a file. Every public call reopens and rereads jsonFile.
 */
package welmevia.downloader.dl

import welmevia.downloader.util.Path
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.net.MalformedURLException
import org.json.simple.parser.ContentHandler
import org.json.simple.parser.JSONParser

class ManifestParser(private val jsonFile: File) {

	fun extractFirstName(): String {
		return extractFirstPrimitive("name")
	}

	/**
	 * Returns -1 whenever the count can't be read: the key is absent (IllegalStateException), the
	 * value is not an integer, or reading or parsing fails.
	 */
	fun extractTotalFileCount(): Int {
		return try {
			val str = extractFirstPrimitive("totalFileCount")
			str.toInt()
		} catch (e: Exception) {
			-1
		}
	}

	private fun extractFirstPrimitive(fieldName: String): String {
		FileReader(jsonFile).buffered().use { fileReader ->
			val parser = JSONParser()
			val contentHandler = PrimitiveContentHandler(fieldName)
			parser.parse(fileReader, contentHandler)
			// A null value means the parse finished without a primitive under the requested key,
			// so the manifest is treated as malformed.
			return contentHandler.extractedValue ?: throw IllegalStateException("Bad Json Format")
		}
	}

	fun parse(baseFolder: File, handler: Handler) {
		FileReader(jsonFile).buffered().use { fileReader ->
			val parser = JSONParser()
			parser.parse(fileReader, object : ContentHandler {
				// Holds the most recent key, so a primitive inside an array is matched against the
				// key that precedes that array.
				var fieldName: String? = ""
				var current: Item? = null

				override fun startJSON() {
				}

				override fun endJSON() {
				}

				override fun startArray(): Boolean {
					return true
				}

				override fun endArray(): Boolean {
					return true
				}

				override fun startObject(): Boolean {
					val parent = current
					// A folder is created lazily, only for an object that contains child objects,
					// and only once, because parent.file is set afterwards. The parent's "name"
					// entry must appear before its first child object, because path and buildFile
					// both need it.
					if (parent != null && parent.file == null) {
						var file = parent.buildFile(baseFolder)
						file = handler.onFolder(parent.path, file)
						// mkdirs returns false for a folder that already exists, so isDirectory
						// lets existing folders through.
						if (!file.mkdirs() && !file.isDirectory) {
							throw IllegalStateException("Unable to create Folder($file")
						}
						parent.file = file
					}
					val item = Item(parent)
					current = item
					return true
				}

				override fun endObject(): Boolean {
					val item = current!!
					current = item.parent
					// url takes precedence over nextUrl; an object with neither is only popped,
					// and a folder already has its file set.
					if (item.url != null) {
						val file = item.buildFile(baseFolder)
						item.file = handler.onFile(item.path, file, item.url!!)
					} else if(item.nextUrl != null){
						handler.onNextUrl(item.nextUrl!!)
					}
					return true
				}

				override fun startObjectEntry(key: String?): Boolean {
					fieldName = key
					return true
				}

				override fun endObjectEntry(): Boolean {
					return true
				}

				override fun primitive(value: Any?): Boolean {
					val item = current!!
					// Keys match case-insensitively; other keys are ignored, and a null value
					// under one of these three keys throws from the !! operator.
					when (fieldName?.lowercase()) {
						"name" -> item.name = value!!.toString().trim()
						"url" -> item.url = value!!.toString()
						"nexturl" -> item.nextUrl = value!!.toString()
						else -> {
						}
					}
					return true
				}
			})
		}
	}

	/**
	 * Returning false from primitive stops json-simple's parse early, so the first match at any
	 * depth wins and the rest of the file is not read.
	 */
	class PrimitiveContentHandler(private val fieldNameToExtract: String) : ContentHandler {
		private var fieldName: String? = ""
		var extractedValue: String? = null
			private set

		override fun startJSON() {
		}

		override fun endJSON() {
		}

		override fun startArray(): Boolean {
			return true
		}

		override fun endArray(): Boolean {
			return true
		}

		override fun startObject(): Boolean {
			return true
		}

		override fun endObject(): Boolean {
			return true
		}

		override fun startObjectEntry(key: String?): Boolean {
			fieldName = key
			return true
		}

		override fun endObjectEntry(): Boolean {
			return true
		}

		override fun primitive(value: Any?): Boolean {
			fieldName?.let { fieldName ->
				if (fieldName.equals(fieldNameToExtract, true)) {
					extractedValue = value?.toString() ?: ""
					return false
				}
			}
			return true
		}
	}

	/**
	 * Only parent is a constructor property, so the generated equals and hashCode compare parents
	 * alone.
	 */
	data class Item(val parent: Item?) {

		var name: String? = null
		var nextUrl: String? = null
		/**
		 * Built recursively up to the root, so it throws if any name in the chain is null.
		 */
		val path: Path get() = Path(parent?.path, name!!)
		var file: File? = null
		var url: String? = null

		@Throws(IOException::class)
		fun buildFile(baseFolder: File): File {
			val parentCanonicalPath = parent?.file?.canonicalPath ?: baseFolder.canonicalPath
			val parentFolder = parent?.file ?: baseFolder

			var result = File(parentFolder, name)

			val resultPath = result.canonicalPath
			// If the canonical result leaves the parent, only the last name component is kept. For
			// example, a name of "a/../../x" resolves outside the parent and becomes parent/x. A
			// name of ".." is rejected.
			if(!resultPath.startsWith(parentCanonicalPath + File.separator)){
				//file path is trying to use a path relative to its parent
				result = File(parentCanonicalPath, result.name)
				if (result.name == "..") {
					throw IOException("Invalid name: $name")
				}
			}

			return result
		}
	}

	/**
	 * onFolder may substitute a different folder, which is then created and used as the base for
	 * its children. The File returned by onFile is stored on the Item.
	 */
	interface Handler {
		fun onFolder(path: Path, folder: File): File
		@Throws(MalformedURLException::class)
		fun onFile(path: Path, file: File, url: String): File
		fun onNextUrl(url: String)
	}
}
