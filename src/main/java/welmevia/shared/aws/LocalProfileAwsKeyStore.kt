/*
 * Reads credentials from the named local AWS profile using ProfileCredentialsProvider and returns
 * them wrapped in a DfsAwsCredentialsProvider. When a decryptor is given and the secret key looks
 * encrypted, the secret is decrypted first. Any exception yields null rather than propagating, for
 * example a missing profile or a failed decryption.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.auth.profile.ProfileCredentialsProvider
import welmevia.shared.crypto.BidirectionalEncryptor

public class LocalProfileAwsKeyStore(val decryptor: BidirectionalEncryptor?,
                                     val profileName: String
) : OptionalAwsKeyStore {
    override fun getProviderForKeyOrNull(name: String?): AWSCredentialsProvider? {
        try {
            val provider = ProfileCredentialsProvider(profileName)
            val localCredentials = provider.getCredentials()

            // Long secret keys ending in "=" are treated as encrypted
            var privateKey: String? = null
            if (decryptor != null) {
                // Only a secret longer than 40 characters that ends in "=" goes through the
                // decryptor. For example, a 44-character value ending "=" is decrypted, while a
                // 40-character key, or a longer key that does not end in "=", is used exactly as
                // read.
                if (localCredentials.getAWSSecretKey().length > 40) {
                    if (localCredentials.getAWSSecretKey().endsWith("=")) {
                        privateKey = decryptor.decrypt(localCredentials.getAWSSecretKey())
                    } else {
                        privateKey = localCredentials.getAWSSecretKey()
                    }
                } else {
                    privateKey = localCredentials.getAWSSecretKey()
                }
            } else {
                privateKey = localCredentials.getAWSSecretKey()
            }
            return DfsAwsCredentialsProvider(BasicAWSCredentials(localCredentials.getAWSAccessKeyId(), privateKey))
        } catch (e: Exception) {
            return null
        }

    }
}
