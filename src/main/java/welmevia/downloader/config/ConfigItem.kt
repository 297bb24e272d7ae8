/*
 * A named, observable setting that converts its value to and from a string for storage.
 */
package welmevia.downloader.config

import welmevia.shared.kotlin.extensions.ObservableValue

abstract class ConfigItem<T: Any>(internal val key: String,
                                  init: T): ObservableValue<T>(init) {

    internal abstract fun export(): String

    internal abstract fun setValue(str: String)

}
