/*
 * Placeholder encryptor whose encrypt and decrypt always throw EncryptionException carrying msg.
 */
package welmevia.shared.crypto

class ErrorEncryptor(val msg: String = "Not implemented") : BidirectionalEncryptor {
	override fun encrypt(input: String?): Nothing {
		throw EncryptionException(msg)
	}
	
	override fun decrypt(input: String?): Nothing {
		throw EncryptionException(msg)
	}
}
