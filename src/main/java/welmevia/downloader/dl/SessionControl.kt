/*
 * Contract for controlling a session's lifecycle and reporting transfer speeds.
 */
package welmevia.downloader.dl

interface SessionControl {

	fun load()
	fun close()

	val currentBytesPerSecond: Float
	val totalBytesPerSecond: Float
	
}
