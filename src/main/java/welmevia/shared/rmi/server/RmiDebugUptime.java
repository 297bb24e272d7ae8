/*
 * Serves GET /.debug/uptime with the output of the uptime command, or a fixed message if running
 * the command throws.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.io.ExecProcess;
import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiMethod;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * HTTP debugging interface to run the uptime command
 */
public class RmiDebugUptime {

    @RmiMethod("GET:/.debug/uptime")
    public void printUptime(@RmiMessage OutputStreamMessage message) throws IOException {
        PrintWriter out = new PrintWriter(message.openOutputStream());
        ExecProcess execProcess = new ExecProcess("uptime");
        try {
            out.print(execProcess.execToString());
        } catch (Exception e) {
            out.println("unable to get uptime");
        } finally {
            // kill runs in the finally block, so the process is ended whether or not execToString
            // succeeded.
            execProcess.kill();
        }
        // The flush sends either the command output or the fallback message, since the PrintWriter
        // is never closed.
        out.flush();

    }
}
