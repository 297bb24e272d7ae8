/*
 * Passes each built condition to the wrapped builder's callback, then returns instance; forValue
 * transforms the operands.
 */
package welmevia.shared.dynamodb

class DyConditionWrapper<T,S:Any>(
    val builder: DyConditionBuilder<S>,
    val instance: T,
    val forValue: (Any)->Any,
): DyConditionBuilder<T>(builder.attribute,{
    builder.forCondition(it)
    instance
})
{
    init {
        withTransform(forValue)
    }

}
