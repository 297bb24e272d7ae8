package welmevia.downloader.swing

import javax.swing.JFrame

/**
 * Pop that shows its messages in a dialog over the given frame.
 */
class FramePop(private val frame: JFrame) : Pop {
    override fun popInfo(title: String, message: String) {
        swing { frame.popInfo(title, message) }
    }
}
