/*
 * Builds an AwsCloudSearchService from a CloudSearchReference. It combines the credentials, queue
 * store, document store and trace logger given at construction with the queue, domain and search
 * URL taken from the reference. Each call fetches the queue from the store and builds a new search
 * client.
 */
package welmevia.shared.aws.cloudsearch

import com.amazonaws.auth.AWSCredentialsProvider
import welmevia.shared.aws.cloudsearch.indexer.IndexerWorker
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.queue.RawQueue
import welmevia.shared.queue.RawQueueStore

open class AwsCloudSearchFactory(private val credentialsProvider: AWSCredentialsProvider,
                                 private val queueStore: RawQueueStore,
                                 private val docStore: FileStore,
                                 private val traceLogger: CloudSearchIndexerTraceLogger) {
    open fun fromReference(cloudSearchReference: CloudSearchReference): AwsCloudSearchService {
        val queue: RawQueue = queueStore.getQueue(cloudSearchReference.toQueueRef())
        return AwsCloudSearchService(queue,
                docStore,
                cloudSearchReference.domain,
                IndexerWorker.buildClient(credentialsProvider, cloudSearchReference.toSearchUrl()),
                traceLogger)
    }

}
