/*
 * Iterates over a scan result's raw item maps and yields a DynamoDbDriver.Record built from each
 * map. The result reference is stored but never read here.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeValue

class ScanResultIterator(private val result: DynamoDbDriver.ScanResult, iterator: Iterator<Map<String, AttributeValue>>)
    : ConvertingIterator<Map<String, AttributeValue>, DynamoDbDriver.Record>(iterator)  {
    override fun convert(input: Map<String, AttributeValue>): DynamoDbDriver.Record {
        return DynamoDbDriver.Record(input)
    }

}
