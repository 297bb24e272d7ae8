/*
 * Converts values to and from DynamoDB AttributeValue by going through SModel in both directions.
 * When the target is AttributeValue, the input is first transformed into an SModel and then
 * converted.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeValue
import welmevia.shared.dynamodb.dyext.toAttributeValue
import welmevia.shared.dynamodb.dyext.toModel
import welmevia.shared.node.SModel
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Transformation
import welmevia.shared.transform.Transformer

object AttributeValueTransformtion : Transformation {
    @Throws(TransformException::class)
    override fun transform(transformer: Transformer, input: Any?, type: Class<out Any?>): Any? {
        // AttributeValue is converted through the SModel representation
        if (type == AttributeValue::class.java) {
            val model = transformer.transformTo(input, SModel::class.java)
            return model.toAttributeValue()
        } else if (input is AttributeValue) {
            val model = input.toModel()

            return transformer.transformTo(model, type)
        }else{
            // With no AttributeValue on either side, the transformer handles the conversion
            // directly.
            return transformer.transformTo(input , type)
        }

    }

}
