/*
 * Turns status JSON into StatusData with Gson plus custom deserializers. Gson fills StatusData
 * reflectively and passes the alerts array to AlertsDeserializer, which deserializes each element
 * through the context into AlertDeserializer. That one reads fields by hand and hands links and
 * showIf entries back to the context, so conditions reach ConditionalDeserializer. A condition is
 * either a JSON boolean or a space-separated "subject operator value" string.
 */
package welmevia.downloader.status

import com.github.zafarkhaja.semver.Version
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import welmevia.downloader.Platform
import java.io.Reader
import java.lang.reflect.Type
import java.net.URL
import java.text.SimpleDateFormat

object StatusParser {
    /**
     * Pattern for dates in "date" conditions: four-digit year, month, day, dash-separated.
     */
    private val DATE_PARSER = SimpleDateFormat("yyyy-MM-dd")

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Alerts::class.java, AlertsDeserializer)
        .registerTypeAdapter(Alert::class.java, AlertDeserializer)
        .registerTypeAdapter(Conditional::class.java, ConditionalDeserializer)
        .create()

    fun fromJson(reader: Reader): StatusData =
        gson.fromJson(reader, StatusData::class.java)

    private object AlertsDeserializer : JsonDeserializer<Alerts> {
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Alerts =
            json.asJsonArray
                .map { context.deserialize<Alert>(it, Alert::class.java) }
                .run(::Alerts)
    }

    private object AlertDeserializer : JsonDeserializer<Alert> {
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Alert {
            val json = json.asJsonObject
            val message = json["message"].asString
            val link = context.deserialize<URL>(json["link"], URL::class.java)
            // Matched case-insensitively by uppercasing; a name that is not a Severity constant
            // makes valueOf throw IllegalArgumentException.
            val severity = Severity.valueOf(json["severity"].asString.toUpperCase())
            val showIf = context.deserialize<Array<Conditional>>(json["showIf"], Array<Conditional>::class.java).toList()
            // Optional field: a missing key gives null.
            val managedBy = json["managedBy"]?.asString
            return Alert(message, link, severity, showIf, managedBy)
        }
    }

    private object ConditionalDeserializer : JsonDeserializer<Conditional> {
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Conditional {
            // "identifier operator value"
            if (json.isJsonPrimitive && json.asJsonPrimitive.isBoolean) {
                // A literal true or false maps to the shared singleton conditions.
                return if (json.asJsonPrimitive.asBoolean) {
                    TrueCondition
                } else {
                    FalseCondition
                }
            }

            // Example: "version >= 1.2.0" gives subject "version", operator token ">=" and value
            // "1.2.0". Fewer than three tokens throws on indexing.
            val tok = json.asString.split(" ")
            val subject = tok[0]
            val op = Op.match(tok[1])
            val value = tok[2]
            return when (subject) {
                "date" -> DateConditional(DATE_PARSER.parse(value), op)
                "version" -> VersionConditional(Version.valueOf(value), op)
                "platform" -> PlatformConditional(Platform.match(value))
                else -> throw IllegalArgumentException("Invalid conditional: ${json.asString}")
            }
        }
    }
}
