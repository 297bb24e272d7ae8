/*
 * Checked exception for a failed command, carrying the command line, exit code, stderr text and
 * optional cause; the message joins all four on one line.
 */
package welmevia.shared.io;

public class ExecProcessException extends Exception {

    private int exitcode;
    private String err;

    public ExecProcessException(String cmd, Exception ex, int exitcode, String err) {
        super(String.format("CMD:\"%s\" EXIT:%d EX:%s ERROR:%s",
                cmd, exitcode, ex, err),
                ex);
        
        this.exitcode = exitcode;
        this.err = err;
    }

    public boolean hasErrorCode() {
        return this.exitcode != ExecProcess.EXIT_OK;
    }

    public int getErrorCode() {
        return this.exitcode;
    }

    public int getExitCode() {
        return this.exitcode;
    }

    /**
     * An empty string counts as error output, and exec passes "" when stderr was not captured.
     */
    public boolean hasErrorOutput() {
        return this.err != null;
    }

    public String getErrorOutput() {
        return this.err;
    }
    
    public boolean hasException(){
        return getCause() != null;
    }
    /**
     * Gives null when there is no cause or the cause is a Throwable that is not an Exception.
     */
    public Exception getException(){
        Throwable th = getCause();
        if(th instanceof Exception){
            return (Exception)th;
        }
        return null;
    }

}
