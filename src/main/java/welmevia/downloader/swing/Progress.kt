/*
 * Pairs an observable current value with an observable maximum of the same type and holds no logic
 * of its own.
 */
package welmevia.downloader.swing

import welmevia.shared.kotlin.extensions.ObservableVal

class Progress<T>(
    val value: ObservableVal<T>,
    val max: ObservableVal<T>
) {

}
