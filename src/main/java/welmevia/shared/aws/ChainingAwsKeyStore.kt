/*
 * Composes credential stores: optional stores are asked in order, and the first non-null provider
 * wins. When none answer, the final store decides, which throws until withFinal replaces it.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentialsProvider

class ChainingAwsKeyStore(vararg optStore: OptionalAwsKeyStore) : AwsKeyStore {
    val optStores = optStore.asList()
    var finalStore: AwsKeyStore = object : AwsKeyStore {
        override fun getProviderForKey(name: String?): AWSCredentialsProvider {
            throw UnsupportedOperationException("Provide a final KeyStore")
        }
    }

    fun withFinal(finalStore: AwsKeyStore): ChainingAwsKeyStore {
        this.finalStore =finalStore
        return this
    }

    override fun getProviderForKey(name: String?): AWSCredentialsProvider {
        // Once the accumulator is non-null, the elvis operator skips querying the remaining
        // stores.
        return optStores
                .fold(
                        null as AWSCredentialsProvider?,
                        { acc, optStore ->
                            acc ?: optStore.getProviderForKeyOrNull(name)
                        }
                ) ?: finalStore.getProviderForKey(name)
    }
}
