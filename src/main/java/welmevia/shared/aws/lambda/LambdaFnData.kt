/*
 * Holds a Lambda payload as its JSON text, parsed once at construction; the three factories first
 * reduce String, ByteBuffer or Json input to that text.
 */
package welmevia.shared.aws.lambda

import welmevia.shared.json.Json
import java.nio.ByteBuffer

class LambdaFnData private constructor(val jsonString:String) {

    val json : Json
    val keys : Collection<String>

    init {
       json = Json.deserialize(jsonString)
       keys = json.keys
    }

    fun get(key:String) : String {
        // Non-string values are returned through toString rather than as their own type.
        return json.get(key).toString()
    }

    companion object {

        @JvmStatic
        fun from(jsonString: String) : LambdaFnData {
            return LambdaFnData(jsonString)
        }

        @JvmStatic
        fun from(buffer: ByteBuffer) : LambdaFnData {
            return from(String(buffer.array()))
        }

        @JvmStatic
        fun from(jsonObject: Json) : LambdaFnData {
            return from(Json.serialize(jsonObject))
        }

    }

}
