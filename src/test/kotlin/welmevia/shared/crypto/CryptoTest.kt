/*
 * Tests the string and byte encryptors with round trips through password-based, JCE, web and
 * prefix-dispatching encryptors, plus the EString wrapper. It also covers AWS KMS encryptors
 * reached over a local HTTP proxy and a decryption cache. The prefixed engine chooses a decryptor
 * by the prefix on the ciphertext and falls back to its first argument for unprefixed text.
 */
package welmevia.shared.crypto

import com.amazonaws.ClientConfiguration
import com.amazonaws.Protocol
import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.encryptionsdk.kms.KmsMasterKeyProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.kms.KmsStandIn

class CryptoTest {
    @Test
    fun `encryptors encrypt and decrypt, and EString round-trips through its transform`() {
        val pbe = StandardPBEEncryptor("pw")
        val jce = JCEPasswordEncyptor("pw")
        val engine = PrefixedEncryptorEngine(jce, PrefixedEncryptor('b', pbe), PrefixedEncryptor('a', jce))
        // Each encryptor must return ciphertext that differs from the plaintext, recover non-ASCII
        // text, and map null to null.
        for (e in listOf(pbe, jce, WebBidirectionalEncryptor("pw"), engine)) {
            val c = e.encrypt("héllo wörld")!!
            assertNotEquals("héllo wörld", c)
            assertEquals("héllo wörld", e.decrypt(c))
            assertNull(e.decrypt(null))
        }
        // The engine encrypts through its 'b' encryptor, so its output carries that prefix.
        assertTrue(engine.encrypt("x")!!.startsWith("#b#"))
        assertThrows(EncryptionException::class.java) { ErrorEncryptor("off").encrypt("x") }

        val transform = EStringTransform(pbe)
        // toSource decrypts into an EString whose toString hides the value while plaintext exposes
        // it; fromSource encrypts it again.
        val secret = transform.toSource(pbe.encrypt("s3cret"))!!
        assertEquals("--redacted--", "$secret")
        assertEquals("s3cret", secret.plaintext)
        assertEquals("s3cret", transform.toSource(transform.fromSource(secret))!!.plaintext)
        // EMPTY maps back to the very same instance.
        assertSame(EString.EMPTY, transform.toSource(transform.fromSource(EString.EMPTY)))
    }

    @Test
    fun `AWS KMS encryptors encrypt and decrypt through KMS`() {
        val kms = KmsStandIn()
        // Protocol and proxy of the client configuration send the KMS calls to the stand-in.
        val config = ClientConfiguration().withProtocol(Protocol.HTTP).withProxyHost("localhost").withProxyPort(kms.start(0))
        val creds = AWSStaticCredentialsProvider(BasicAWSCredentials("AKID", "SECRET"))
        val region = Region.getRegion(Regions.US_EAST_1)
        try {
            // AwsEncryptor encrypts strings under the key alias, while AwsDataEncryptor works on
            // bytes through the encryption SDK's KMS master key provider and passes null through.
            val strings = AwsEncryptor(creds, "alias/app", region, config)
            assertEquals("card 4111", strings.decrypt(strings.encrypt("card 4111")))
            val data = AwsDataEncryptor(KmsMasterKeyProvider(creds, region, config, "alias/app"))
            assertArrayEquals(byteArrayOf(1, 2, 3), data.decrypt(data.encrypt(byteArrayOf(1, 2, 3))))
            assertNull(data.encrypt(null))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            kms.stop()
        }
    }

    @Test
    fun `prefixes pick the decryptor, a foreign prefix is refused, and the cache decrypts once`() {
        val jce = JCEPasswordEncyptor("pw")
        val old = PrefixedEncryptor('a', JCEPasswordEncyptor("old"))
        val engine = PrefixedEncryptorEngine(jce, PrefixedEncryptor('b', StandardPBEEncryptor("pw")), old)
        // The 'a' prefix routes the text to old's own password, even though the engine's default
        // encryptor uses another password.
        assertEquals("legacy", engine.decrypt(old.encrypt("legacy")))
        // Unprefixed ciphertext goes to the engine's first argument.
        assertEquals("plain", engine.decrypt(jce.encrypt("plain")))
        // A prefixed encryptor refuses text without its prefix, and a wrong password throws rather
        // than returning a result.
        assertThrows(EncryptionException::class.java) { old.decrypt(jce.encrypt("x")) }
        assertThrows(EncryptionException::class.java) { JCEPasswordEncyptor("wrong").decrypt(jce.encrypt("x")) }

        var calls = 0
        // Delegates everything to jce but counts decrypt calls, to show which lookups reach the
        // decryptor.
        val counting = object : BidirectionalEncryptor by jce {
            override fun decrypt(input: String?) = jce.decrypt(input).also { calls++ }
        }
        val cache = DecryptionCache(counting, 1)
        val (c1, c2) = listOf(jce.encrypt("1"), jce.encrypt("2"))
        // With room for one entry, c1 decrypts (1), c1 is then served from the cache, c2 decrypts
        // (2) and displaces c1, and c1 decrypts again (3).
        assertEquals(listOf("1", "1", "2", "1"), listOf(c1, c1, c2, c1).map { cache.decrypt(it) })
        assertEquals(3, calls)
    }
}
