/*
 * Writes a JavaScript constructor call, "new name(...)", with each argument serialized by
 * Json.serialize and joined by commas.
 */
package welmevia.shared.json

class JsNew(val name: String, vararg val args: Any?) : Jsonable {

    override fun serializeToJson(): String {
        val argsString = args.joinToString(",", transform = { Json.serialize(it) })
        return "new $name($argsString)"
    }
}
