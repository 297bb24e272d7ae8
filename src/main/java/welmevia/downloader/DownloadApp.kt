/*
 * Tracks open download sessions: each gets the next id from an atomic counter, joins a
 * copy-on-write list, is loaded, and receives a callback that removes it by id on close.
 */
package welmevia.downloader

import welmevia.downloader.config.ConfigFrame
import welmevia.downloader.dl.DownloadSession

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlin.system.exitProcess

class DownloadApp(val context: AppContext) {

    private val idSeq = AtomicInteger(0)
    private val menuBuilder = AppMenuBuilder(context.os, { configUI.show() }) {
        val session = findSplash()
        if (session != null) {
            session.showUrlForm()
        } else {
            newSession(null, true)
        }
    }

    val configUI = ConfigFrame(context.config, context.os)
    private val sessions: MutableList<DownloadSession> = CopyOnWriteArrayList()

    val hasSession: Boolean
        get() = sessions.isNotEmpty()

    fun findSplash(): DownloadSession? {
        return sessions.firstOrNull { it.isShowingSplash() }
    }

    fun newSession(inputUrl: String?, urlForm: Boolean = false) {
        val id = idSeq.incrementAndGet()
        val session = DownloadSession(id, context, inputUrl, urlForm, menuBuilder, { closeSession(it) })
        sessions.add(session)
        session.load()
    }

    private fun closeSession(session: DownloadSession) {
        sessions.removeIf { it.id == session.id }

        // When the last session closes the process exits, except on macOS, where the app keeps
        // running.
        if (sessions.isEmpty() && !context.os.isMac()) {
            exitProcess(0)
        }
    }
}
