/*
 * Resolves credentials in a fixed order: config entries under the prefix first, then the local
 * profile (by default "dfs-app"), then the SDK default chain. Because the last store always
 * returns a provider, lookups through this class never end without one.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentialsProvider

import welmevia.shared.collection.InstanceRef
import welmevia.shared.collection.Ref
import welmevia.shared.config.ConfigSet
import welmevia.shared.crypto.BidirectionalEncryptor

class DfAwsKeyStore(
        encryptor: BidirectionalEncryptor,
        configSetRef: Ref<ConfigSet>,
        configKeyPrefix: String,
        profileName: String = DEFAULT_PROFILE_NAME
) : AwsKeyStore {
    /**
     * Each instance builds its own chain; the secondary constructor only wraps a ConfigSet in an
     * InstanceRef.
     */
    private val innerStore: AwsKeyStore = ChainingAwsKeyStore(
            ConfigAwsKeyStore(encryptor, configSetRef, configKeyPrefix),
            LocalProfileAwsKeyStore(encryptor, profileName)
    ).withFinal(DefaultAwsChainAwsKeyStore())

    constructor (
            encryptor: BidirectionalEncryptor,
            configSet: ConfigSet,
            configKeyPrefix: String,
            profileName: String = DEFAULT_PROFILE_NAME
    ): this(encryptor, InstanceRef.wrap(configSet), configKeyPrefix, profileName)

    override fun getProviderForKey(name: String): AWSCredentialsProvider {
        return innerStore.getProviderForKey(name)
    }

    companion object {
        const val DEFAULT_PROFILE_NAME = "dfs-app"
    }
}
