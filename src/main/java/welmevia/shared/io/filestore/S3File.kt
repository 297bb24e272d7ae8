/*
 * Adapts S3 object metadata and downloads to the FileInfo and FileData interfaces. info wraps
 * metadata that the caller already has. data fetches the metadata once up front, and Data then
 * answers size, length and content type from that snapshot. Each stream opened through Data issues
 * its own fresh GET request.
 */
package welmevia.shared.io.filestore

import com.amazonaws.AmazonClientException
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.model.GetObjectRequest
import com.amazonaws.services.s3.model.ObjectMetadata
import welmevia.shared.io.InputStreamResetableWrapper
import welmevia.shared.io.InputStreamWrapper
import welmevia.shared.io.SizeInBytes
import welmevia.shared.string.extensions.tail
import welmevia.shared.util.asClosable
import java.io.IOException
import java.io.InputStream
import kotlin.jvm.JvmStatic

object S3File {

    @JvmStatic
    fun info(metadata: ObjectMetadata): FileInfo {
        return Info(metadata)
    }

    open class Info(protected val metadata: ObjectMetadata) : FileInfo {
        override fun getSize(): SizeInBytes {
            return SizeInBytes(metadata.contentLength)
        }

        override fun getContentType(): String {
            return metadata.contentType
        }

        /**
         * Returns true unconditionally, because an Info is only ever built around metadata that
         * was already obtained.
         */
        override fun exists(): Boolean {
            return true
        }
    }

    @JvmStatic
    @Throws(AmazonClientException::class)
    fun data(ref: S3Reference, client: AmazonS3, request: GetObjectRequest): FileData {
        // Metadata is fetched eagerly, so a missing object or access error surfaces here as
        // AmazonClientException rather than on first read.
        val metadata = client.getObjectMetadata(request.bucketName, request.key)
        return Data(ref, client, request, metadata)
    }

    class Data(private val ref: S3Reference,
               private val client: AmazonS3,
               private val request: GetObjectRequest,
               metadata: ObjectMetadata)
        : Info(metadata), FileData {

        override fun getFilename(): String {
            // The filename is derived from the trailing part of the object key, split on "/".
            return request.key.tail("/", -1, true)
        }

        /**
         * Repeatable because every open runs a new getObject call instead of reusing an earlier
         * response.
         */
        override fun isRepeatable(): Boolean {
            return true
        }

        override fun getReference(): String {
            // The reference is the S3Reference text followed by "/" and the object key, and
            // toString returns this same value.
            return String.format("%s/%s", ref.toString(), request.key)
        }

        override fun getLength(): Long {
            return metadata.contentLength
        }

        @Throws(IOException::class)
        override fun openInputStream(): InputStream {
            return object : InputStreamResetableWrapper() {
                @Throws(IOException::class)
                override fun openInputStream(isFirst: Boolean): InputStream {
                    return try {
                        val closable = client.getObject(request)
                        InputStreamWrapper(closable.objectContent)
                                .withClosePostListener(closable.asClosable())
                    } catch (ex: AmazonClientException) {
                        throw IOException(ex)
                    }
                }
            }
        }

        override fun toString(): String {
            return reference
        }
    }
}
