/*
 * Exercises the password schemes through PasswordFactory and HashEngine. Each scheme encodes a
 * password into a token that verifies only that same text. An engine built from several schemes
 * recognises a stored token by its prefix, so tokens written by an older scheme still verify. A
 * prefix that no registered scheme owns is treated differently by the two calls: wrapToken throws,
 * while verify only returns false.
 */
package welmevia.shared.password

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PasswordTest {
    @Test
    fun `each scheme hashes and verifies, and a wrong password fails`() {
        // Each scheme gets an engine of its own, so every scheme is checked alone; the scheme's
        // string form labels any failing assertion.
        for (scheme in listOf(BcryptScheme.INSTANCE, ShaScheme.INSTANCE, PlaintextScheme.INSTANCE, TransitionalScheme.INSTANCE)) {
            val hash = PasswordFactory(HashEngine(scheme)).encode("correct horse")
            assertTrue(hash.verify("correct horse"), "$scheme")
            assertFalse(hash.verify("wrong horse"), "$scheme")
        }
        assertTrue(BcryptScheme.INSTANCE.encode("pw").startsWith("#1#12#"))
    }

    @Test
    fun `tokens are told apart by their prefix, and old tokens still verify`() {
        val factory = PasswordFactory(HashEngine(BcryptScheme.INSTANCE, TransitionalScheme.INSTANCE, ShaScheme.INSTANCE))
        val sha = ShaScheme.INSTANCE.encode("pw")
        // The transitional scheme wraps an existing sha token, and the engine must still see it as
        // transitional and match it against the original password.
        val transitional = TransitionalScheme.INSTANCE.wrapToken(sha)
        assertEquals(TransitionalScheme.INSTANCE, factory.wrapToken(transitional).scheme)
        assertTrue(factory.wrapToken(transitional).verify("pw"))
        assertEquals(ShaScheme.INSTANCE, factory.wrapToken(sha).scheme)
        assertTrue(factory.engine.verify("pw", sha))
        assertFalse(factory.engine.verify("pw", "#9#bogus"))
        // An engine holding only BcryptScheme cannot place a sha token, so wrapping one throws.
        assertThrows(PasswordException::class.java) { PasswordFactory(HashEngine(BcryptScheme.INSTANCE)).wrapToken(sha) }
        // A null password is refused with IllegalArgumentException instead of simply failing to
        // match.
        assertThrows(IllegalArgumentException::class.java) { BcryptScheme.INSTANCE.verify(null, factory.encode("pw").token) }
    }
}
