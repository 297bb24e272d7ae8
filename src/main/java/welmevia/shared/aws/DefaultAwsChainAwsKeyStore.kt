/*
 * Always returns a new SDK default credentials chain and ignores the name, so it fits as a final
 * fallback.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain

class DefaultAwsChainAwsKeyStore: AwsKeyStore {
    override fun getProviderForKey(name: String?): AWSCredentialsProvider {
        return DefaultAWSCredentialsProviderChain()
    }
}
