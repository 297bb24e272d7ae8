/*
 * Parses an optional download URL and starts the desktop downloader, resolving a per-app data
 * directory and picking the run mode from it. Logging is set up right after the macOS properties,
 * and the look and feel is set before any Swing window exists; then config and a background status
 * load are prepared and handed to a new DownloadApp. A first session opens with the URL only if
 * none exists yet. On macOS a screen menu bar and an open-URI handler send later URLs into new
 * sessions.
 */
package welmevia.downloader

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.optional

import welmevia.downloader.config.ConfDefaults
import welmevia.downloader.config.Config
import welmevia.downloader.config.ConfigException
import welmevia.downloader.config.ProxyMonitor
import welmevia.downloader.os.MacOs
import welmevia.downloader.os.OpenUriHandler
import welmevia.downloader.os.Os
import welmevia.downloader.os.WindowOs
import welmevia.downloader.status.Criteria
import welmevia.downloader.status.StatusLoader
import welmevia.downloader.swing.swingThread
import welmevia.downloader.util.Log
import welmevia.downloader.util.info
import welmevia.downloader.util.tail
import welmevia.downloader.util.warn

import java.awt.Desktop
import java.io.File

import javax.swing.JFrame
import javax.swing.UIManager

import kotlin.concurrent.thread

object Cli : CliktCommand(name = AppInfo.appName, help = "Download files from Acme Vault") {

    private val url: String? by argument(help = "Messenger download URL").optional()

    override fun run() {
        val os: Os = AppInfo.os
        val id: String = AppInfo.appId

        initAbout(os)

        val dataDir = File(os.applicationDataBaseDir, id)
        val runMode = RunModeLogic.getRunMode(dataDir)
        // Developer logging is on for every run mode except PROD_PROD.
        initLog(dataDir, os, runMode != RunMode.PROD_PROD)
        initUI(os)

        val config = initConfig(dataDir, id, os)
        val status = initStatus(dataDir, runMode)

        val context = AppContext(dataDir, runMode, config, status, os)
        val app = DownloadApp(context)
        initUriHandler(app, os)

        // A URI delivered through the macOS handler registered just above may already have queued
        // a session.
        if (!app.hasSession) {
            app.newSession(url)
        }

        // The first callback opens the config window; the second reuses a session showing its
        // splash, or opens a new session with the URL form shown.
        val menuBuilder = AppMenuBuilder(context.os, { app.configUI.show() }) {
            val session = app.findSplash()
            if (session != null) {
                session.showUrlForm()
            } else {
                app.newSession(null, true)
            }
        }

        if (os.isMac()) {
            // The menu bar is attached to an invisible throwaway frame so it serves as the
            // app-wide default.
            Desktop.getDesktop().setDefaultMenuBar(menuBuilder.createMenu(JFrame()))
        }
    }

    private fun initAbout(os: Os) {
        // run calls this before any Swing setup.
        if (os.isMac()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true")
            System.setProperty("apple.awt.application.name", AppInfo.appName)
        }
    }

    private fun initLog(dataDir: File, os: Os, devMode: Boolean) {
        Log.init(dataDir, AppInfo.appId, devMode)
        Log.info("------------------------------------------")
        Log.info("Starting ${AppInfo.appName}")
        Log.info("Downloader Version: ${AppInfo.version}")
        Log.info("Downloader Revision: ${AppInfo.revision}")
        Log.info("Java Version: ${AppInfo.javaInfo}")
        Log.info("Platform: ${os.osInfo}")
        Log.info("Data dir: $dataDir")
        Log.info("User-Agent: ${AppInfo.userAgent}")
    }

    private fun initConfig(dataDir: File, applicationId: String, os: Os): Config {
        val file = File(dataDir, "$applicationId.config")
        // Defaults use the OS download directory; the config file is named after the app id inside
        // the data directory.
        val config = Config(file, ConfDefaults(os.downloadDir, 4))
        try {
            config.load()
        } catch (e: ConfigException) {
            Log.warn("Unable to load config", e)
        }
        // Monitoring starts after the load attempt, so it sees any loaded values.
        ProxyMonitor.monitor(config)
        return config
    }

    private fun initUI(os: Os) {
        val laf = when {
            os.isMac() -> UIManager.getSystemLookAndFeelClassName()
            os.isWindows() -> "javax.swing.plaf.nimbus.NimbusLookAndFeel"
            else -> "javax.swing.plaf.metal.MetalLookAndFeel"
        }

        // If this fails, the previous look and feel stays, and the line below logs whichever one
        // is actually active.
        try {
            UIManager.setLookAndFeel(laf)
        } catch (e: Exception) {
            warn(e) { "Unable to set system look & feel" }
        }
        info { "Using look & feel: ${UIManager.getLookAndFeel()}" }
    }

    private fun initStatus(dataDir: File, runMode: RunMode): StatusLoader {
        val loader = StatusLoader(runMode.apiEndpoint, Criteria.current, dataDir)
        // Loading runs on a named background thread so startup does not wait, and the returned
        // loader may not have finished yet.
        thread(block = { loader.load() }, name = "status-loader")
        return loader
    }

    private fun initUriHandler(app: DownloadApp, os: Os) {
        when (os) {
            is WindowOs -> {
                os.registerOpenUriHandler(AppInfo.exeName)
            }
            is MacOs -> {
                os.registerOpenUriHandler(object : OpenUriHandler {
                    override fun onOpenUri(uri: String) {
                        Log.info("Handling URI: $uri")
                        // The session is created on the Swing thread because this callback arrives
                        // from the OS handler.
                        swingThread {
                            app.newSession(uri.tail(":"))
                        }
                        Thread.sleep(500)
                    }
                })
            }
            else -> {
                Log.warn("Unable to register URI handler on ${os.javaClass.simpleName}")
            }
        }
    }
}
