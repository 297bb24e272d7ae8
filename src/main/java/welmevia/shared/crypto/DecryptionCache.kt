/*
 * Wraps a BidirectionalEncryptor, passing encryption straight through and memoizing decryptions by
 * ciphertext in an insertion-ordered map guarded by its own lock.
 */
package welmevia.shared.crypto

import java.util.LinkedHashMap

/**
 * A maxSize of zero or less keeps every entry with no eviction.
 */
class DecryptionCache(private val encryptor: BidirectionalEncryptor,
	                  private val maxSize: Int = 0) : BidirectionalEncryptor {
	
	private val cache = LinkedHashMap<String, String?>()
	
	override fun encrypt(input: String?) = encryptor.encrypt(input)
	
	override fun decrypt(input: String?): String? {
		if (input == null) return null
		
		return synchronized(cache) {
			if (maxSize > 0) {
				// re-insert on hit so the entry moves to the end (least recently used first)
				var currentPlaintext = cache.remove(input)
				if (currentPlaintext != null) {
					cache[input] = currentPlaintext
				}
				
				if (currentPlaintext == null) {
					currentPlaintext = encryptor.decrypt(input)
					cache[input] = currentPlaintext
				}
				
				// Trims from the head, the least recently used end; with maxSize 2 and keys a, b,
				// then c, a is dropped.
				while (cache.size > maxSize) {
					cache.remove(cache.keys.first())
				}
				cache[input]
			} else {
				cache.getOrPut(input) { encryptor.decrypt(input) }
			}
		}
	}

	fun clearCache() {
		synchronized(cache) { cache.clear() }
	}
}
