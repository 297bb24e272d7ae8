/*
 * A string setting whose stored text is its value, unchanged both ways.
 */
package welmevia.downloader.config

class StringConfig(key: String, init: String): ConfigItem<String>(key, init) {

    override fun export(): String = value

    override fun setValue(str: String) { value = str }

}
