/*
 * Credentials whose access key ID and secret key are both null.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentials

class NullCredentials : AWSCredentials {
    override fun getAWSSecretKey(): String? = null
    override fun getAWSAccessKeyId(): String? = null
}
