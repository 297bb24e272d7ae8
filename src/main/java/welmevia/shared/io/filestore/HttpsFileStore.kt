/*
 * Serves HTTP-file-store behaviour over HTTPS and adds a factory that rebuilds such stores from
 * their serialized string.
 */
package welmevia.shared.io.filestore

import welmevia.shared.http.HttpRequestFactory
import welmevia.shared.util.StringUtil
import kotlin.jvm.JvmField

class HttpsFileStore(val factory: HttpRequestFactory,
                     baseUrl: String)
    : HttpFileStore(factory, baseUrl) {

    companion object{

         @JvmField
         val PREFIX = "https"

    }


     class HttpsFileStoreFactory(private val factory:HttpRequestFactory) : FileStoreFactory() {

        override fun getFileStore(locator: ResourceLocator, serializedFileStore: String): FileStore {
            // The "https:" scheme prefix is ensured on the serialized form before the store is
            // built.
            val url =
                    StringUtil.ensureStartsWith("$PREFIX:", serializedFileStore)
            return HttpsFileStore(factory, url)
        }
    }
}
