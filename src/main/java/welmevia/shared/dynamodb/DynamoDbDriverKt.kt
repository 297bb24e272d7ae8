/*
 * Extension helpers that copy a built expression and its alias maps onto the SDK's query, scan,
 * update, put and delete requests. Query and scan receive the expression as a filter expression,
 * while update, put and delete receive it as a condition expression. Each filter builds the
 * expression first and reads the alias maps only afterwards. removeByName drops attribute
 * definitions by name.
 */
@file:JvmName("DynamoDbDriverKt")

package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest
import com.amazonaws.services.dynamodbv2.model.PutItemRequest
import com.amazonaws.services.dynamodbv2.model.QueryRequest
import com.amazonaws.services.dynamodbv2.model.ScanRequest
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest

/**
 * Assigns both alias maps unconditionally, even when they are empty, overwriting any names or
 * values already set on the request.
 */
fun UpdateItemRequest.setAliases(aliasSet: DyExpressionAliasSet) {
    this.expressionAttributeNames = aliasSet.attributeMap
    this.expressionAttributeValues = aliasSet.valueMap
}

/**
 * The expression is built before the maps are checked, so any aliases that buildExpression adds to
 * aliasSet are sent along. Empty maps are skipped and leave whatever the request already holds.
 */
fun QueryRequest.filter(expression: DyExpressionSet<*>, aliasSet: DyExpressionAliasSet = DyExpressionAliasSet()) {
    if (expression.isNotEmpty()) {
        this.filterExpression = expression.buildExpression(aliasSet)
    }
    if (aliasSet.attributeMap.isNotEmpty()) {
        this.expressionAttributeNames = aliasSet.attributeMap
    }
    if (aliasSet.valueMap.isNotEmpty()) {
        this.expressionAttributeValues = aliasSet.valueMap
    }

}
/**
 * Same steps as the query version, writing the result to the scan's filter expression.
 */
fun ScanRequest.filter(expression: DyExpressionSet<*>, aliasSet: DyExpressionAliasSet = DyExpressionAliasSet()) {
    if (expression.isNotEmpty()) {
        this.filterExpression = expression.buildExpression(aliasSet)
    }
    if (aliasSet.attributeMap.isNotEmpty()) {
        this.expressionAttributeNames = aliasSet.attributeMap
    }
    if (aliasSet.valueMap.isNotEmpty()) {
        this.expressionAttributeValues = aliasSet.valueMap
    }
}

/**
 * Unlike the read requests, here the expression becomes a condition that the update must satisfy.
 */
fun UpdateItemRequest.filter(expression: DyExpressionSet<*>, aliasSet: DyExpressionAliasSet = DyExpressionAliasSet()) {
    if (expression.isNotEmpty()) {
        this.conditionExpression = expression.buildExpression(aliasSet)
    }
    if (aliasSet.attributeMap.isNotEmpty()) {
        this.expressionAttributeNames = aliasSet.attributeMap
    }
    if (aliasSet.valueMap.isNotEmpty()) {
        this.expressionAttributeValues = aliasSet.valueMap
    }

}

fun PutItemRequest.filter(expression: DyExpressionSet<*>, aliasSet: DyExpressionAliasSet = DyExpressionAliasSet()) {
    if (expression.isNotEmpty()) {
        this.conditionExpression = expression.buildExpression(aliasSet)
    }
    if (aliasSet.attributeMap.isNotEmpty()) {
        this.expressionAttributeNames = aliasSet.attributeMap
    }
    if (aliasSet.valueMap.isNotEmpty()) {
        this.expressionAttributeValues = aliasSet.valueMap
    }

}

fun DeleteItemRequest.filter(expression: DyExpressionSet<*>, aliasSet: DyExpressionAliasSet = DyExpressionAliasSet()) {
    if (expression.isNotEmpty()) {
        this.conditionExpression = expression.buildExpression(aliasSet)
    }
    if (aliasSet.attributeMap.isNotEmpty()) {
        this.expressionAttributeNames = aliasSet.attributeMap
    }
    if (aliasSet.valueMap.isNotEmpty()) {
        this.expressionAttributeValues = aliasSet.valueMap
    }

}

fun Map<*, *>.isNotEmpty(): Boolean {
    return !this.isEmpty()
}

/**
 * Removes every definition whose name matches, not just the first. The iterator's own remove is
 * used so the list can change during the loop.
 */
fun MutableList<AttributeDefinition>.removeByName(name: String) {
    val it = this.iterator()
    while (it.hasNext()) {
        val attr = it.next()
        if (attr.attributeName.equals(name)) {
            it.remove()
        }
    }
}
