/*
 * Serializes each result to text with the shared Json helper.
 */
package welmevia.shared.webmethod

import welmevia.shared.json.Json

class JsonOutputConverter : WmOutputConverter {

    override fun toOutput(result: Any?): String {
        return Json.serialize(result)
    }

}
