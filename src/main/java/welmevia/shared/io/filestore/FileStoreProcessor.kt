/*
 * Walks a FileStore tree and passes each file to a handler chosen by its lowercased extension, or
 * to a catch-all handler when no extension matches. The builder-style setters set the extension
 * map, the default handler and whether sub-stores are entered, and they take effect for the next
 * processing call. process walks the whole tree breadth-first in one call. processPage handles a
 * single page and passes any remaining work back to the caller through its callback.
 */
package welmevia.shared.io.filestore

import welmevia.shared.concurrent.ThreadStatus
import java.io.IOException
import java.util.LinkedList

class FileStoreProcessor {

    var followSubPaths = true
    private val handlersByExt = HashMap<String, (FileRef) -> Unit>(3)
    private var defaultHandler: (FileRef) -> Unit = { _ -> }

    fun withFollowSubPath(follow: Boolean): FileStoreProcessor {
        this.followSubPaths = follow
        return this
    }

    fun onFileType(ext: String, handler: (FileRef) -> Unit): FileStoreProcessor {
        // Keys are stored lowercased so lookups in process match "JPG" and "jpg" alike, and
        // registering the same extension twice replaces the earlier handler.
        handlersByExt[ext.toLowerCase()] = handler
        return this
    }

    fun onRest(handler: (FileRef) -> Unit): FileStoreProcessor {
        this.defaultHandler = handler
        return this
    }

    @Throws(Exception::class)
    fun process(base: FileStore): Int {
        // Used as a FIFO queue: sub-stores are appended at the end and taken from the front, so
        // all entries of one level are handled before the next level.
        val nestedFolders = LinkedList<FileStore>()
        nestedFolders.push(base)

        var counter = 0
        outer@ while (nestedFolders.isNotEmpty()) {
            val currentFolder = nestedFolders.removeFirst()
            val pager = currentFolder.listPaged()

            inner@ while (pager.moveNext()) {
                val list = pager.list
                for (child in list) {
                    if (child is FileStore) {
                        if (followSubPaths) {
                            nestedFolders.add(child)
                        }
                        continue
                    }
                    if (child is FileRef) {
                        // A file with no extension looks up a null key, which onFileType never
                        // stores, so it always goes to the default handler.
                        val handler = handlersByExt[child.extension?.toLowerCase()] ?: defaultHandler
                        handler(child)
                        counter++
                    }
                }

                // The stop check runs only after a whole page is handled, so a stop request lets
                // the current page finish before the partial count is returned.
                if (ThreadStatus.isStopping()) {
                    break@outer
                }
            }
        }
        return counter
    }


    @Throws(IOException::class)
    fun processPage(base: FileStore, offset: String?, onNext: (FileStore, String?) -> Unit): Int {
        var counter = 0
        val pager = base.listOffset(offset)
        // The continuation of this store is reported with the pager's next offset before any
        // children run, while sub-stores are reported with a null offset so they start from their
        // beginning.
        if (pager.hasNext()) {
            onNext(base, pager.nextOffset)
        }

        for (child in pager) {
            if (child is FileStore) {
                if (followSubPaths) {
                    onNext(child, null)
                }
                continue
            }
            if (child is FileRef) {
                val handler = handlersByExt[child.extension?.toLowerCase()] ?: defaultHandler
                handler(child)
                counter++
            }
        }

        return counter
    }
}
