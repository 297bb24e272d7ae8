/*
 * A builder whose operators return the built DyCondition unchanged, through an identity callback.
 */
package welmevia.shared.dynamodb

class DyConditionFactory(attribute: String):DyConditionBuilder<DyCondition>(attribute, {it})
