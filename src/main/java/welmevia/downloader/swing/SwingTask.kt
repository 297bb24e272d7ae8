/*
 * Runs backgroundAction on a worker thread, then passes its result to the callback set by
 * whenDone, which runs on the Swing event thread.
 */
package welmevia.downloader.swing

import javax.swing.SwingWorker

class SwingTask<T:Any>(val backgroundAction: () -> T): SwingWorker<T, Int>() {

    var uiAction:((T) -> Unit) = {}

    override fun doInBackground(): T? {
        return backgroundAction()
    }

    override fun done() {
        uiAction(get()!!)
    }

    fun whenDone(uiAction: (T)->Unit) {
        this.uiAction = uiAction
    }
}
