package welmevia.shared.collection

/**
 * Represents a key - value pair
 */
data class SKeyValue(
        val key:String,
        val value:String = "")
