package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.Observable
import welmevia.shared.kotlin.extensions.ObservableVal

/**
 * Computes its value afresh on every read and notifies its listeners whenever any source
 * observable changes. The new value is passed as both last and current, since no earlier value is
 * kept.
 */
class ObservableCalc<T>(vararg whenChange: Observable<*>, private val compute: () -> T) : ObservableVal<T> {
    override val value: T
        get() = compute()
    val listeners = ObserverList<T>()
    override fun onChange(f: (last: T, current: T) -> Unit) {
        listeners.add(f)
    }

    fun notifyListeners() {
        listeners.notify(value, value)
    }

    /**
     * listeners is declared above this block, so it exists before any source can fire.
     */
    init {
        whenChange.forEach {
            it.onChange { _, _ ->
                val value = compute()
                listeners.notify(value, value)
            }
        }
    }
}
