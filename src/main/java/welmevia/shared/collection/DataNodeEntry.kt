/*
 * Pairs a string key with the DataNode stored under it.
 */
package welmevia.shared.collection

data class DataNodeEntry(val key: String, val node: DataNode)
