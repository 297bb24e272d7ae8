/*
 * Looks up a credentials provider for a key name, and may return null.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentialsProvider

interface OptionalAwsKeyStore {
    fun getProviderForKeyOrNull(name: String?): AWSCredentialsProvider?
}
