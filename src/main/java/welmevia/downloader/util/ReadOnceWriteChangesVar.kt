package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.ObservableValue
import welmevia.shared.kotlin.extensions.Var

/**
 * Takes the inner value once on creation and writes every later change back to it.
 */
class ReadOnceWriteChangesVar<T>(val inner: Var<T>) : ObservableValue<T>(inner.value) {

    init {
        // inner is read only in the constructor; each later change here is copied into it.
        onChange { old, a ->
            inner.value = a
        }
    }

}
