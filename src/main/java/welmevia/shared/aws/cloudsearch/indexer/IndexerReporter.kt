package welmevia.shared.aws.cloudsearch.indexer

import welmevia.shared.aws.SQueueItem

/**
 * Receives indexer events; IndexerReporters offers the NULL and LOGGED implementations.
 */
interface IndexerReporter {
    /**
     * Reports a received document
     */
    fun reportDocument(document: IndexerDocument)

    /**
     * Report an error based on an exception
     */
    fun reportException(ex: Throwable)

    /**
     * Error message (outside of an exception)
     */
    fun reportError(message: String?)

    /**
     * Warning message
     */
    fun reportWarning(message: String?)

    /**
     * Reports documents that were sent
     */
    fun reportSent(documents: List<IndexerDocument>)

    /**
     * Reports the error text together with the queue messages that failed.
     */
    fun reportFailed(error: String, messages: List<SQueueItem<String>>)
}
