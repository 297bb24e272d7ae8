/*
 * Wraps one fixed AWSCredentials so the same object can be passed as a provider or as credentials.
 * NULL wraps NullCredentials, so both of its key getters return null.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.AWSCredentialsProvider
import kotlin.jvm.JvmField

public class DfsAwsCredentialsProvider(val creds: AWSCredentials)
    : AWSCredentialsProvider, AWSCredentials {
    public companion object {
        @JvmField
        val NULL: DfsAwsCredentialsProvider = DfsAwsCredentialsProvider(NullCredentials())
    }

    override fun getCredentials(): AWSCredentials = creds

    /**
     * Nothing to reload, because the credentials are fixed at construction.
     */
    override fun refresh() {
    }

    // Platform types on purpose: NULL delegates to credentials that return null
    override fun getAWSAccessKeyId() = creds.getAWSAccessKeyId()
    override fun getAWSSecretKey() = creds.getAWSSecretKey()
}
