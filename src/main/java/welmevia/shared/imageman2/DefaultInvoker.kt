/*
 * Runs an external command with optional capture, timeout and expected exit code; on failure it
 * logs captured text and rethrows, and after success it can check that a produced file is not
 * empty.
 */
package welmevia.shared.imageman2

import welmevia.shared.io.ExecProcess
import welmevia.shared.io.filestore.FileLocal
import welmevia.shared.ioext.isEmpty
import welmevia.shared.util.TimeDelta
import org.apache.log4j.Logger
import java.io.IOException

class DefaultInvoker : ProcessInvoker
{
    override fun invoke(
        args: List<String>,
        captureError: Boolean,
        captureOutput: Boolean,
        expectedExitCode: Int,
        procTimeout: TimeDelta?,
        validate: FileLocal?)
    {
        val proc = ExecProcess(args)

        proc.setTimeout(procTimeout)
        proc.setCaptureError(captureError)
        proc.setCaptureOutput(captureOutput)

        try
        {
            proc.exec(expectedExitCode)
        }
        catch (ex: Exception)
        {
            // Captured text is logged as warnings only on failure, before the original exception
            // propagates.
            if (captureOutput || captureError)
            {
                val log = Logger.getLogger(this::class.java)
                if (captureOutput) log.warn(proc.capturedOutputString)
                if (captureError) log.warn(proc.capturedErrorString)
            }

            throw ex
        }

        // A null validate skips this check.
        if (validate?.isEmpty == true)
            throw IOException("Proces failed, output file is empty: $validate")
    }
}
