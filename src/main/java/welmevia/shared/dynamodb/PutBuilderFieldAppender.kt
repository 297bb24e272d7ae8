/*
 * Callback that appends each field and its AttributeValue as an indented "field=value" line to a
 * shared StringBuilder, one line per call.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeValue

import welmevia.shared.string.extensions.plusAssign

private class PutBuilderFieldAppender(private val str: StringBuilder) : (String, AttributeValue) -> Unit {
    override fun invoke(field: String, attributeValue: AttributeValue) {
        str+= "  $field=$attributeValue\n"
    }
}
