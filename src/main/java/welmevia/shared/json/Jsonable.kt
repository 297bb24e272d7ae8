/*
 * Lets a type supply its own output text; JsFunction, JsNew and JsonRaw use this for JavaScript or
 * verbatim fragments.
 */
package welmevia.shared.json

interface Jsonable {
    fun serializeToJson(): String
}
