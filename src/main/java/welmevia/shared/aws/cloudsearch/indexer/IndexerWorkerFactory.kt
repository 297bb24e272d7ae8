/*
 * Builds one unstarted IndexerWorker per CloudSearch reference, wrapping that reference's queue
 * from the store. The shared config, executor, credentials and resource locator are passed to
 * every worker.
 */
package welmevia.shared.aws.cloudsearch.indexer

import com.amazonaws.auth.AWSCredentialsProvider
import welmevia.shared.aws.cloudsearch.CloudSearchReference
import welmevia.shared.concurrent.ScheduledExecutor
import welmevia.shared.io.filestore.ResourceLocator
import welmevia.shared.queue.RawQueueStore
import welmevia.shared.queue.SQueue
import java.util.concurrent.ConcurrentHashMap

class IndexerWorkerFactory(
        val config: IndexerConfig,
        val executor: ScheduledExecutor,
        val resourceLocator: ResourceLocator,
        val queueStore: RawQueueStore,
        val credentialsProvider: AWSCredentialsProvider,
        val reporter: IndexerReporter = IndexerReporters.LOGGED) {
    val workers = ConcurrentHashMap<String, IndexerWorker>(3)
    fun fromReference(ref: CloudSearchReference, reporter: IndexerReporter = this.reporter): IndexerWorker {
        val queue = SQueue.wrap(queueStore.getQueue(ref.toQueueRef()))
        val worker = IndexerWorker(
                config,
                queue,
                executor,
                reporter,
                credentialsProvider,
                resourceLocator, ref)
        // Keyed by domain, so a reference with the same domain replaces the earlier entry in
        // workers. The replaced worker is not stopped here.
        workers.put(ref.domain, worker)
        return worker
    }
}
