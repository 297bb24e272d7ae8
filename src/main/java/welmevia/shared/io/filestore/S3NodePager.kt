/*
 * Pages through an S3 listing under one prefix, making one ListObjects call per moveNext. Common
 * prefixes become sub-stores and non-empty objects become FileRefs. nextMarker carries the
 * position between calls, and chunk keeps the last listing so the pager can tell when it has
 * reached the end. To resume, call withOffset before the first moveNext.
 */
package welmevia.shared.io.filestore

import com.amazonaws.AmazonClientException
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.model.ListObjectsRequest
import com.amazonaws.services.s3.model.ObjectListing
import welmevia.shared.collection.Page
import java.io.IOException

class S3NodePager(val store: FileStore,
                  val client: AmazonS3,
                  val bucketName: String,
                  val prefix: String,
                  private val pathSeparator: String = "/"
) : Page<FileNode> {

    private var currentList: List<FileNode> = emptyList()
    private var nextMarker: String? = null
    private var chunk: ObjectListing? = null

    companion object {

        /**
         * Number of keys requested per listing call, which is also the largest page S3 returns.
         */
        const val max = 1000
    }

    fun withOffset(offset: String?): S3NodePager {
        nextMarker = offset
        return this
    }

    @Throws(IOException::class)
    override fun moveNext(): Boolean {
        return try {
            // Before the first call chunk is null and the check passes, but once a listing comes
            // back untruncated, every later call returns false without a request.
            if (chunk?.isTruncated == false) {
                return false
            }

            val list = ArrayList<FileNode>(max)
            val request = ListObjectsRequest(bucketName, prefix, nextMarker, pathSeparator, max)
            val newChunk = client.listObjects(request)

            for (item in newChunk.commonPrefixes) {
                // The prefix itself can come back as a common prefix, so it is skipped to keep a
                // store from listing itself as its own child.
                if (item != prefix) {
                    list.add(store.newStore(item))
                }
            }

            for (item in newChunk.objectSummaries) {
                // Zero-size objects are skipped, so empty objects never appear as files.
                if (item.size > 0) {
                    list.add(FileRef(store.newStore(""), item.key))
                }
            }
            // When the listing is untruncated, nextMarker is null, which is the same value
            // getNextOffset reports as "no further page".
            nextMarker = newChunk.nextMarker
            chunk = newChunk
            currentList = list

            // A chunk left empty by filtering moves on to the next chunk when it was truncated.
            list.isEmpty() == false || (newChunk.isTruncated && moveNext())
        } catch (ex: AmazonClientException) {
            val message = "moveNext($nextMarker):${ex.message}"
            throw IOException(message, ex)
        }
    }

    fun getNextOffset(): String? {
        return nextMarker
    }

    override fun getHitCount(): Int {
        // Reports the maxKeys requested (1000) rather than the number of entries returned, and 0
        // before the first move.
        return this.chunk?.maxKeys ?: 0
    }

    override fun getList(): List<FileNode> {
        return currentList
    }


    override fun toString(): String {
        return String.format("Page(S3:%s/%s*,%s)", bucketName, prefix, pathSeparator)
    }
}
