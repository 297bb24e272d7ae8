/*
 * Builds the dependency-injection context for CloudSearch by layering on the indexer base context
 * and registering two singletons: a trace logger and the service factory. The factory's form
 * depends on the in-process flag read from the session. When the flag is set, it uses the "memory"
 * queue and starts a local indexer worker for each reference before delegating to the base
 * factory. Otherwise it uses the "sqs" queue and the plain factory. The keys declared here name
 * the values the session must supply: the in-process flag, the document store and the trace
 * settings.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.aws.cloudsearch.indexer.IndexerBaseDiContext
import welmevia.shared.aws.cloudsearch.indexer.IndexerInterface
import welmevia.shared.aws.cloudsearch.indexer.IndexerWorkerFactory
import welmevia.shared.collection.KeyTuple
import welmevia.shared.concurrent.ScheduledExecutor
import welmevia.shared.di.DiContext
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import welmevia.shared.di.MutableDiContext
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.queue.RawQueueLocator
import welmevia.shared.stats.LogOnlyStatClient
import com.amazonaws.auth.AWSCredentialsProvider
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.apache.log4j.Logger

object CloudSearchDiContext {
    /**
     * Boolean read by the factory singleton below to choose between the in-process and queue-only
     * set-ups.
     */
    @JvmField val KEY_INDEXER_INPROCESS = KeyTuple.from("indexer-inprocess", Boolean::class.java)

    @JvmField val KEY_DOC_STORE = KeyTuple.from("doc_store", FileStore::class.java)
    @JvmField val KEY_TRACE_ENABLED = KeyTuple.from("trace_enabled", Boolean::class.java)
    @JvmField val KEY_TRACE_STORE = KeyTuple.from("trace_store", FileStore::class.java)
    @JvmField val log = Logger.getLogger(javaClass)

    @JvmStatic
    fun build(usage: String): DiContext {
        return MutableDiContext(CloudSearchDiContext::class.java, usage).apply {
            dependOn(IndexerBaseDiContext.build(usage))
            registerSingleton(CloudSearchIndexerTraceLogger::class.java, object : DiFactory<CloudSearchIndexerTraceLogger>() {
                override fun newInstance(session: DiSession): CloudSearchIndexerTraceLogger {
                    val traceStore = session.getInstance<FileStore>(KEY_TRACE_STORE)
                    val traceEnabled = session.getRef(KEY_TRACE_ENABLED, "CloudSearchDiContext.auditEnabled")
                    return CloudSearchIndexerTraceLogger(traceEnabled, traceStore)
                }
            })
            registerSingleton(AwsCloudSearchFactory::class.java, object : DiFactory<AwsCloudSearchFactory>() {
                override fun newInstance(session: DiSession): AwsCloudSearchFactory {
                    val isInProcessIndexer = session.getInstance(KEY_INDEXER_INPROCESS)
                    if (isInProcessIndexer) {
                        // A two-thread executor, injected below so that the indexer worker factory
                        // resolves with it.
                        val executor = ScheduledExecutor("indexer-sender", 2)
                        val rawQueueLocator = session.getInstance(RawQueueLocator::class.java)
                        val queue = rawQueueLocator.getStore("memory")

                        // Derives a session with the executor and the memory queue injected under
                        // the base context's keys. This lets the worker factory see the same queue
                        // object that is passed to the returned factory.
                        val workerSession = session
                                .inject(IndexerBaseDiContext.EXECUTOR, executor)
                                .inject(IndexerBaseDiContext.QUEUE, queue)

                        val indexerWorkerFactory = workerSession.getInstance(IndexerWorkerFactory::class.java)
                        val credentials = session.getInstance(AWSCredentialsProvider::class.java)
                        val docStore = session.getInstance(KEY_DOC_STORE)
                        val traceLogger = session.getInstance(CloudSearchIndexerTraceLogger::class.java)

                        // An anonymous subclass that, on each fromReference call, creates and
                        // starts an indexer worker before handing the service construction to the
                        // base class.
                        return object : AwsCloudSearchFactory(
                                credentials, queue, docStore, traceLogger) {

                            override fun fromReference(cloudSearchReference: CloudSearchReference): AwsCloudSearchService {
                                // The reporter is given a stat client that only logs, keyed by the
                                // reference's domain.
                                val reporter = IndexerInterface(cloudSearchReference.domain, LogOnlyStatClient())
                                val indexer = indexerWorkerFactory.fromReference(cloudSearchReference, reporter)
                                CloudSearchDiContext.log.info("CloudSearch($cloudSearchReference)")
                                // The worker is started before super.fromReference builds the
                                // service.
                                indexer.start()

                                return super.fromReference(cloudSearchReference)
                            }
                        }
                    } else {
                        // Out-of-process case: no worker is started here, and the SQS-backed queue
                        // goes straight to the plain factory.
                        val rawQueueLocator = session.getInstance(RawQueueLocator::class.java)
                        val queue = rawQueueLocator.getStore("sqs")
                        val credentials = session.getInstance(AWSCredentialsProvider::class.java)
                        val docStore = session.getInstance(KEY_DOC_STORE)
                        val traceLogger = session.getInstance(CloudSearchIndexerTraceLogger::class.java)
                        return AwsCloudSearchFactory(credentials, queue, docStore, traceLogger)
                    }
                }
            })
        }
    }
}
