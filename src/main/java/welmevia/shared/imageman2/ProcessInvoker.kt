/*
 * Runs a command given as an argument list; by default it captures error output, expects exit code
 * 0 and has no timeout.
 */
package welmevia.shared.imageman2

import welmevia.shared.io.filestore.FileLocal
import welmevia.shared.util.TimeDelta

interface ProcessInvoker {
    fun invoke(
            args: List<String>,
            captureError: Boolean = true,
            captureOutput: Boolean = false,
            expectedExitCode: Int = 0,
            procTimeout: TimeDelta? = null,
            validate: FileLocal? =null)
}
