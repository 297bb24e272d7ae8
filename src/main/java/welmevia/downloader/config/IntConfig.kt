/*
 * An integer setting stored as decimal text; setValue throws on non-numeric input.
 */
package welmevia.downloader.config

class IntConfig(key: String, init: Int): ConfigItem<Int>(key, init) {

    override fun export(): String = value.toString()

    override fun setValue(str: String) { value = str.toInt() }

}
