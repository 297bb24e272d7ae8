/*
 * Scan filter contract: return a rejection message, or null to accept.
 */
package welmevia.shared.io;

import java.io.File;

public interface DirectoryMonitorFilter {
    String testFile(File file);
}
