/*
 * Converts web method input and output with Gson. Output is plain Gson JSON. Text input becomes a
 * GsonModelSMap over the parsed object, and request parameters become an SMap whose values are
 * each parsed as JSON text when read.
 */
package welmevia.shared.webmethod

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import welmevia.shared.collection.SMap
import welmevia.shared.collection.SMaps
import welmevia.shared.servlet.HttpRequestParameterSMap
import welmevia.shared.transform.Transform
import welmevia.shared.transform.Transformer
import javax.servlet.http.HttpServletRequest
import org.apache.log4j.Logger

class GsonWmConverter : WmConverter {

    companion object {
        val logger = Logger.getLogger(GsonWmConverter::class.java)
    }

    val gson: Gson = Gson()
    val parser = JsonParser()

    /**
     * An SMap view over a JsonObject: writes become Gson trees, and reads convert the stored
     * element to the requested type.
     */
    class GsonModelSMap(val gson: Gson, val element: JsonObject) : SMap {

        override fun put(name: String?, value: Any?) {
            element.add(name, gson.toJsonTree(value))
        }

        override fun <T : Any> get(name: String?, type: Class<T>?): T? {
            // A missing key yields a null element, for which Gson returns null.
            return gson.fromJson(element.get(name), type)
        }

        override fun getRaw(name: String?): Any? {
            return element.get(name)
        }

        override fun <T : Any> require(name: String?, type: Class<T>?): T {
            // Throws NullPointerException when the key is missing or holds JSON null.
            return get(name, type)!!
        }

        override fun hasKey(name: String?): Boolean {
            return element.has(name)
        }

        override fun getKeys(): Collection<String> {
            return element.entrySet().fold(hashSetOf()) { accumulator: HashSet<String>, item: MutableMap.MutableEntry<String, JsonElement> ->
                accumulator.add(item.key)
                accumulator
            }
        }

        override fun isEmpty(): Boolean {
            return element.entrySet().isEmpty()
        }

        override fun size(): Int {
            return element.entrySet().size
        }

    }

    override fun toOutput(result: Any?): String {
        return gson.toJson(result) ?: ""
    }

    override fun toSMap(input: String): SMap {
        val model = parser.parse(input)
        // Gson parses an empty body to JSON null, which gives an empty map. Any other non-object
        // value, such as an array, makes asJsonObject throw IllegalStateException.
        return if (model.isJsonNull) SMaps.empty() else GsonModelSMap(gson, model.asJsonObject)
    }

    override fun toSMap(request: HttpServletRequest): SMap {
        // Each raw parameter value is parsed as JSON when read, so count=5 read as Int gives 5.
        return HttpRequestParameterSMap(request).withTransformer(object : Transformer {
            override fun <T : Any> getInstance(type: Class<T>): T {
                return type.newInstance()
            }

            override fun <S : Any, R : Any> findTransform(sourceType: Class<S>?, resultType: Class<R>): Transform<S, R> {
                throw UnsupportedOperationException()
            }

            override fun <S, R> transformTo(source: S, resultType: Class<R>): R? {
                if (source == null) {
                    return null
                }

                // Strings are quoted first so plain text still parses: name=bob becomes "\"bob\""
                // and then bob.
                return if (resultType == String::class.java) {
                    gson.fromJson<R>(source.toString().toStringJson(), resultType)
                } else {
                    gson.fromJson(source.toString(), resultType)
                }
            }

        })
    }

    private fun String.toStringJson(): String {
        // An empty value maps to the JSON literal for an empty string.
        return if (isNotEmpty()) {
            gson.toJson(this)
        } else {
            "\"\""
        }
    }

}
