package welmevia.shared.dynamodb

import welmevia.shared.transform.Transformer

/**
 * Turns a column into its attribute name and a value into the column's data.
 */
class DyMappingHandler(val transformer: Transformer) : DyValueHandler<DyColumn, String> {

    override fun handleValue(attribute: DyColumn, value: Any?): Any? = attribute.toDataFromValue(transformer, value)

    override fun handleAttribute(attribute: DyColumn): String = attribute.name

}
