package welmevia.shared.crypto

/**
 * Encryptor with a "prefix" or a "token" with which encrypted data will be serialized
 * this encryptor will ensure that only it can decrypt its own encrypted data.
 *
 * @param token the character with which will be tokenized
 */
class PrefixedEncryptor(val token: Char, private val encryptor: BidirectionalEncryptor): BidirectionalEncryptor {

    /**
     * With token 'a' the prefix is "#a#", three characters, which decrypt strips before passing
     * the rest to the wrapped encryptor.
     */
    val prefix = "$DELIM$token$DELIM"

    override fun encrypt(plaintext: String?): String? {
        return plaintext?.let {prefix + encryptor.encrypt(it)}
    }

    override fun decrypt(ciphertext: String?): String? {
        return ciphertext?.run {
            if (matches(this)) {
                encryptor.decrypt(this.substring(prefix.length))
            } else {
                // Data without this prefix is refused rather than handed to the wrapped encryptor.
                throw EncryptionException("Cannot decrypt, invalid prefix")
            }
        }
    }

    fun matches(ciphertext: String) : Boolean {
        return ciphertext.startsWith(prefix)
    }

    companion object {
        private const val DELIM = "#"
    }
}
