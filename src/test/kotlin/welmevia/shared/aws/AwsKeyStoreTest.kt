/*
 * Checks the order in which DfAwsKeyStore resolves AWS key pairs. Encrypted pairs in the config
 * under a prefix come first. Next comes a profile in ~/.aws/credentials whose secret is stored
 * encrypted, then the default chain, read here from system properties. It also checks that a chain
 * with no store able to answer throws, and that an access key without its private key is fatal.
 */
package welmevia.shared.aws

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import welmevia.shared.config.MutableConfigSet
import welmevia.shared.crypto.StandardPBEEncryptor
import welmevia.shared.util.FatalException
import java.io.File

private const val PROFILE_SECRET = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY"

class AwsKeyStoreTest {
    /**
     * Kept so restore can undo the user.home redirect that points the profile lookup at a
     * temporary directory.
     */
    private val home = System.getProperty("user.home")
    private val encryptor = StandardPBEEncryptor("key store test")

    /**
     * Runs after each test so the redirected home and the key system properties do not leak into
     * other tests.
     */
    @AfterEach
    fun restore() {
        System.setProperty("user.home", home)
        System.clearProperty("aws.accessKeyId")
        System.clearProperty("aws.secretKey")
    }

    /**
     * Resolves a name to a credentials provider and returns its access key and secret as a pair.
     */
    private fun keys(store: AwsKeyStore, name: String) =
        store.getProviderForKey(name).credentials.let { it.awsAccessKeyId to it.awsSecretKey }

    @Test
    fun `config, then local profile, then the default chain answer, a store with nothing is skipped`(@TempDir dir: File) {
        val config = MutableConfigSet().apply {
            set("aws.prod.accessKey", "AKPROD")
            set("aws.prod.privateKeyEncrypted", encryptor.encrypt("prod secret"))
            set("awsDefault", "prod")
        }
        // stored encrypted: longer than a plain 40-character secret and ending in "="
        val encryptedSecret = encryptor.encrypt(PROFILE_SECRET)!!
        File(dir, ".aws").mkdirs()
        File(dir, ".aws/credentials").writeText("[dfs-app]\naws_access_key_id = AKPROFILE\naws_secret_access_key = $encryptedSecret\n")
        System.setProperty("user.home", dir.path)
        System.setProperty("aws.accessKeyId", "AKSYSTEM")
        System.setProperty("aws.secretKey", "system secret")

        val store = DfAwsKeyStore(encryptor, config, "aws.")
        assertEquals("AKPROD" to "prod secret", keys(store, "prod"))
        // The name * resolves to the entry named by awsDefault, here prod.
        assertEquals("AKPROD" to "prod secret", keys(store, "*"))
        // The config has no entry named other, so the dfs-app profile answers, its secret
        // decrypted back to the plaintext.
        assertEquals("AKPROFILE" to PROFILE_SECRET, keys(store, "other"))
        // With a profile name the credentials file lacks, the lookup falls through to the system
        // properties.
        assertEquals("AKSYSTEM" to "system secret", keys(DfAwsKeyStore(encryptor, config, "aws", "no-such-profile"), "other"))
    }

    @Test
    fun `a chain with no final store fails, and an access key without its private key is fatal`() {
        val config = ConfigAwsKeyStore(encryptor, MutableConfigSet().apply { set("aws.half.accessKey", "AK") }, "aws")
        // getProviderForKeyOrNull returns null for a name with no config entry, and a chain
        // holding only this store throws UnsupportedOperationException for that name.
        assertNull(config.getProviderForKeyOrNull("other"))
        assertThrows<UnsupportedOperationException> { ChainingAwsKeyStore(config).getProviderForKey("other") }
        // half has an access key but no private key, which is fatal rather than a fall-through to
        // the next store.
        assertThrows<FatalException> { ChainingAwsKeyStore(config).getProviderForKey("half") }
    }
}
