/*
 * A read-only JSON tree in which each Json pairs an optional field name with a value: a
 * Map<String, Json>, a List<Json>, or a scalar. deserialize walks a Jackson token stream
 * recursively, turning objects into maps, arrays into linked lists, integers into Long and
 * fractions into Double, which is why the accessors cast from Long and Double. Lookups by key or
 * index return the shared NULL instance instead of throwing. serialize turns values back into
 * text, handling Jsonable, Dataable, maps, iterables and arrays itself and sending other values
 * through an SModel transform and Syntax.JSON.
 */
package welmevia.shared.json

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

import welmevia.shared.node.SModel
import welmevia.shared.serialization.Syntax
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.TransformUtil

import java.io.IOException
import java.io.StringWriter
import java.util.Collections
import java.util.Date
import java.util.LinkedList

import org.apache.log4j.Logger

/**
 * The constructor is private, so instances come only from deserialize and NULL. The flags below
 * are computed once from value, so value must already have its final shape when the object is
 * built.
 */
class Json private constructor(val field: String?, val value: Any?) : Iterable<Json>, Jsonable {
    private val _isMap = value is Map<*, *>
    private val _isList = value is List<*>
    /**
     * A Json that wraps another Json whose value is null also counts as null.
     */
    private val _isNull = value == null || (value is Json && value.value == null)

    fun isMap() = _isMap

    fun isList() = _isList

    fun isObject() = _isMap

    fun isArray() = _isList

    fun isValue() = !_isMap && !_isList

    fun isNull() = _isNull

    fun isNotNull() = !_isNull

    fun isNotEmpty() = !isEmpty()

    /**
     * Scalars count as empty, so a string value such as "abc" gives isEmpty true and isNotEmpty
     * false.
     */
    fun isEmpty() = when {
        _isMap -> (value as Map<*, *>).isEmpty()
        _isList -> (value as List<*>).isEmpty()
        else -> true
    }

    fun size() = when {
        _isMap -> (value as Map<*, *>).size
        _isList -> (value as List<*>).size
        else -> 0
    }

    fun getSize() = size()

    /**
     * Keys are copied into a new list at construction, with each key turned into a string.
     */
    val keys: Collection<String> = if (value is Map<*, *>)
        value.keys.map { it.toString() }
    else emptyList()

    val values: Collection<Json> = when {
        value is Map<*, *> -> (value as Map<*, Json>).values
        value is List<*> -> value as List<Json>
        else -> emptyList()
    }

    fun containsKey(field: String) = if (_isMap)
        (value as Map<String, Json>).containsKey(field)
    else false

    /**
     * Turns both a missing key and an explicit JSON null into a Kotlin null.
     */
    fun getOrNull(field: String): Json? {
        val json = get(field)
        return if (json.isNull()) null else json
    }

    /**
     * A missing key, or a receiver that is not a map, yields NULL, so chained lookups such as
     * json["a"]["b"] return NULL instead of throwing.
     */
    operator fun get(field: String): Json = if (_isMap) {
        (value as Map<String, Json>)[field] ?: NULL
    } else NULL

    /**
     * For a list of 3 elements, ids 0..2 return elements, and ids 3 or -1 return NULL.
     */
    operator fun get(id: Int) = if (_isList) {
        val list = value as List<Json>
        if (id in 0..list.lastIndex) {
            list[id]
        } else NULL
    } else NULL

    /**
     * Iterating a map yields only its values; each child still holds its key in its field.
     */
    override fun iterator(): Iterator<Json> = when {
        _isMap -> (value as Map<String, Json>).values.iterator()
        _isList -> (value as List<Json>).iterator()
        else -> Collections.emptyIterator()
    }

    fun tryString(): String? = if (_isNull) null else value as String

    /**
     * Parsed integers are stored as Long, so this cast fails on a number parsed as a fraction,
     * such as 1.0.
     */
    fun tryLong(): Long = value as Long

    /**
     * toInt keeps the low 32 bits, so the Long 4294967297 becomes 1.
     */
    fun tryInt(): Int = (value as Long).toInt()

    fun tryInteger(): Int = (value as Long).toInt()

    fun tryDouble(): Double = value as Double

    fun tryFlout(): Float = (value as Double).toFloat()

    fun tryBoolean(): Boolean = value as Boolean

    fun tryDate(): Boolean = value as Boolean

    /**
     * Works on any value through toString, so NULL gives "null".
     */
    fun asString(): String = value.toString()

    fun asLong() = value as Long

    fun asInt() = (value as Long).toInt()

    fun asInteger() = (value as Long).toInt()

    fun asDouble() = value as Double

    fun asFloat() = (value as Double).toFloat()

    fun asBoolean() = value as Boolean

    fun asDate() = value as Date

    /**
     * These helpers skip null elements and then convert the rest; on a map they run over its
     * values.
     */
    fun asStrings() = filter { it.isNotNull() }.map { it.asString() }

