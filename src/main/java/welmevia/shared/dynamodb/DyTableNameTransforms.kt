/*
 * Factory methods that return a fresh passthrough or starts-with table name transform on each
 * call.
 */
package welmevia.shared.dynamodb

object DyTableNameTransforms {

    fun passthrough(): DyPassthroughTableNameTransform {
        return DyPassthroughTableNameTransform()
    }

    fun startsWithLookup(): DyStartsWithTableNameTransform {
        return DyStartsWithTableNameTransform()
    }

}
