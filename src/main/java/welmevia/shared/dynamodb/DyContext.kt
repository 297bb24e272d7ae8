/*
 * An ObjectMap with an optional parent that carries a Transformer and a table-name transform,
 * which defaults to DyPassthroughTableNameTransform.
 */
package welmevia.shared.dynamodb

import welmevia.shared.collection.ObjectMap
import welmevia.shared.transform.Transformer

class DyContext(
    val transformer : Transformer,
    val tableNameTransform: DyTableNameTransform = DyPassthroughTableNameTransform(),
    parent: DyContext? = null
) : ObjectMap(parent)
