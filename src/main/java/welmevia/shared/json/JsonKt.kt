@file:JvmName("JsonKt")

package welmevia.shared.json

/**
 * Neutralises open and close script tags <script> </script> by replacing "script>" and "/script>" with ">"
 */
fun String.stripScripts() : String {
  // Whitespace before > also matches, so "</script >" becomes "<>".
  return this.replace(Regex("/?script\\s*>"),">")
}

/**
 * Extension method for any to allow cleaner call 
 */
fun Any?.asJsonString() : String = Json.serialize(this)
