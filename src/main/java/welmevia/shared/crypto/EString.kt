/*
 * Holds a string either as known plaintext or as ciphertext plus a decryptor, decrypting at most
 * once, on first access to plaintext.
 */
package welmevia.shared.crypto

class EString internal constructor(internal val plaintextValue: String?) {
	companion object {
		@JvmField
		val EMPTY = EString("")
	}
	
	internal var ciphertext: String? = null
	private var decryptor: BidirectionalEncryptor? = null
	/**
	 * Drops the decryptor reference after the single lazy decryption.
	 */
	private val decrypted: String? by lazy {
		val dec = decryptor
		decryptor = null
		dec?.decrypt(ciphertext)
	}
	
	constructor(ciphertext: String, decryptor: BidirectionalEncryptor) : this(null) {
		this.ciphertext = ciphertext
		this.decryptor = decryptor
	}
	
	/**
	 * Throws when built from null plaintext or when decryption yields null.
	 */
	val plaintext
		get() = plaintextValue ?: decrypted ?: throw IllegalStateException("No plaintext or ciphertext")
	
	override fun toString(): String {
		return "--redacted--"
	}
	
	/**
	 * Hashing and equality use plaintext, so they trigger decryption.
	 */
	override fun hashCode(): Int {
		return plaintext.hashCode()
	}
	
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false
		other as EString
		if (plaintext != other.plaintext) return false
		return true
	}
}
