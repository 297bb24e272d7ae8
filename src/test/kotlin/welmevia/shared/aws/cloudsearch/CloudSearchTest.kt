/*
 * Drives the CloudSearch code against a local CloudSearch server whose schema maps field-name
 * suffixes to text, literal-facet and int fields. The first test stores documents through the
 * service onto an in-memory queue; an IndexerWorker takes them from there and uploads them in
 * batches, and the test checks its counts. The second indexes films directly through an
 * IndexerBatch and then queries with weights, a range, a facet, sorting, offset paging and cursor
 * paging. The third checks the batch's rules: its size limit, a replaced id counted once, and only
 * a rejected document dropped.
 */
package welmevia.shared.aws.cloudsearch

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.cloudsearch.CloudSearchStandIn
import welmevia.shared.aws.SQueueItem
import welmevia.shared.aws.cloudsearch.indexer.IndexerBatch
import welmevia.shared.aws.cloudsearch.indexer.IndexerConfig
import welmevia.shared.aws.cloudsearch.indexer.IndexerDocument
import welmevia.shared.aws.cloudsearch.indexer.IndexerReporter
import welmevia.shared.aws.cloudsearch.indexer.IndexerReporters
import welmevia.shared.aws.cloudsearch.indexer.IndexerWorker
import welmevia.shared.aws.cloudsearch.indexer.IndexerInterface
import welmevia.shared.aws.cloudsearch.indexer.IndexerWorkerFactory
import welmevia.shared.concurrent.ScheduledExecutor
import welmevia.shared.io.filestore.FileStoreSet
import welmevia.shared.io.filestore.DirFileStore
import welmevia.shared.io.filestore.DirFileStoreFactory
import welmevia.shared.io.filestore.ResourceLocator
import welmevia.shared.queue.InMemoryRawQueue
import welmevia.shared.queue.RawQueueItem
import welmevia.shared.queue.RawQueueStore
import welmevia.shared.stats.LogOnlyStatClient
import welmevia.shared.util.TimeDelta
import java.nio.file.Files

class CloudSearchTest {
    companion object {
        /**
         * Field names matching none of these patterns, such as bad_field in the last test, are
         * rejected by the server.
         */
        val standIn = CloudSearchStandIn(mapOf("*_txt" to "text", "*_lit_fct" to "literal", "*_int_srt" to "int"))
        val credentials = AWSStaticCredentialsProvider(BasicAWSCredentials("AKID", "SECRET"))

        @BeforeAll @JvmStatic fun start() {
            System.setProperty(CloudSearchReference.ENDPOINT_PROPERTY, "http://localhost:${standIn.start(0)}")
        }

        @AfterAll @JvmStatic fun stop() = standIn.stop()

        /** The in-memory queue store that the in-process indexer of CloudSearchDiContext reads. */
        fun queues() = object : RawQueueStore {
            val queues = HashMap<String, InMemoryRawQueue>()
            override fun getAlias() = "memory"
            override fun getQueue(name: String) = queues.getOrPut(name) { InMemoryRawQueue("memory:$name") }
        }

        /**
         * Builds a document with one field of each indexed kind: a text title, a facet genre and a
         * sortable int year.
         */
        fun book(title: String, genre: String, year: Int) = CloudSearchDocumentData().apply {
            set(Index.TEXT.toField("title"), title)
            set(Index.LITERAL_FACET.toField("genre"), genre)
            set(Index.INT_SORT.toField("year"), year)
        }
    }

    @Test
    fun `the indexer takes queued documents, uploads them in batches under 5 MB and counts them`() {
        val ref = CloudSearchReference("owner@books-abc123")
        val queues = queues()
        val locator = ResourceLocator(FileStoreSet().apply { register("file", DirFileStoreFactory()) })
        val reporter = IndexerInterface(ref.domain, LogOnlyStatClient())
        val worker = IndexerWorkerFactory(IndexerConfig(maxWaitTime = TimeDelta.seconds(1)), ScheduledExecutor("indexer-test", 2),
                locator, queues, credentials).fromReference(ref, reporter)
        worker.start()
        // The factory is given the same queue store as the worker, so the documents the service
        // stores land on the queue the worker reads.
        val service = AwsCloudSearchFactory(credentials, queues, DirFileStore(Files.createTempDirectory("cloudsearch-docs").toFile()),
                CloudSearchIndexerTraceLogger.DISABLED).fromReference(ref)

        // seven documents of about 0.8 MB: six fill a batch, the seventh goes in the next one
        val longText = (1..160_000).joinToString(" ") { "w" + it % 1000 }
        for (i in 1..7) service.store("big$i", book("Big $i $longText", "epic", 2000 + i))
        // The delete also counts as a document, making eight in and eight out. Six go in the first
        // batch, and the seventh and the delete go in the second.
        service.delete("old1")

        val until = System.currentTimeMillis() + 60_000
        // Polls for up to 60 s because the worker runs on its own threads; it is stopped before
        // the counts are read.
        while (reporter.docsOutCount < 8 && System.currentTimeMillis() < until) Thread.sleep(200)
        worker.stop()
        assertEquals(8, reporter.docsInCount)
        assertEquals(8, reporter.docsOutCount)
        assertEquals(2, reporter.batchOutCount)
        assertEquals(0, reporter.latestFailures.size)
        // All seven big documents reached the server.
        assertEquals((1..7).map { "big$it" }, standIn.documentIds().filter { it.startsWith("big") })
    }

