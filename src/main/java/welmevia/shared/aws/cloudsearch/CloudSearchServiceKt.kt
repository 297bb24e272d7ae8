/*
 * Adds index-assignment operators so a SearchFieldSource key is stored under its SearchField; the
 * two-source form writes one value under both fields.
 */
@file:JvmName("CloudSearchServiceKt")

package welmevia.shared.aws.cloudsearch

operator fun MutableMap<SearchField, Any?>.set(source: SearchFieldSource, value: Any?) {
    this[source.toField()] = value
}

operator fun MutableMap<SearchField, Any?>.set(source1: SearchFieldSource, source2: SearchFieldSource, value: Any?) {
    this[source1.toField()] = value
    this[source2.toField()] = value
}
