package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.Condition

/**
 * A Condition class to be passed to either a table query or index query
 */
data class DyCondition(val attribute: String, val condition: Condition)
