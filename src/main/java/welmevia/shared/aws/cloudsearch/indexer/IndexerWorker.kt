/*
 * Moves indexing messages from a queue into CloudSearch document batches for one domain, in a loop
 * on its own thread. Each message is parsed into a document and added to the current batch under
 * the worker's lock. A batch is sent on the executor either when it fills or when a one-shot timer
 * fires after config.maxWaitTime. Queue items are deleted only after send returns their documents.
 * Unparseable messages are reported and deleted at once.
 */
package welmevia.shared.aws.cloudsearch.indexer

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.regions.Regions
import com.amazonaws.services.cloudsearchdomain.AmazonCloudSearchDomain
import com.amazonaws.services.cloudsearchdomain.AmazonCloudSearchDomainClient
import welmevia.shared.aws.cloudsearch.CloudSearchReference
import welmevia.shared.collection.ValueRef
import welmevia.shared.collection.extensions.asList
import welmevia.shared.concurrent.KeepAliveThreadGroup
import welmevia.shared.concurrent.ScheduledExecutor
import welmevia.shared.io.filestore.ResourceLocator
import welmevia.shared.json.JsonParserException
import welmevia.shared.queue.SQueue
import welmevia.shared.reflect.ReflectUtil

class IndexerWorker(
        val config: IndexerConfig,
        val queue: SQueue<String>,
        val executor: ScheduledExecutor,
        val reporter: IndexerReporter,
        val credentialsProvider: AWSCredentialsProvider,
        private val resourceLocator: ResourceLocator,
        val ref: CloudSearchReference) : Runnable {

    val thread = KeepAliveThreadGroup("indexer-${ref.domain}").setDaemon(true)
    private val cloudSearchDomainClient = buildClient(credentialsProvider, ref.toDocumentUrl())

    /**
     * Volatile because it is read outside the lock when the timer is armed, and it is replaced
     * from the timer task.
     */
    @Volatile
    var batch = IndexerBatch(cloudSearchDomainClient, reporter)

    fun start() {
        thread.run(this)
    }

    fun stop() {
        thread.shutdown()
    }

    override fun run() {
        while (true) {
            try {
                val sleepTime = 5000
                val breakOn = ValueRef.wrap(false)
                // poll the queue, sleeping while it is empty
                while (!breakOn.get()) {
                    // A null result means nothing was available, which leads to the 5-second sleep
                    // below.
                    val item = queue.take(config.messageLock)
                    if (item != null) {
                        val doc: IndexerDocument
                        try {
                            doc = IndexerDocument.fromSQueueItem(item, resourceLocator)
                        } catch (ex: Exception) {
                            // JsonObject.fromString wraps a JsonParserException in a TransformerException
                            if (ex !is JsonParserException && ex.cause !is JsonParserException) throw ex
                            // Only JSON parse failures reach this point, whether thrown directly
                            // or as the cause. The message is reported and deleted so it is not
                            // taken again. Any other exception is rethrown to the outer catch
                            // without deleting the item.
                            reporter.reportException(ex)
                            reporter.reportFailed(ReflectUtil.toString(ex), item.asList())
                            queue.delete(item)
                            continue
                        }
                        reporter.reportDocument(doc)
                        synchronized(this) {
                            // Counts attempts to add this document. FULL on attempts 1 to 3 hands
                            // off three batches. FULL on attempt 4 fails the document.
                            var count = 0
                            while (true) {
                                count++
                                val localBatch = this.batch
                                val result = localBatch.attemptAdd(doc)
                                if (result == IndexerBatch.AddResult.FULL) {
                                    if (count > 3) {
                                        //too many retries
                                        reporter.reportFailed("Too many attempts: ${doc.indexerDocumentId}", doc.queueItem.asList())
                                        throw Exception("Too many attempts for $doc")
                                    } else {
                                        // localBatch is captured so the task sends the full batch
                                        // even after the field is replaced on the next line.
                                        executor.execute(Runnable { for (i in localBatch.send()) queue.delete(i.queueItem) })
                                        batch = IndexerBatch(cloudSearchDomainClient, reporter)
                                        //create new batch and retry
                                    }
                                } else if (result == IndexerBatch.AddResult.ADDED) {
                                    break
                                }
                            }
                        }

                        //put schedule execution
                        val batch = this.batch
                        // Only the first document added to a batch arms the timer, so a batch that
                        // never fills is still flushed about maxWaitTime later.
                        if (batch.scheduled == null) {
                            batch.scheduled = executor.executeOnce(config.maxWaitTime, Runnable {
                                synchronized(this@IndexerWorker) {
                                    // Skips a batch that was already sent because it filled.
                                    if (!batch.isSent) {
                                        executor.execute(Runnable {
                                            for (doc in batch.send()) {
                                                queue.delete(doc.queueItem)
                                            }
                                        })
                                        // Replaces the field only if it still holds this batch, so
                                        // a newer batch created after FULL is kept.
                                        if (this.batch === batch) {
                                            this.batch = IndexerBatch(cloudSearchDomainClient, reporter)
                                        }
                                    }
                                }
                            })
                        }
                    } else {
                        Thread.sleep(sleepTime.toLong())
                    }
                }
                throw InterruptedException()
            } catch (ex: Exception) {
                // Any exception, including the too-many-attempts error, is reported and polling
                // resumes, so the loop never exits.
                reporter.reportException(ex)
                continue
            }
        }
    }

    companion object {
        fun buildClient(credentialsProvider: AWSCredentialsProvider, endpointUrl: String): AmazonCloudSearchDomain {
            // The signing region is fixed to us-east-1 whatever the endpoint. The connection
            // timeout is 20 seconds, and response metadata caching is disabled.
            val region = Regions.US_EAST_1.getName()
            return AmazonCloudSearchDomainClient
                    .builder()
                    .withClientConfiguration(ClientConfiguration()
                            .withCacheResponseMetadata(false)
                            .withConnectionTimeout(20000))
                    .withCredentials(credentialsProvider)
                    .withEndpointConfiguration(AwsClientBuilder.EndpointConfiguration(endpointUrl, region))
                    .build()
        }
    }

}
