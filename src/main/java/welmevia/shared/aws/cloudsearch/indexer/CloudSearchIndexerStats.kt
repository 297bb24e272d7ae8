/*
 * Reports CloudSearch indexer metrics through a StatClient, tagging every metric with the queue
 * name so figures from different queues stay apart.
 */
package welmevia.shared.aws.cloudsearch.indexer

import welmevia.shared.stats.StatClient

class CloudSearchIndexerStats(val client: StatClient, val queueName: String) {

    fun incrementDocumentCount(count: Int) {
        client.addCount(count, "cloudsearchindexer-documents", queueName)
    }

    fun documentSizeKb(documentSizeKb: Double) {
        client.setValue(documentSizeKb, "cloudsearchindexer-documentSizeKB", queueName)

    }

    fun incrementBatchCount() {
        client.increment("cloudsearchindexer-batches", queueName)
    }

    fun batchDocumentCount(count: Int) {
        // The count is converted because setValue takes a Double here.
        client.setValue(count.toDouble(), "cloudsearchindexer-batchDocumentCount", queueName)
    }
}
