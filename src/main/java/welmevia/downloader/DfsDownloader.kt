package welmevia.downloader

import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.parameters.options.eagerOption

import kotlin.jvm.JvmStatic

object DfsDownloader {

    @JvmStatic
    fun main(args: Array<String>) {
        // Adds an eager --version option that prints the command name and version and ends before
        // run, then lets Clikt parse args.
        Cli.eagerOption("--version",
                help = "Show version and exit") { throw PrintMessage("${Cli.commandName} version ${AppInfo.version}") }
                .main(args)
    }
}
