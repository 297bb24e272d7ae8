/*
 * Serves GET /.debug/diskfree with the free space on the root file system. The value is read in
 * kilobytes through commons-io FileSystemUtils and printed as a formatted size by SizeInBytes.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiMethod;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileSystemUtils;

/**
 * HTTP debugging interface to print the amount of available disk space on /
 */
public class RmiDebugDiskFree {

    @RmiMethod("GET:/.debug/diskfree")
    public void printDiskFree(@RmiMessage OutputStreamMessage message) throws IOException {
        PrintWriter out = new PrintWriter(message.openOutputStream());

        long kb = FileSystemUtils.freeSpaceKb("/");
        out.println(new SizeInBytes().addKB(kb).format());
        // The flush is required because the PrintWriter buffers its output and is not closed.
        out.flush();
    }
}
