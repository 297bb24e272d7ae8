/*
 * Builds AWS credentials from a ConfigSet under a key prefix. A name is normalized, and a blank or
 * "*" name may be remapped through a default entry. A missing access key returns null, so a
 * chaining store can fall through. An access key without its encrypted private key is fatal.
 * Otherwise the private key is decrypted and wrapped in a DfsAwsCredentialsProvider.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials

import welmevia.shared.collection.InstanceRef
import welmevia.shared.collection.Ref
import welmevia.shared.config.ConfigSet
import welmevia.shared.crypto.BidirectionalEncryptor
import welmevia.shared.util.AssertUtil
import welmevia.shared.util.FatalException
import welmevia.shared.util.SString
import welmevia.shared.util.StringUtil

class ConfigAwsKeyStore(
        val encryptor: BidirectionalEncryptor,
        val configSetRef: Ref<ConfigSet>,
        configKeyPrefix: String
)
    : OptionalAwsKeyStore {
    private val configKeyPrefix: String
    constructor(encryptor: BidirectionalEncryptor, configSet: ConfigSet, configKeyPrefix: String)
            : this(encryptor, InstanceRef.wrap(configSet), configKeyPrefix)
    init {
        // The check runs on the raw prefix before it is stored.
        AssertUtil.assertNotEmpty(configKeyPrefix, "ConfigKeyPrefix cannot be empty")
        this.configKeyPrefix = SString.wrap(configKeyPrefix).trimTail(".").toString()
    }

    override fun getProviderForKeyOrNull(name: String?): AWSCredentialsProvider? {
        val s = StringUtil.normalize(name)
        // The config is read through the Ref on every lookup, so replacing the referenced
        // ConfigSet changes later results.
        val cfg = configSetRef.get()
        val n = if (s.isNullOrEmpty() || s == "*") {
            // The default entry key has no dot: prefix "aws" reads "awsDefault", keeping s when
            // that key is absent.
            cfg.getString("${configKeyPrefix}Default", s)
        } else s
        // Example: prefix "aws" and name "prod" read "aws.prod.accessKey" and then
        // "aws.prod.privateKeyEncrypted".
        val accessConfigKey = "$configKeyPrefix.$n${Companion.ACCESS_KEY_POSTFIX}"
        val accessKey = cfg.getString(accessConfigKey, null)

        return if (accessKey == null) {
            null
        } else {
            val privateConfigKey = "$configKeyPrefix.$n${Companion.PRIVATE_KEY_ENCRYPTED_POSTFIX}"
            val encyptedPrivateKey = cfg.getString(privateConfigKey, null)
                    ?: throw FatalException(
                            String.format(
                                    "S3 resource \"%s\", is missing private key, \"%s\"",
                                    n,
                                    privateConfigKey
                            )
                    )
            // A decryption failure propagates to the caller instead of returning null.
            val privateKey = encryptor.decrypt(encyptedPrivateKey)
            DfsAwsCredentialsProvider(BasicAWSCredentials(accessKey, privateKey))
        }
    }

    companion object {
        private val ACCESS_KEY_POSTFIX = ".accessKey"
        private val PRIVATE_KEY_ENCRYPTED_POSTFIX = ".privateKeyEncrypted"
    }
}
