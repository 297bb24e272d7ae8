package welmevia.shared.aws

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3
import welmevia.shared.io.filestore.S3FileStore
import welmevia.shared.io.filestore.S3Reference
import java.util.UUID

/**
 * Points the project's AWS clients at the servers that .ci/services starts on this machine
 * (s3rver, ElasticMQ); a system property or environment variable of the same name overrides each.
 */
object LocalAws {
    /** The key pair s3rver accepts; ElasticMQ takes any. */
    val credentials = DfsAwsCredentialsProvider(BasicAWSCredentials("S3RVER", "S3RVER"))

    init {
        setting(S3FileStore.ENDPOINT_PROPERTY, "http://localhost:4568")
        setting(AwsSqs.ENDPOINT_PROPERTY, "http://localhost:9324")
    }

    private fun setting(name: String, default: String) {
        System.setProperty(name, System.getProperty(name) ?: System.getenv(name) ?: default)
    }

    /** A new bucket with a unique name, and the reference of a store on it. */
    fun newBucket(): Pair<AmazonS3, S3Reference> {
        val ref = S3Reference.deserialize("s3:local@t-" + UUID.randomUUID().toString().substring(0, 8))
        val client = S3FileStore.newClient(credentials, ref)
        client.createBucket(ref.bucketName)
        return client to ref
    }

    fun uniqueName(prefix: String) = prefix + "-" + UUID.randomUUID().toString().substring(0, 8)
}
