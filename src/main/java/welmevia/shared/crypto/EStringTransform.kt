/*
 * Converts an EString to stored ciphertext and back; the empty string maps to itself both ways,
 * and ciphertext is cached on the EString for reuse on later calls.
 */
package welmevia.shared.crypto

import welmevia.shared.transform.AbstractTransform

class EStringTransform(private val encryptor: BidirectionalEncryptor) : AbstractTransform<EString, String>(EString::class.java, String::class.java) {
	override fun fromSource(estring: EString?): String? {
		if (estring == null) return null
		if (estring.plaintextValue == "") return "" // special value!

		return (estring.ciphertext ?:
				encryptor.encrypt(estring.plaintextValue)).also { estring.ciphertext =  it }
	}

	override fun toSource(ciphertext: String?): EString? {
		if (ciphertext == null) return null
		if (ciphertext == "") return EString.EMPTY

		return EString(ciphertext, encryptor)
	}
}
