/*
 * Returns the same hardcoded BasicAWSCredentials on every call. refresh does nothing, so there is
 * never anything to reload.
 */
package welmevia.shared.dynamodb

import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials

internal class ToLocalCredentialsProvider : AWSCredentialsProvider {
    override fun getCredentials(): AWSCredentials {
        return BasicAWSCredentials("test", "madeup")
    }
    override fun refresh() {}
}
