package welmevia.shared.crypto

/**
 * Engine which encrypts with the active encryptor and traces the decrypting key
 * by the prefix added to the encrypted data, falling back to the default decryptor
 * when no prefix matches.
 */
class PrefixedEncryptorEngine(
    private val defaultDecryptor: BidirectionalEncryptor,
    private val activeEncryptor: PrefixedEncryptor,
    private vararg val legacyDecryptors: PrefixedEncryptor
) : BidirectionalEncryptor {

    override fun encrypt(plaintext: String?): String? {
        return activeEncryptor.encrypt(plaintext)
    }

    override fun decrypt(ciphertext: String?): String? {
        return ciphertext?.run {
            if (activeEncryptor.matches(this)) {
                activeEncryptor.decrypt(this)
            } else {
                // Legacy decryptors are tried in the order given, and the first matching prefix
                // wins, so two sharing a token shadow each other.
                val legacyDecryptor = legacyDecryptors.find { it.matches(this) }
                if (legacyDecryptor != null) {
                    legacyDecryptor.decrypt(this)
                } else {
                    // Anything with no known prefix goes to the default decryptor unchanged,
                    // prefix and all.
                    defaultDecryptor.decrypt(this)
                }
            }
        }
    }
}
