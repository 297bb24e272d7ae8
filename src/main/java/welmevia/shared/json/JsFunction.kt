/*
 * Writes a JavaScript call such as name(a,b): each argument goes through Json.serialize and they
 * are joined by commas without spaces.
 */
package welmevia.shared.json

class JsFunction(val name: String, vararg val args: Any?) : Jsonable {

    override fun serializeToJson(): String {
        val argsString = args.joinToString(",", transform = { Json.serialize(it) })
        return "$name($argsString)"
    }
}
