/*
 * Keeps downloader settings in a Java properties file, creating it and its folders if absent.
 * load() sets each known key that is present and non-blank. save() writes every setting whose
 * export isn't blank. The loading flag stops the download location's change listener from saving
 * while load() assigns values.
 */
package welmevia.downloader.config

import welmevia.downloader.util.Log
import java.io.File
import java.util.Properties

class Config(private val configFile: File, defaults: ConfDefaults) {

  private var loading = false

  val downloadLocation = FileConfig("download-location", defaults.downloadPath).apply {
    onChange { _, _ -> if (!loading) save() }
  }
  val downloadThreads = IntConfig("download-threads", defaults.downloadThreads)
  val proxyHostPort = StringConfig("proxy-hostport", "")

  private val items = listOf(downloadLocation, downloadThreads, proxyHostPort)

  private fun initFile() {
    // If not initialised yet, create storage
    if (configFile.exists().not()) {
      configFile.parentFile?.mkdirs()
      // createNewFile gives false when the file already exists or can't be made, and both cases
      // raise ConfigException.
      val created = configFile.createNewFile()
      if (!created)
        throw ConfigException("Cannot create config file: $configFile")
    }
  }

  fun load(): Config {
    initFile()
    loading = true
    try {
      Log.info("Loading config ${configFile.absolutePath}")
      val props = Properties()
      configFile.reader().use { props.load(it) }
      items.forEach { config ->
        props.getProperty(config.key)?.takeIf { it.isNotBlank() }?.let {
          config.setValue(it)
        }
      }
    } catch (ex: Exception) {
      throw ConfigException("Error loading config file", ex)
    } finally {
      loading = false
    }
    return this
  }

  fun save() {
    initFile()
    try {
      configFile.writer().use { getAsProps().store(it, "DF Studio Downloader Config") }
    } catch (ex: Exception) {
      throw ConfigException("Unable to save config file", ex)
    }
  }

  private fun getAsProps(): Properties = Properties().apply {
    items.forEach { item ->
      val str = item.export()
      // Blank exports are left out, and load() ignores blank values, so such a setting keeps its
      // default on the next load.
      if (str.isNotBlank())
        setProperty(item.key, str)
    }
  }

}
