/*
 * Builds S3FileStore instances from an S3Reference or its serialized string and shares one
 * AmazonS3 client per credential alias across calls. The constructor rejects a temp store that is
 * not on the local file system. The executor defaults to running tasks in the caller's thread.
 * withExecutor affects only stores created after it is called.
 */
package welmevia.shared.io.filestore

import com.amazonaws.services.s3.AmazonS3
import welmevia.shared.aws.AwsKeyStore
import welmevia.shared.concurrent.Executors
import welmevia.shared.transform.TransformException
import welmevia.shared.util.AssertUtil
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class S3FileStoreFactory(private val localTempStore: FileStore,
                         private val keyStore: AwsKeyStore)
    : FileStoreFactory() {

    companion object {
        const val PREFIX = "s3"
    }

    /**
     * Clients are keyed by alias alone, so later references with the same alias reuse the client
     * built from the first reference's settings.
     */
    private val s3ClientCache = ConcurrentHashMap<String, AmazonS3>(5)
    private var executor: Executor = Executors.RUN_IN_CALLER

    init {
        AssertUtil.assertTrue(localTempStore.isLocalFileSystem, "Local Temp Store is not local")
    }

    fun withExecutor(executor: Executor): S3FileStoreFactory {
        this.executor = executor
        return this
    }

    @Throws(IOException::class, TransformException::class)
    override fun getFileStore(locator: ResourceLocator?, input: String?): FileStore {
        // A null input yields NullFileStore.FILE_STORE instead of being deserialized.
        input?.let {
            return getS3FileStore(it)
        }
        return NullFileStore.FILE_STORE
    }

    @Throws(IOException::class)
    fun getS3FileStore(reference: S3Reference): S3FileStore {
        return S3FileStore(getS3Client(reference), reference, localTempStore, executor)
    }

    @Throws(IOException::class, TransformException::class)
    fun getS3FileStore(input: String?): S3FileStore {
        return getS3FileStore(S3Reference.deserialize(input))
    }

    private fun getS3Client(reference: S3Reference): AmazonS3 {
        // On concurrent first use the lambda may run more than once, but putIfAbsent keeps a
        // single cached client per alias.
        return s3ClientCache.getOrPut(reference.alias) {
            val credentialsProvider = keyStore.getProviderForKey(reference.alias)
            S3FileStore.newClient(credentialsProvider, reference)
        }
    }


}
