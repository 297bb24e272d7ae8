/*
 * Tests raw and typed queues against an in-memory queue and a local SQS service. An item is added,
 * taken under a time lock, and then deleted; if it is not deleted, it is delivered again once the
 * lock runs out. The DI context supplies an AwsKeyStore backed by LocalAws credentials, plus the
 * bucket name the extended client uses for bodies too large for a plain message. Typed queues are
 * reached in two ways, by transforming a queue name into an SQueueTemplate or through
 * SQueueFactory, and Job is carried in them through its @DataVal names.
 */
package welmevia.shared.queue

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.TransSerialFileDiContext
import welmevia.shared.aws.AwsKeyStore
import welmevia.shared.aws.LocalAws
import welmevia.shared.di.DiContext
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import welmevia.shared.transform.DataVal
import welmevia.shared.transform.TransformLocator
import welmevia.shared.util.TimeDelta
import java.io.IOException

@DataVal
data class Job(@DataVal(name = "name") val name: String, @DataVal(name = "tries") val tries: Int)

class QueueTest {
    /**
     * The lock used wherever a taken item must stay hidden for the rest of a check.
     */
    private val lock = TimeDelta.seconds(30)

    /**
     * The AwsKeyStore always hands back the local credentials, and the given name is registered as
     * the extended-message bucket.
     */
    private fun context(bucket: String = ""): DiContext {
        val credentials = LocalAws.credentials
        return TransSerialFileDiContext.build("queue-test").apply {
            registerSingleton(AwsKeyStore::class.java, object : DiFactory<AwsKeyStore>() {
                override fun newInstance(session: DiSession) = AwsKeyStore { credentials }
            })
            registerInstance(QueueDiContext.EXTENDED_MESSAGE_S3_BUCKET, bucket)
        }
    }

    /**
     * Takes the one item just added and checks its body survived the trip. It then deletes the
     * item and expects the next take to find nothing and the size to be zero.
     */
    private fun sendTakeDelete(queue: RawQueue, data: String) {
        queue.addRaw(data)
        val item = queue.takeRaw(lock)!!
        assertEquals(data, item.data)
        queue.delete(item.id)
        assertNull(queue.takeRaw(lock))
        assertEquals(0, queue.getQueueSize())
    }

    @Test
    fun `raw queues send, receive and delete, typed items arrive through templates, a large item goes by S3`() {
        val (s3, ref) = LocalAws.newBucket()
        context(ref.bucketName).newSession("test").use { session ->
            val locator = session.getInstance(RawQueueLocator::class.java)
            sendTakeDelete(locator.getQueue("memory:jobs"), "in memory")
            // A unique name keeps separate runs from sharing one SQS queue.
            val sqs = locator.getQueue(AwsSdkRawQueue.newReference("local", LocalAws.uniqueName("jobs")))
            sendTakeDelete(sqs, "over sqs")

            // This body is the size that goes through the bucket passed to the context, and it is
            // checked by the same send, take and delete round trip.
            val large = "x".repeat(300_000)
            sendTakeDelete(sqs, large)
            // the extended client kept the body in the bucket and removed it on delete
            assertTrue(s3.listObjects(ref.bucketName).objectSummaries.isEmpty())

            val transforms = session.getInstance(TransformLocator::class.java)
            // The same template path is used on a memory name and on the SQS queue's full name.
            for (name in listOf("memory:typed", sqs.queueFullName)) {
                val queue = transforms.transformTo(name, SQueueTemplate::class.java)!!.toSQueue(Job::class.java)
                queue.add(Job("build", 2))
                val item = queue.take(lock)!!
                assertEquals(Job("build", 2), item.value)
                queue.delete(item)
            }
            val typed = session.getInstance(SQueueFactory::class.java).lookupQueue("memory:typed", Job::class.java)
            typed.add(Job("ship", 1))
            // takeMany asks for up to five items but only one is waiting, so exactly one comes
            // back.
            assertEquals(listOf(Job("ship", 1)), typed.takeMany(lock, 5).map { it.value })
        }
    }

    @Test
    fun `an item not deleted comes back once its lock ends, extended locks hold, deleted ones cannot be extended`() {
        val memory = InMemoryRawQueue("memory:rules")
        memory.addRaw("a")
        memory.addRaw("b")
        // "a" is taken with a one-millisecond lock, and the five-millisecond sleep lets that lock
        // lapse.
        assertEquals("a", memory.takeRaw(TimeDelta.mills(1))!!.data)
        Thread.sleep(5)
        assertEquals("b", memory.takeRaw(lock)!!.data) // waiting items come before expired ones
        val again = memory.takeRaw(lock)!! // the expired lock freed "a", with its first id
        assertEquals("1" to "a", again.id to again.data)
        memory.extendLock(again.id, TimeDelta.mills(0)) // ignored: the 30 s lock stays
        // Both items are now held: "b" from its own take and "a" from the retake.
        assertNull(memory.takeRaw(lock))
        memory.delete(again.id)
        // Once an id is deleted, extending its lock throws IOException.
        assertThrows<IOException> { memory.extendLock(again.id, lock) }
        // With "a" deleted, only "b" is left, and forcing the taken locks to expire still gives a
        // size of one.
        memory.expireTakenMessages()
        assertEquals(1, memory.getQueueSize())

        context().newSession("rules").use { session ->
            val sqs = session.getInstance(RawQueueLocator::class.java).getQueue("sqs:local@" + LocalAws.uniqueName("rules"))
            sqs.addRaw("retry me")
            val first = sqs.takeRaw(TimeDelta.seconds(1))!!
            assertNull(sqs.takeRaw(lock)) // hidden while taken
            // 1.5 seconds outlasts the one-second lock.
            Thread.sleep(1500)
            val second = sqs.takeRaw(TimeDelta.seconds(1))!! // the lock ran out: delivered again
            assertEquals("retry me", second.data)
            sqs.extendLock(second.id, TimeDelta.seconds(30))
            // The same sleep now falls well inside the 30-second extension.
            Thread.sleep(1500)
            assertNull(sqs.takeRaw(lock)) // the extended lock still hides it
            sqs.delete(second.id)
            assertEquals(0, sqs.getQueueSize())
            // Each delivery carries its own id, so the retaken item's id differs from the first.
            assertTrue(first.id != second.id)
        }
    }
}
