/*
 * Declares the single operation for showing an informational popup with a title and a message.
 */
package welmevia.downloader.swing

interface Pop {
    fun popInfo(title: String, message: String)
}
