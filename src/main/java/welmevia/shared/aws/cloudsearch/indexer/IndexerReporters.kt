/*
 * Supplies two ready-made IndexerReporter implementations. NULL ignores every report, and LOGGED
 * writes each report to a log4j logger. LOGGED's reportSent logs only a fixed success tag, and
 * reportFailed logs only the error text, so neither records the documents or queue messages passed
 * in.
 */
package welmevia.shared.aws.cloudsearch.indexer

import welmevia.shared.aws.SQueueItem
import welmevia.shared.string.extensions.toDebugString

import org.apache.log4j.Logger

class IndexerReporters {
    companion object {
        /**
         * The logger is named after the IndexerReporter interface, so logging configuration must
         * target that category.
         */
        val log = Logger.getLogger(IndexerReporter::class.java)

        @JvmField // exposed as a static field for Java callers
        val NULL: IndexerReporter = object : IndexerReporter {
            override fun reportDocument(document: IndexerDocument) {}
            override fun reportException(ex: Throwable) {}
            override fun reportError(message: String?) {}
            override fun reportWarning(message: String?) {}
            override fun reportSent(documents: List<IndexerDocument>) { }
            override fun reportFailed(error: String, messages: List<SQueueItem<String>>) {}
        }

        @JvmField
        val LOGGED: IndexerReporter = object : IndexerReporter {
            override fun reportDocument(document: IndexerDocument) {
                log.info("Indexer: document received, id: ${document.indexerDocumentId}, size:  ${document.size}")
            }

            override fun reportException(ex: Throwable) {
                // Passing ex as the second argument lets log4j print the stack trace as well as
                // the debug string.
                log.error("Indexer: ${ex.toDebugString()}", ex)
            }

            override fun reportError(message: String?) {
                // A null message is logged as "Indexer: null".
                log.error("Indexer: $message")
            }

            override fun reportWarning(message: String?) {
                log.warn("Indexer: $message")
            }

            override fun reportSent(documents: List<IndexerDocument>) {
                // The documents list is ignored, so this line does not show how many documents
                // were sent.
                log.info("Indexer-success")
            }

            override fun reportFailed(error: String, messages: List<SQueueItem<String>>) {
                log.error("Indexer-failure: $error")
            }

        }
    }
}
