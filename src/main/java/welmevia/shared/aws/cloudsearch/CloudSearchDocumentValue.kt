/*
 * Pairs a search field with a raw value and renders that value as JSON through the field's type.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.json.Jsonable

data class CloudSearchDocumentValue(
        val field: SearchField,
        val value: Any?
) : Jsonable {
    val fieldName = field.name
    val fieldType = field.type

    override fun serializeToJson(): String {
        return fieldType.toCloudSearchJsonValue(value).toString()
    }
}
