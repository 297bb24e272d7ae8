/*
 * Builds a dependency-injection context holding the base indexer bindings: an IndexerConfig
 * registered per request and a singleton IndexerWorkerFactory. The worker factory is assembled
 * from the session when requested. A session must therefore supply an AWSCredentialsProvider, a
 * ResourceLocator and a RawQueueStore under QUEUE. An executor under EXECUTOR and an
 * IndexerReporter are optional.
 */
package welmevia.shared.aws.cloudsearch.indexer

import com.amazonaws.auth.AWSCredentialsProvider

import welmevia.shared.collection.KeyTuple
import welmevia.shared.concurrent.ScheduledExecutor
import welmevia.shared.di.DiContext
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import welmevia.shared.di.MutableDiContext
import welmevia.shared.io.filestore.ResourceLocator
import welmevia.shared.queue.RawQueueStore
import welmevia.shared.util.TimeDelta

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object IndexerBaseDiContext {

  /**
   * Callers bind their own executor and queue under these keys; the build step treats EXECUTOR as
   * optional and QUEUE as required.
   */
  @JvmField val EXECUTOR: KeyTuple<ScheduledExecutor> = KeyTuple.from("executor", ScheduledExecutor::class.java)
  @JvmField val QUEUE: KeyTuple<RawQueueStore> = KeyTuple.from("queue", RawQueueStore::class.java)

  @JvmStatic fun build(usage: String): DiContext {
    val context = MutableDiContext(IndexerBaseDiContext::class.java, usage)

    // Every IndexerConfig gets a two-minute message lock and a one-minute maximum wait.
    context.registerRequest(IndexerConfig::class.java, object: DiFactory<IndexerConfig>() {
      override fun newInstance(session: DiSession)
        = IndexerConfig(messageLock = TimeDelta.minutes(2), maxWaitTime = TimeDelta.minutes(1))
    })

    context.registerSingleton(IndexerWorkerFactory::class.java, object: DiFactory<IndexerWorkerFactory>() {
      override fun newInstance(session: DiSession): IndexerWorkerFactory {
        val config = session.getInstance(IndexerConfig::class.java)
        // Falls back to a dedicated sender executor when none is registered
        val executor = session.tryInstance(EXECUTOR) ?: ScheduledExecutor("indexer-sender", 2)
        val credentialsProvider = session.getInstance(AWSCredentialsProvider::class.java)
        val resourceLocator = session.getInstance(ResourceLocator::class.java)
        val queue = session.getInstance(QUEUE)
        // With no reporter registered, the logged reporter is used.
        val reporter = session.tryInstance(IndexerReporter::class.java, IndexerReporters.LOGGED)
        return IndexerWorkerFactory(config, executor, resourceLocator, queue, credentialsProvider, reporter)
      }
    })

    return context
  }

}
