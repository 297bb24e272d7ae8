/*
 * Serves GET /.debug/version as HTML lines for the build date, build name, branch and commit taken
 * from JenkinsBuildInfo.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiMethod;
import welmevia.shared.util.JenkinsBuildInfo;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * HTTP debugging interface to print the version info
 */
public class RmiDebugVersion {
    @RmiMethod("GET:/.debug/version")
    public void printVersion(@RmiMessage OutputStreamMessage message) throws IOException {
        PrintWriter out = new PrintWriter(message.openOutputStream());
        // Any exception, including one from getInstance, adds the fallback line. Lines printed
        // before the failure stay in the writer's buffer and are still sent by the flush below, so
        // the output can be partial followed by the fallback.
        try {
            JenkinsBuildInfo buildInfo = JenkinsBuildInfo.getInstance();
            out.println("<b>Build Date:</b>" + buildInfo.getBuildDate() + "<br/>");
            out.println("<b>Build Name:</b>" + buildInfo.getBuildName() + "<br/>");
            out.println("<b>Branch:</b>" + buildInfo.getBranch() + "<br/>");
            out.println("<b>Commit:</b>" + buildInfo.getCommitId() + "<br/>");
        } catch (Exception e) {
            out.println("No build info found");
        }
        out.flush();
    }
}
