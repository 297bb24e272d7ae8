/*
 * Reads build metadata from the classpath resource /project.properties and derives version
 * strings, the host platform, a matching Os helper, the HTTP user agent and fixed support links
 * from it. Every value is computed when the object initializes, so a missing property, a revision
 * shorter than seven characters or an unrecognized OS makes initialization fail.
 */
package welmevia.downloader

import com.github.zafarkhaja.semver.Version

import welmevia.downloader.os.GenericOs
import welmevia.downloader.os.MacOs
import welmevia.downloader.os.Os
import welmevia.downloader.os.WindowOs
import welmevia.downloader.status.Splash

import java.net.URL
import java.util.Properties

import org.apache.commons.lang3.SystemUtils

object AppInfo {
    private val props by lazy {
        val props = Properties()
        props.load(AppInfo::class.java.getResourceAsStream("/project.properties"))
        props.stringPropertyNames().associateWith { props.getProperty(it) }
    }

    /**
     * Throws IllegalStateException instead of returning null, so every key read below must be
     * present in the file.
     */
    private fun get(key: String): String = props[key] ?: throw IllegalStateException("Missing prop: $key")

    val appName = get("application_name")
    val appId = get("application_id")
    val version = get("version")
    val copyright = get("copyright")
    val revision = get("revision")
    val buildDate = get("build_date")
    val exeName = get("exe_name")

    val shortRevision = revision.substring(0, 7)

    /**
     * The revision becomes semver build metadata; for example, version 1.2.3 with revision
     * abc1234def gives 1.2.3+abc1234def.
     */
    val semVersion = Version.valueOf("$version+$revision")

    val javaVersion = System.getProperty("java.version")
    val javaVendor = System.getProperty("java.vendor")
    val javaInfo = "$javaVersion ($javaVendor)"

    val platform = when {
        SystemUtils.IS_OS_MAC -> Platform.MAC
        SystemUtils.IS_OS_WINDOWS -> Platform.WIN
        SystemUtils.IS_OS_LINUX -> Platform.LIN
        else -> throw IllegalArgumentException("Unknown platform")
    }

    /**
     * Linux falls through to GenericOs, and any other system has already thrown in platform.
     */
    val os: Os = when (platform) {
        Platform.MAC -> MacOs()
        Platform.WIN -> WindowOs()
        else -> GenericOs()
    }

    val userAgent = "DfsDownloader/$version+$shortRevision (Java/$javaVersion $javaVendor) (${os.osName}; ${os.osVersion} ${os.osArch})"

    val defaultSplash = Splash(
        message = """<center>
      DF Studio Downloader is ready.<br/><br/>
      <b>Click a DF Studio download button to begin.</b><br/><br/><br/>
      <i>Learn more about DF Studio Downloader:</i>
      </center>""",
        link = "https://vendor.example/support/downloader")

    val messageWidth = 350

    val supportUrl = URL("https://vendor.example/support")
    val legalUrl = URL("https://vendor.example/legal/software/downloader")
}
