/*
 * Worker set whose shared generator walks the items of the given Page.
 */
package welmevia.shared.concurrent

import welmevia.shared.collection.GeneratorPage
import welmevia.shared.collection.Page

class PageWorkerSet<T>(name: String, val page: Page<T>, workers: List<Worker<T>>) :
    GeneratorWorkerSet<T>(name, GeneratorPage(page), workers)
