/*
 * Byte-array encryption contract; AwsDataEncryptor returns null for null input.
 */
package welmevia.shared.crypto

interface DataEncryptor {
	fun encrypt(plaintext: ByteArray?): ByteArray?
	
	fun decrypt(ciphertext: ByteArray?): ByteArray?
}
