/*
 * Function object that adds a condition to one Indexed's indexConditions, then returns a second
 * Indexed so calls can chain onward.
 */
package welmevia.shared.dynamodb

private class IndexConditionAdder(private val indexed: DynamoDbDriver.Indexed<*>, private val outer: DynamoDbDriver.Indexed<*>) : Function1<DyCondition, DynamoDbDriver.Indexed<*>> {
    override fun invoke(condition: DyCondition): DynamoDbDriver.Indexed<*> {
        indexed.indexConditions.add(condition)
        return outer
    }
}
