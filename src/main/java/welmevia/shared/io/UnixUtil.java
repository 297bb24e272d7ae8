/*
 * Reads and changes a file's owner, group and mode by running the external stat, chown and chmod
 * commands through ExecProcess. The stat options differ between the BSD and GNU versions, so the
 * first getPermissions call that finds its file probes the BSD form. It then caches whichever form
 * applies in a shared volatile field for all later calls. If a command wait is interrupted, the
 * thread's interrupt flag is restored; getPermissions then returns null and setPermissions throws
 * IOException.
 */
package welmevia.shared.io;

import welmevia.shared.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class UnixUtil {

    /**
     * BSD form: %Su prints the user name, %Sg the group name and %Lp the permission bits in octal,
     * joined by colons.
     */
    private static final String[] OS_X_STAT = {"stat", "-f", "%Su:%Sg:%Lp"};
    /**
     * GNU form: %U prints the user, %G the group and %a the octal access rights, in the same
     * colon-separated layout.
     */
    private static final String[] UBUNTU_STAT = {"stat", "--format", "%U:%G:%a"};
    /**
     * This is null until detection runs. It is volatile so that the unlocked read in
     * double-checked locking sees the fully assigned array.
     */
    private static volatile String[] statCmd;

    private static String[] withFile(String[] command, String fullname) {
        // The command is copied rather than modified in place, because the template arrays are
        // shared; the path becomes the last argument, as in
        // {"stat","--format","%U:%G:%a","/tmp/x"}.
        String[] args = Arrays.copyOf(command, command.length + 1);
        args[command.length] = fullname;
        return args;
    }

    /**
      @param fullname Filename of file to check permissions
      @return String formatted as "username:groupname:permissions" (e.g. "john:sales:644")
      @throws java.io.IOException
     */
    public static String getPermissions(String fullname) throws IOException {
        try {
            if (statCmd == null) {
                synchronized (UnixUtil.class) {
                    if (statCmd == null) {
                        File file = new File(fullname);
                        if (!file.exists()) {
                            // A missing file at detection time returns null without caching
                            // anything, so detection runs again on the next call.
                            return null;
                        }
                        // A zero exit from the BSD form selects it; any other exit code selects
                        // the GNU form.
                        if (ExecProcess.execToCode(withFile(OS_X_STAT, fullname)) == ExecProcess.EXIT_OK) {
                            statCmd = OS_X_STAT;
                        } else {
                            //ubuntu...
                            statCmd = UBUNTU_STAT;
                        }
                    }
                }
            }
            String result = ExecProcess.execToString(withFile(statCmd, fullname));
            return StringUtil.ifEmptyNull(result);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
      Change ownership and/or permissions of a file/dir
      @param fullname
      @param fullPermissions The string format following the ":" convention form - "username:groupname:permissions"
      @throws java.io.IOException
     */
    public static void setPermissions(String fullname, String fullPermissions)
            throws IOException {

        String[] parts = StringUtil.breakOn(fullPermissions, ":", -1);
        try {
            ExecProcess.execToCode("chown", parts[0], fullname);
            // chmod runs only when the second part is non-empty, which allows an ownership-only
            // change.
            if (parts[1] != null && parts[1].length() > 0) {
                ExecProcess.execToCode("chmod", parts[1], fullname);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }
}
