/*
 * Password-based string encryption through a JCA PBE cipher described by a PBESpec, with
 * subclasses supplying password and spec. Encrypt draws a fresh random salt and IV, derives the
 * key, and emits Base64 of the IV, salt and ciphertext concatenated. Decrypt splits the decoded
 * bytes in that same order and rebuilds the key and parameters from them. Null maps to null both
 * ways.
 */
package welmevia.shared.crypto

import welmevia.shared.ioext.combine
import welmevia.shared.ioext.split

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec

import org.apache.commons.codec.binary.Base64

abstract class PBEEncryptor protected constructor(
	val password: String,
	val spec: PBESpec
) : BidirectionalEncryptor {
	companion object {
		private val RNG = SecureRandom()
		private val CHARSET = Charsets.UTF_8
	}

	override fun encrypt(input: String?): String? {
		if (input == null) return null

		// Create salt
		val salt = ByteArray(spec.saltLength)
		// A new salt per call makes equal inputs encrypt to different outputs.
		RNG.nextBytes(salt)

		// Create key
		val keySpec = PBEKeySpec(password.toCharArray(), salt, spec.iterationCount)
		val keyFactory = SecretKeyFactory.getInstance(spec.pbeAlgorithm)
		val key = keyFactory.generateSecret(keySpec)

		// Create IV
		val iv = ByteArray(spec.ivLength)
		RNG.nextBytes(iv)
		val ivSpec = IvParameterSpec(iv)

		// Create PBE spec
		val pbeSpec = PBEParameterSpec(salt, spec.iterationCount, ivSpec)

		// Encrypt input
		val cipher = Cipher.getInstance(spec.pbeAlgorithm)
		cipher.init(Cipher.ENCRYPT_MODE, key, pbeSpec, RNG)
		val inputBytes = input.toByteArray(CHARSET)
		val encryptedInput = cipher.doFinal(inputBytes)

		// Base64 encode
		val salted = combine(iv, salt, encryptedInput)
		val encoded: ByteArray = Base64.encodeBase64(salted)

		return String(encoded, CHARSET)
	}

	override fun decrypt(input: String?): String? {
		if (input == null) return null

		// Base64 decode
		val inputBytes = input.toByteArray(CHARSET)
		val decoded = Base64.decodeBase64(inputBytes)

		// Parse input
		val iv = ByteArray(spec.ivLength)
		val salt = ByteArray(spec.saltLength)
		// Ciphertext length is whatever remains after the IV and salt; with ivLength 16,
		// saltLength 8 and 40 decoded bytes, 16 bytes remain, and input shorter than 24 bytes
		// fails here with a negative array size.
		val encrypted = ByteArray(decoded.size - salt.size - iv.size)
		decoded.split(iv, salt, encrypted)

		// Create key
		val keySpec = PBEKeySpec(password.toCharArray(), salt, spec.iterationCount)
		val keyFactory = SecretKeyFactory.getInstance(spec.pbeAlgorithm)
		val key = keyFactory.generateSecret(keySpec)

		// Create PBE spec
		val pbeSpec = PBEParameterSpec(salt, spec.iterationCount, IvParameterSpec(iv))

		// Decrypt input
		val cipher = Cipher.getInstance(spec.pbeAlgorithm)
		cipher.init(Cipher.DECRYPT_MODE, key, pbeSpec)

		val decryptedBytes = cipher.doFinal(encrypted)
		return String(decryptedBytes, CHARSET)
	}
}
