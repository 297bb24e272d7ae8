package welmevia.downloader.dl

import welmevia.downloader.util.BlockingVar
import welmevia.downloader.util.offerBlockingSafe
import welmevia.downloader.util.setIfNot
import welmevia.downloader.util.takeBlockingSafe
import welmevia.shared.kotlin.extensions.ObservableValue

import java.io.File
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

class DownloadQueue(private val downloadContext: DownloadContext,
                    private val tracker: DownloadTracker,
                    val appPausedState: BlockingVar<Boolean>) {

    /**
     * put blocks once 2000 items are queued, so a parser adding items waits until workers take
     * some.
     */
    private val queue = ArrayBlockingQueue<DownloadItem>(2000)
    private val tempItem : ThreadLocal<DownloadItem?> = ThreadLocal()

    val isEmpty = BlockingVar(true)

    private val nextUrl : BlockingVar<URL?> = BlockingVar(null)
    val isLastUrl: ObservableValue<Boolean> = ObservableValue(true)

    private val downloadBatchNumber = AtomicInteger(1)

    fun add(item: DownloadItem) {
        isEmpty setIfNot false
        queue.put(item)
    }

    /**
     * Marks the taking worker as working before the queue can report empty, so that no moment
     * shows an empty queue with the last item held by an idle worker.
     */
    fun take(working: BlockingVar<Boolean>): DownloadItem {
        appPausedState.waitFor(false)
        // An item this thread could not requeue within the timeout is served before anything in
        // the queue.
        var item: DownloadItem? = tempItem.get()
        if (item != null) {
            tempItem.set(null)
        }

        // Pause is re-checked before each blocking take, so a pause set while waiting holds back
        // the next item.
        while (item == null) {
            appPausedState.waitFor(false)

            item = queue.takeBlockingSafe()
        }

        working.value = true
        // Set only when this take drained the queue; items held by other threads are not counted.
        if (queue.isEmpty()) {
            isEmpty.value = true
        }
        loadNextUrlIfLow()
        return item
    }

    private fun loadNextUrlIfLow() {
        // Does the queue have 8 or fewer files remaining.
        // If it does, then load the next json file.
        if (queue.size <= 8) {
            // Only enter one process that loads the nextUrl
            // and starts downloading the json engine that spawns
            // that particular url.
            if (nextUrl.value != null) {
                // The outer check skips the lock in the common case; the re-check inside it
                // ensures only one thread clears nextUrl and starts the next batch.
                synchronized(nextUrl) {
                    if (nextUrl.value != null) {
                        val theNextUrl = URL(nextUrl.value!!.toExternalForm())
                        nextUrl.value = null
                        // Fires up the engine that downloads the
                        // next url json file and pushes in more files.
                        downloadAndProcessNextUrl(theNextUrl)
                    }
                }
            }
        }
    }

    infix fun requeue(item: DownloadItem) {
        isEmpty setIfNot false
        val added = queue.offerBlockingSafe(item, 1000L)

        if (!added) {
            tempItem.set(item)
        }
    }

    private fun setNextUrl(nextUrl: URL?) {
        this.nextUrl.value = nextUrl
        // A pending next URL means more batches follow, so this is not the last one.
        isLastUrl.value = false
        // A page's next URL is known only once its items are queued, and waiting workers may have
        // taken them all already: with the queue low, the next page is loaded now.
        loadNextUrlIfLow()
    }

    private fun markFinalUrl() {
        isLastUrl.value = true
    }

    fun downloadInitialUrl(url: URL) : ManifestFile {
        return downloadManifest(url, downloadContext.localDataStore, downloadBatchNumber.getAndIncrement())
    }

    fun parseJson(manifestFile: ManifestFile) {
        _parseJson(manifestFile)
        if (manifestFile.nextUrl != null) {
            setNextUrl(dereferenceUrl(manifestFile.nextUrl!!))
        }
    }

    private fun _parseJson(manifestFile: ManifestFile) {
        manifestFile.parse(downloadContext.downloadBase.value,
                downloadContext.projectFolder,
                        downloadContext.setupsAsFolders.value) { path, file, url ->
                            val item = tracker.toItem(path, file, url)
                            // Items the tracker already reports as completed are not queued again;
                            // the file is returned either way.
                            if (!item.completed) {
                                add(item)
                            }
                            item.file
                }
    }

    private fun downloadAndProcessNextUrl(url: URL) {
        // The batch number is taken on the calling thread, so numbers follow dispatch order.
        val batchNumber = downloadBatchNumber.getAndIncrement()

        Thread({
            try {
                val jsonFile: ManifestFile = downloadManifest(url, downloadContext.localDataStore, batchNumber)
                _parseJson(jsonFile)

                if (jsonFile.nextUrl != null) {
                    setNextUrl(dereferenceUrl(jsonFile.nextUrl!!))
                } else {
                    // A manifest without a next URL ends the chain.
                    markFinalUrl()
                }
            } catch (ex: Exception) {
                // A batch that cannot be loaded also ends the chain; the error still reaches the thread's handler.
                markFinalUrl()
                throw ex
            }
        }, "JSON-Batch-${batchNumber}").start()
    }

    private fun downloadManifest(url: URL, localDataStore: File, batchNumber: Int): ManifestFile {
        val max = 3
        val millsSleep = 1000

        tailrec fun downloadManifest(attempt: Int = 1): ManifestFile {
            try {
                return ManifestFile.download(url, batchNumber, localDataStore)
            } catch (ex: Exception) {
                if (attempt >= max) {
                    throw ex
                } else {
                    // Quadratic backoff: after attempt 1 it sleeps 1000 ms, after attempt 2 4000
                    // ms; a third failure is rethrown.
                    Thread.sleep((millsSleep * attempt * attempt).toLong())
                    return downloadManifest(attempt + 1)
                }
            }
        }

        return downloadManifest()
    }

}
