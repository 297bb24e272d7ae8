/*
 * Makes a URI scheme open a given executable for the current Windows user by writing keys under
 * Software\Classes in that user's registry hive. registerHandler creates the scheme key, then its
 * DefaultIcon subkey, then its shell\open\command subkey, and creates each key before writing its
 * default value.
 */
package welmevia.downloader.os

import java.io.File
import java.lang.reflect.InvocationTargetException

object WinUriReg {
    enum class Scope(val registryKey: Int) {
        // HKEY_CURRENT_USER (0x80000001)
        USER(WinRegistry.HKEY_CURRENT_USER)
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun registerHandler(scope: Scope, uriScheme: String, protocolName: String, exeFile: File) {
        val regKey = scope.registryKey
        val protocolKey = "Software\\Classes\\$uriScheme"
        val iconKey = "$protocolKey\\DefaultIcon"
        val commandKey = "$protocolKey\\shell\\open\\command"
        val exeName = exeFile.name

        WinRegistry.createKey(regKey, protocolKey)
        WinRegistry.writeStringValue(regKey, protocolKey, "", "URL:$protocolName")
        WinRegistry.writeStringValue(regKey, protocolKey, "URL Protocol", "")

        WinRegistry.createKey(regKey, iconKey)
        WinRegistry.writeStringValue(regKey, iconKey, "", "$exeName,1")

        WinRegistry.createKey(regKey, commandKey)
        // The full executable path is quoted so spaces in it survive, and %1 receives the clicked
        // URI.
        WinRegistry.writeStringValue(regKey, commandKey, "", "\"$exeFile\" \"%1\"")
    }
}
