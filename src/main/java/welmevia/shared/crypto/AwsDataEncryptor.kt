/*
 * Encrypts and decrypts byte arrays through the AWS Encryption SDK under one KMS master key
 * provider, returning the result bytes and passing null straight through.
 */
package welmevia.shared.crypto

import com.amazonaws.encryptionsdk.AwsCrypto
import com.amazonaws.encryptionsdk.kms.KmsMasterKeyProvider

class AwsDataEncryptor(private val keyProvider: KmsMasterKeyProvider) : DataEncryptor {
	private val crypto = AwsCrypto()
	
	override fun encrypt(plaintext: ByteArray?): ByteArray? {
		if (plaintext == null) return null
		return crypto.encryptData(keyProvider, plaintext).result
	}
	
	override fun decrypt(ciphertext: ByteArray?): ByteArray? {
		if (ciphertext == null) return null
		return crypto.decryptData(keyProvider, ciphertext).result
	}
}
