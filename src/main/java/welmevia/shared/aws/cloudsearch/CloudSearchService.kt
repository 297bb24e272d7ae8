/*
 * Declares storing and deleting indexed documents by id, each returning a FileRef and able to
 * throw FileStoreNotAllowedException or IOException, plus running a CloudSearchQuery and a flush
 * step alongside a buffered variant.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.FileStoreNotAllowedException
import java.io.IOException

interface CloudSearchService  {

    fun newBuffered():CloudSearchService

    @Throws(FileStoreNotAllowedException::class, IOException::class)
    fun store(id: String, documentData: CloudSearchDocumentData): FileRef

    @Throws(FileStoreNotAllowedException::class, IOException::class)
    fun delete(id: String): FileRef

    fun flush()

    fun execute(query: CloudSearchQuery): CloudSearchResult
}