    @Test
    fun `a query with fields, a filter, a facet and paging returns the ids, total and facet counts`() {
        val ref = CloudSearchReference("owner@films-xyz789")
        // Built directly from its parts with a queue no worker reads, this service is used only
        // for queries against the search endpoint.
        val service = AwsCloudSearchService(InMemoryRawQueue("memory:films"), DirFileStore(Files.createTempDirectory("films").toFile()),
                ref.domain, IndexerWorker.buildClient(credentials, ref.toSearchUrl()), CloudSearchIndexerTraceLogger.DISABLED)
        // The batch posts to the document endpoint directly, without the queue, so the films are
        // indexed before the queries run.
        val batch = IndexerBatch(IndexerWorker.buildClient(credentials, ref.toDocumentUrl()), IndexerReporters.NULL)
        val films = listOf("Star Wars" to "scifi", "A Star Is Born" to "drama", "Star Trek" to "scifi", "Stardust" to "fantasy",
                "Dark Star" to "scifi", "Lone Star" to "drama", "Heat" to "crime")
        films.forEachIndexed { i, (title, genre) ->
            val doc = book(title, genre, 1970 + i)
            // Each film is wrapped in a queue item and carries CloudSearch's add JSON with its
            // type, id and fields.
            batch.attemptAdd(IndexerDocument(SQueueItem(RawQueueItem("$i", ""), ""), """{"type":"add","id":"f$i","fields":${doc.serializeToJson()}}""", "f$i"))
        }
        assertEquals(7, batch.send().size)

        // Searches for star over title with weight 2, keeps years from 1971 with no upper bound,
        // counts genres, sorts by year and returns two hits per page.
        fun query() = CloudSearchQuery().defaultOperatorAnd().apply {
            text("star")
            setFieldsAndWeights(mapOf(Index.TEXT.toFieldName("title") to 2))
            range(Index.INT_SORT.toField("year"), 1971, null)
            facet(Index.LITERAL_FACET.toField("genre"))
            sortBy(Index.INT_SORT.toField("year"))
            limit(2)
        }
        val first = service.execute(query())
        // Stardust does not contain the word star, and Star Wars is from 1970, so f1, f2, f4 and
        // f5 match: two drama and two scifi.
        assertEquals(4, first.countTotal)
        assertEquals(listOf("f1", "f2"), first.ids)
        assertEquals(listOf(SearchFacet("drama", 2), SearchFacet("scifi", 2)), first.getFacet(Index.LITERAL_FACET.toField("genre")))
        // startOn(2) skips the first two hits by offset, leaving the second page of two.
        assertEquals(listOf("f4", "f5"), service.execute(query().startOn(2)).ids)

        val pages = mutableListOf<String>()
        // The cursor initial starts cursor paging. Each page hands back the cursor for the next,
        // and the loop stops after the first empty page.
        var cursor = "initial"
        do {
            val page = service.execute(query().withCursor(cursor))
            pages += page.ids
            cursor = page.cursor!!
        } while (page.ids.isNotEmpty())
        assertEquals(listOf("f1", "f2", "f4", "f5"), pages)
    }

    @Test
    fun `a batch stays under 5 MB, counts a replaced document once, and drops only the document CloudSearch rejects`() {
        val client = IndexerWorker.buildClient(credentials, CloudSearchReference("o@rules-1").toDocumentUrl())
        val failed = mutableListOf<String>()
        // Records the ids of the queue items reported as failed; every other callback goes to
        // IndexerReporters.NULL.
        val reporter = object : IndexerReporter by IndexerReporters.NULL {
            override fun reportFailed(error: String, messages: List<SQueueItem<String>>) { failed += messages.map { it.id } }
        }
        fun doc(id: String, fields: String) =
                IndexerDocument(SQueueItem(RawQueueItem(id, ""), ""), """{"type":"add","id":"$id","fields":{$fields}}""", id)
        // About 1 MB of text per document; the batch's space under 5 MB admits five of these.
        val pad = "x".repeat(1_000_000)

        val full = IndexerBatch(client, reporter)
        assertEquals(IndexerBatch.AddResult.ADDED, full.attemptAdd(doc("p1", """"t_txt":"$pad"""")))
        // A second add of p1 replaces the first, so the batch size stays at about one document.
        assertEquals(IndexerBatch.AddResult.ADDED, full.attemptAdd(doc("p1", """"t_txt":"$pad"""")))
        assertTrue(full.size.toLong() < 1_000_100)
        for (i in 2..5) assertEquals(IndexerBatch.AddResult.ADDED, full.attemptAdd(doc("p$i", """"t_txt":"$pad"""")))
        // A sixth document would not fit, so attemptAdd answers FULL and the batch keeps five.
        assertEquals(IndexerBatch.AddResult.FULL, full.attemptAdd(doc("p6", """"t_txt":"$pad"""")))
        assertEquals(5, full.documents.size)
        assertTrue(full.size <= full.availableSpace)

        val mixed = IndexerBatch(client, reporter)
        // r2 uses a field the schema has no pattern for, so the server rejects it alone.
        listOf(doc("r1", """"t_txt":"one""""), doc("r2", """"bad_field":"two""""), doc("r3", """"t_txt":"three"""")).forEach { mixed.attemptAdd(it) }
        // send returns the documents the server accepted; the rejected one goes to reportFailed
        // instead.
        assertEquals(listOf("r1", "r3"), mixed.send().map { it.indexerDocumentId }.sorted())
        assertEquals(listOf("r2"), failed)
        // Once sent, the batch takes no more documents and answers FULL.
        assertEquals(IndexerBatch.AddResult.FULL, mixed.attemptAdd(doc("r4", """"t_txt":"four"""")))
        assertTrue(standIn.documentIds().containsAll(listOf("r1", "r3")) && "r2" !in standIn.documentIds())
    }
}