    fun asLongs() = filter { it.isNotNull() }.map { it.asLong() }

    fun asInts() = filter { it.isNotNull() }.map { it.asInt() }

    fun asIntegers() = filter { it.isNotNull() }.map { it.asInteger() }

    fun asDoubles() = filter { it.isNotNull() }.map { it.asDouble() }

    fun asFloats() = filter { it.isNotNull() }.map { it.asFloat() }

    fun asBooleans() = filter { it.isNotNull() }.map { it.asBoolean() }

    fun serialize() = serializeToJson()

    /**
     * Only value is written; this object's own field name is not part of the output.
     */
    override fun serializeToJson() = serialize(value)

    override fun toString() = serializeToJson()

    companion object {
        private val log = Logger.getLogger(Json::class.java)

        // Shared sentinel with no field name, returned by every failed lookup and every JSON null.
        @JvmField
        val NULL = Json(null, null)

        @JvmStatic
        @Throws(IOException::class, JsonParserException::class)
        fun deserialize(input: String) = if (input.isEmpty()) NULL else {
            JacksonUtil.jsonFactory.createParser(input).use {
                try {
                    it.nextToken()
                    _deserialize(null, it)
                } catch (ex: JsonParseException) {
                    throw JsonParserException(ex)
                }
            }
        }

        // The caller must have already moved the parser onto the first token of the value.
        @JvmStatic
        @Throws(IOException::class, JsonParserException::class)
        fun deserialize(parser: JsonParser) =
                _deserialize(null, parser)


        @JvmStatic
        @Throws(IOException::class, JsonParserException::class)
        private fun _deserialize(field: String?, parser: JsonParser): Json = try {
            // Each branch leaves the parser on the last token of its value, so the enclosing
            // loop's nextToken lands on the next sibling or the closing token.
            when (parser.currentToken) {
                JsonToken.START_OBJECT -> {
                    val map = mutableMapOf<String, Json>()

                    // Reads a name, steps onto its value and recurses; when a key repeats, the
                    // later value replaces the earlier one.
                    while (parser.nextToken() == JsonToken.FIELD_NAME) {
                        val key = parser.currentName
                        parser.nextToken()
                        val value = _deserialize(key, parser)
                        map[key] = value
                    }

                    if (parser.currentToken != JsonToken.END_OBJECT) {
                        throw JsonParserException("Token", JsonToken.END_OBJECT, parser.currentToken)
                    }
                    Json(field, map)
                }
                JsonToken.START_ARRAY -> {
                    val arr = LinkedList<Json>()

                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        val value = _deserialize(null, parser)
                        arr.add(value)
                    }

                    if (parser.currentToken != JsonToken.END_ARRAY) {
                        throw JsonParserException("Token", JsonToken.END_ARRAY, parser.currentToken)
                    }
                    Json(field, arr)
                }
                JsonToken.VALUE_TRUE -> Json(field, true)
                JsonToken.VALUE_FALSE -> Json(field, false)
                JsonToken.VALUE_STRING -> Json(field, parser.text)
                JsonToken.VALUE_NUMBER_FLOAT -> Json(field, parser.doubleValue)
                JsonToken.VALUE_NUMBER_INT -> Json(field, parser.longValue)
                // Returns the shared NULL, so the field name of a null-valued entry is not kept.
                JsonToken.VALUE_NULL -> NULL
                else -> throw JsonParserException("Unexpected Token: ${parser.currentToken}")
            }
        } catch (ex: JsonParseException) {
            throw JsonParserException(ex)
        }

        // Jsonable is checked first, so a Json is written from its own value. Map keys go through
        // the scalar branch as strings.
        @JvmStatic
        fun serialize(any: Any?): String = when (any) {
            is Jsonable -> any.serializeToJson()
            is Dataable -> serialize(any.toDataMap())
            is Map<*, *> -> "{${any.entries.joinToString(",") {
                "${serialize(it.key.toString())}:${serialize(it.value)}"
            }}}"
            is Iterable<*> -> "[${any.joinToString(",") {
                serialize(it)
            }}]"
            is Array<*> -> "[${any.joinToString(",") {
                serialize(it)
            }}]"
            else -> {
                val writer = StringWriter()
                JacksonUtil.jsonFactory.createGenerator(writer).use {
                    val serialized = try {
                        // Scalars and other objects are transformed to SModel and serialized by
                        // Syntax.JSON; a TransformException is logged and then rethrown.
                        Syntax.JSON.serialize(TransformUtil.transformTo(any, SModel::class.java))
                    } catch (te: TransformException) {
                        log.error("Error while transforming $any (${any?.javaClass}) to SModel")
                        throw te
                    }

                    // The serialized text is written raw without further escaping; a null result
                    // becomes the literal null.
                    if (serialized == null) it.writeNull() else it.writeRaw(serialized)
                    // The generator's buffered output must be flushed before the writer's buffer
                    // is read.
                    it.flush()
                    writer.buffer.toString()
                }

            }
        }
    }
}
