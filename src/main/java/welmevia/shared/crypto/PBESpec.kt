/*
 * Salt and IV lengths in bytes, iteration count, and JCA algorithm name.
 */
package welmevia.shared.crypto

data class PBESpec(
	val saltLength: Int,
	val ivLength: Int,
	val iterationCount: Int,
	val pbeAlgorithm: String
)
