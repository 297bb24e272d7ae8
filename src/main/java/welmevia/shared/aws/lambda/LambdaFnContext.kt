/*
 * Wraps a JSON client-context string and keeps it both parsed and Base64-encoded for passing to
 * Lambda; every factory funnels into the private constructor, so parse errors surface from from().
 */
package welmevia.shared.aws.lambda

import welmevia.shared.json.Json
import welmevia.shared.json.JsonParserException
import net.aw2.commons.amazon.Base64
import java.io.IOException
import java.nio.ByteBuffer

class LambdaFnContext @Throws(JsonParserException::class, IOException::class) private constructor(var string: String) {

    val base64EncodedString : String
    val json : Json

    /**
     * Both values are computed once here, so reassigning string later does not update them.
     */
    init {
        // toByteArray encodes as UTF-8, which matches the UTF-8 decoding in the ByteBuffer
        // factory.
        val bytes = string.toByteArray()
        base64EncodedString = Base64.encodeBytes(bytes)
        json = Json.deserialize(string)
    }

    companion object {

        @JvmStatic
        @Throws(JsonParserException::class, IOException::class)
        fun from(s: String) : LambdaFnContext {
            return LambdaFnContext(s)
        }

        @JvmStatic
        @Throws(JsonParserException::class, IOException::class)
        fun from(buffer: ByteBuffer) : LambdaFnContext {
            return from(String(buffer.array()))
        }

        @JvmStatic
        @Throws(JsonParserException::class, IOException::class)
        fun from(jsonObject: Json) : LambdaFnContext {
            return from(Json.serialize(jsonObject))
        }

    }

}
