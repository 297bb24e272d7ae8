/*
 * Runs external commands. The static helpers run a command once and return either its stdout text
 * or its exit code. An instance gathers arguments, environment overrides, working directory,
 * timeout and stream settings; invoke then starts the process, pumps stdin, stdout and stderr
 * through IOCopy threads, waits for exit and for the copies, and records exitCode, complete and
 * done. exec checks the exit code against allowed values, execToString adds output capture, and
 * run and start wrap invoke for a background thread. The status getters that call ensureDone throw
 * until invoke has finished.
 */
package welmevia.shared.io;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.concurrent.DfThread;
import welmevia.shared.concurrent.TimeoutThread;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ExecProcess implements Runnable {

    protected final static Logger log = Logger.getLogger(ExecProcess.class);

    private final static String PATH_SEPARATOR = System.getProperty("path.separator");

    ///////////////////////////////////////////////
    // STATIC CONSTANTS

    public static final int EXIT_OK = 0;

    ///////////////////////////////////////////////
    // STATIC METHODS

    public static String execToString(String... cmds) throws IOException, InterruptedException {

        if (cmds == null) {
            throw new NullPointerException("Cmds array is null!");
        }
        // A single argument is taken as a whole command line and split on spaces, so an argument
        // that itself contains spaces cannot be passed this way.
        if (cmds.length == 1) {
            cmds = StringUtil.splitToArray(cmds[0], " ");
        }
        Process process = Runtime.getRuntime().exec(cmds);
        // stderr is drained on a background copy so the child cannot block on a full error pipe
        // while stdout is read here.
        IOCopy.toNull(process.getErrorStream()).start();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder builder = new StringBuilder();

            String line;

            boolean isFirst = true;

            // Lines are joined with \n and the final newline is dropped, so output "a\nb\n" yields
            // "a\nb"; the exit code is not checked.
            while ((line = reader.readLine()) != null) {

                if (!isFirst) {
                    builder.append("\n");
                }

                builder.append(line);

                isFirst = false;
            }

            process.waitFor();

            return builder.toString();


        } finally {
            IoUtil.close(reader);
            // Runs even when reading fails, so the child is destroyed on every exit path.
            process.destroy();
        }

    }

    public static int execToCode(String... cmds) throws IOException, InterruptedException {
        if (cmds == null) {
            throw new NullPointerException("Cmds array is null!");
        }
        if (cmds.length == 1) {
            cmds = StringUtil.splitToArray(cmds[0], " ");
        }
        // Rejects null parts before anything is started, showing the whole array in the message.
        for (String cmd : cmds) {
            if (cmd == null) {
                throw new NullPointerException("Cmd is null: " + StringUtil.toStringDebug(cmds));
            }
        }
        Process process = Runtime.getRuntime().exec(cmds);
        // Both streams are drained so the child is not stuck writing while waitFor waits.
        IOCopy.toNull(process.getInputStream()).start();
        IOCopy.toNull(process.getErrorStream()).start();
        int code = process.waitFor();
        process.destroy();
        return code;
    }

    ///////////////////////////////////////////////
    // INSTANCE MEMBERS

    private InputStreamSource inputSource;
    private OutputStreamSource outputSource;
    private ByteArrayStreamMessage capturedOutput;
    private ByteArrayOutputStream capturedError;

    private volatile Process process = null;
    private volatile int exitCode = 0;
    private volatile boolean done = false;
    private volatile boolean complete = false;
    private volatile Exception ex;

    /**
     * Command and arguments as handed to ProcessBuilder; only the first constructor element is
     * split on spaces.
     */
    private final List<String> args = new LinkedList<String>();

    /**
     * Overrides applied on top of the inherited environment at invoke; TreeMap keeps them in name
     * order.
     */
    private final Map<String, String> envMap = new TreeMap<String, String>();

    private File workingDirectory = null;

    private TimeDelta timeout = null;

    ///////////////////////////////////////////////
    // CONSTRUCTORS

    public ExecProcess(List<String> commandAndArgs) {

        // Example: ["ls -l", "my dir"] gives ls, -l, "my dir": the first element is split on
        // spaces and the rest are kept whole. An empty list leaves args empty.
        if (!commandAndArgs.isEmpty()) {
            this.args.addAll(
                    StringUtil.split(commandAndArgs.get(0), " "));
            if (commandAndArgs.size() > 1) {
                this.args.addAll(commandAndArgs.subList(1, commandAndArgs.size()));

            }
        }
    }

    public ExecProcess(String... commandAndArgs) {
        this(Arrays.asList(commandAndArgs));
    }

    ///////////////////////////////////////////////
    // SETUP 

    public ExecProcess arg(String... args) {
        for (String arg : args) {
            this.args.add(arg);
        }
        return this;
    }

    /**
     * Inserts at index 0, so the argument becomes the command and the old command its first
     * argument.
     */
    public ExecProcess prepend(String arg) {
        args.add(0, arg);
        return this;
    }

    public ExecProcess addAll(List<String> argList) {
        args.addAll(argList);
        return this;
    }

    public void setEnv(String name, String value) {
        envMap.put(name, value);
    }

    /**
     * The base is a PATH already set here, else the inherited PATH. Example on Unix: base /usr/bin
     * and /opt/tool give /usr/bin:/opt/tool.
     */
    public void appendPath(String pathToAppend) {
        String currentPath = envMap.get("PATH");

        if (currentPath == null) {
            currentPath = System.getenv("PATH");
        }

        String path = currentPath + PATH_SEPARATOR + pathToAppend;
        envMap.put("PATH", path);
    }

    /**
     * Puts the directory of the first argument in front of PATH; args.get(0) throws when no
     * argument has been set.
     */
    public void prependCmdPathToPath() {
        File cmdFile = new File(this.args.get(0));
        prependPath(cmdFile.getParent());
    }

    public void setPath(String path) {
        envMap.put("PATH", path);
    }

    /**
     * Same base as appendPath, but the new entry goes first so it is searched before the existing
     * ones.
     */
    public void prependPath(String pathToAdd) {
        String currentPath = envMap.get("PATH");

        if (currentPath == null) {
            currentPath = System.getenv("PATH");
        }

        String path = pathToAdd
                + PATH_SEPARATOR
                + currentPath;

        envMap.put("PATH", path);
    }

    public void setTimeout(TimeDelta timeout) {
        this.timeout = timeout;
    }

    ///////////////////////////////////////////////
    // INPUT STREAM SETUP

    public void setInput(String input) {
        setInputStream(
                InputStreamMessages.fromString(input, "text/plain"));
    }

    public void setInputStream(InputStream input) {
        setInputStream(new InputStreamWrappedSource(input));

    }

    public void setInputStream(InputStreamSource inputSource) {
        this.inputSource = inputSource;

    }

    ///////////////////////////////////////////////
    // OUTPUT STREAM SETUP

    public void setOutputStream(OutputStream output) {
        setOutputStream(new OutputStreamWrappedSource(output));
    }

    public void setOutputStream(OutputStreamSource outputSource) {
        this.outputSource = outputSource;
    }

    /**
     * Enabling replaces any output stream set earlier with an in-memory buffer; disabling also
     * clears outputSource, so an output stream set earlier is dropped as well.
     */
    public void setCaptureOutput(boolean enableOutputCapture) {
        if (enableOutputCapture) {
            this.capturedOutput = new ByteArrayStreamMessage(1024);
            this.outputSource = capturedOutput;
        } else {
            this.capturedOutput = null;
            this.outputSource = null;
        }
    }

    ///////////////////////////////////////////////
    // ERROR STREAM SETUP

    public void setCaptureError(boolean enableErrorCapture) {

        // When capture is off, invoke merges stderr into stdout instead of keeping it apart.
        if (enableErrorCapture) {
            this.capturedError = new ByteArrayOutputStream(1024);
        } else {
            this.capturedError = null;
        }

    }

    /**
     * The output capture is given the error buffer, so invoke copies stdout and stderr towards
     * that one buffer; any output stream set earlier is replaced.
     */
    public void setCaptureCombineOutputError() {

        this.capturedError = new ByteArrayOutputStream(1024);

        this.capturedOutput = new ByteArrayStreamMessage(capturedError);
        this.outputSource = capturedOutput;

    }

    ///////////////////////////////////////////////
    // EXECUTION TIME SETUP

    public void setWorkingDirectory(String directory) {
        File file = new File(directory);
        setWorkingDirectory(file);
    }

    public void setWorkingDirectory(File directory) {
        this.workingDirectory = directory;
    }

    ///////////////////////////////////////////////
    // EXECUTION 

    public void invoke() throws IOException {
        try {
            log.debug("CMD RUNNING: " + this);

            ProcessBuilder processBuilder = new ProcessBuilder(this.args);

            if (this.workingDirectory != null) {
                processBuilder = processBuilder.directory(this.workingDirectory);
            }

            // The builder's environment starts as a copy of this JVM's, so these entries override
            // and everything else is inherited.
            processBuilder
                    .environment()
                    .putAll(envMap);

            // Without error capture, stderr is merged into stdout and reaches the output source or
            // the null sink, leaving the separate error stream empty.
            if (capturedError == null) {
                processBuilder.redirectErrorStream(true);
            }
            this.process = processBuilder.start();

            IOCopy inputCopy;

            // stdin is copied in the background and not waited for.
            if (inputSource != null) {
                inputCopy = new IOCopy(inputSource, process.getOutputStream());
                inputCopy.label("IN-IO(" + this + ")");
                inputCopy.start();
            }

            final IOCopy outputCopy;

            if (outputSource != null) {
                outputCopy = new IOCopy(process.getInputStream(), outputSource);
            } else {
                outputCopy = IOCopy.toNull(process.getInputStream());
            }
            outputCopy.label("OUT-IO(" + this + ")");
            outputCopy.start();

            final IOCopy errorCopy;

            if (capturedError != null) {
                errorCopy = new IOCopy(process.getErrorStream(), capturedError);
            } else {
                errorCopy = IOCopy.toNull(process.getErrorStream());
            }
            errorCopy.label("ERR-IO(" + this + ")");
            errorCopy.start();

            final ExecProcess parent = this;

            // The body waits for exit and then for both copy threads, so captured buffers are
            // complete when it ends; onInterrupt destroys the process. An error it reports is
            // rethrown as IOException.
            TimeoutThread timeoutThread = new TimeoutThread("ExecProcess-timeout",
                    this.toString(),
                    this.timeout) {
                @Override
                public void run() throws Exception {
                    parent.exitCode = parent.process.waitFor();
                    outputCopy.waitToFinish();
                    errorCopy.waitToFinish();
                }

                @Override
                public void onInterrupt() {
                    parent.process.destroy();
                }
            };

            if (timeoutThread.hasError()) {
                throw timeoutThread.castError(IOException.class);
            }

            // complete is set only on this path, while done is set in finally whatever happens.
            this.complete = true;

        } catch (InterruptedException ex) {
            // Restores the interrupt flag and rethrows as InterruptedIOException so callers
            // handling IOException see it.
            if (this.process != null) {
                this.process.destroy();
            }
            Thread.currentThread().interrupt();
            InterruptedIOException interrupted = new InterruptedIOException("Interrupted: " + this);
            interrupted.initCause(ex);
            throw interrupted;
        } finally {

            // Also stops a child that is still running when invoke leaves by an exception.
            if (this.process != null) {
                this.process.destroy();
            }

            this.done = true;
        }
    }

    public void exec() throws IOException, InterruptedException, ExecProcessException {
        this.exec(EXIT_OK);

    }

    /**
     * Returns when the exit code equals any expected value; with no values given it always throws.
     * The exception carries the first line of captured stderr, or "" when stderr was not captured.
     */
    public void exec(int... expectedCodes) throws IOException, ExecProcessException {

        invoke();

        int exitCode = getExitCode();

        for (int expectedCode : expectedCodes) {

            if (exitCode == expectedCode) {
                return;
            }
        }

        throw new ExecProcessException(StringUtil.join(this.args, " "),
                null,
                exitCode,
                getErrorStringFirstLine()
        );

    }

    ///////////////////////////////////////////////
    // PROCESS MANAGEMENT

    public Integer getPid() {

        return null;

    }

    /**
     * Does nothing before invoke has created the process.
     */
    public void kill() {

        if (this.process == null) {
            return;
        }

        this.process.destroy();

    }

    public void killForced() {
        _runCmdOnProcess("kill", "-9");
    }

    public String getUnixRunState() {
        return this._runCmdOnProcess("ps", "-s", "state=");
    }

    public String getUnixCpu() {
        return this._runCmdOnProcess("ps", "-s", "%cpu=");
    }

    /**
     * Runs the command with the pid as last argument and returns the trimmed output, or null when
     * there is no pid or the command fails; failures are logged, not thrown.
     */
    private String _runCmdOnProcess(String... cmdParts) {

        Integer pid = getPid();

        if (pid == null) {
            return null;
        }

        String[] args = ArrayUtil.append(
                cmdParts,
                String.valueOf(pid));

        String cmdline = StringUtil.join(args, " ");

        try {

            ExecProcess psInfo = new ExecProcess(args);


            String result = psInfo.execToString();

            return StringUtil.trim(result);

        } catch (InterruptedException e) {
            log.warn("Error Unix Process Cmd:" + cmdline, e);
        } catch (ExecProcessException e) {
            log.warn("Error Unix Process Cmd:" + cmdline, e);
        } catch (IOException e) {
            log.warn("Error Unix Process Cmd:" + cmdline, e);
        }


        return null;
    }

    ///////////////////////////////////////////////
    // THREAD WRAPPING

    @Override
    public void run() {
        // Lets the instance run on a thread: an IOException from invoke is kept for getException
        // instead of being thrown.
        try {
            invoke();
        } catch (IOException ex) {
            this.ex = ex;
        }
    }

    /**
     * Returns the started thread so the caller can join it before reading results.
     */
    public Thread start(String runname) {
        Thread thread = new DfThread(this, runname);

        thread.start();

        return thread;
    }

    ///////////////////////////////////////////////
    // EXECUTE TO STRING HELPER

    public String execToString()
            throws IOException,
            ExecProcessException,
            InterruptedException {

        return execToString(EXIT_OK);

    }

    /**
     * Turns on output capture, replacing any output stream set earlier, then requires the given
     * exit code.
     */
    public String execToString(int expectedCode)
            throws IOException,
            InterruptedException,
            ExecProcessException {

        setCaptureOutput(true);

        exec(expectedCode);

        return getCapturedOutputString();

    }

    ///////////////////////////////////////////////
    // PROCESS STATUS

    public boolean isDone() {
        return this.done;
    }

    /**
     * Guards getters whose values are final only after invoke's finally block has set done.
     */
    private void ensureDone() {
        if (!isDone()) {
            throw new IllegalStateException("Not Done");
        }
    }

    public boolean isComplete() {
        return this.complete;
    }

    /**
     * No done check here: false before completion, and false when invoke failed even though
     * exitCode is still 0.
     */
    public boolean isSuccess() {
        return this.complete && this.exitCode == EXIT_OK;
    }

    public boolean hasException() {

        ensureDone();

        return this.ex != null;
    }

    public Exception getException() {

        ensureDone();

        return this.ex;
    }

    public int getExitCode() {

        ensureDone();

        return this.exitCode;
    }

    public boolean hasErrorCode() {

        ensureDone();

        return this.exitCode != EXIT_OK;
    }

    public boolean hasErrorOutput() {

        ensureDone();

        return this.capturedError != null
                && this.capturedError.size() > 0;
    }

    /**
     * Any captured stderr output counts as an error, even with exit code 0.
     */
    public boolean hasErrorOrException() {

        ensureDone();

        return hasException()
                || hasErrorCode()
                || hasErrorOutput();
    }

    /**
     * An exception wins over everything else, giving e.g. IOException(msg); otherwise exit code 2
     * with stderr "bad" gives exit:2 err=<<<EODbad, then a newline and EOD;. With no error the
     * result is empty.
     */
    public String getErrorMessage() {

        if (hasException()) {
            return String.format("%s(%s)",
                    ex.getClass().getSimpleName(),
                    ex.getMessage());
        }

        StringBuilder builder = new StringBuilder();

        if (hasErrorCode()) {
            builder.append("exit:").append(exitCode);
        }

        if (hasErrorOutput()) {
            builder.append(" err=<<<EOD")
                    .append(getCapturedErrorString())
                    .append("\nEOD;\n");
        }
        return builder.toString();
    }

    /**
     * The thrown exception takes the stored exception as its cause; this also requires done.
     */
    public void ensureNoErrors() throws ExecProcessException {

        if (hasErrorOrException()) {
            String cmd = StringUtil.join(this.args, " ");
            throw new ExecProcessException(cmd,
                    ex,
                    exitCode,
                    getErrorStringFirstLine()
            );
        }

    }

    ///////////////////////////////////////////////
    // CAPTURED OUTPUT/ERROR MANAGEMENT

    public byte[] getCapturedOutputBytes() {

        // Capture has to be enabled before invoke, or there is nothing to read.
        if (capturedOutput == null) {
            throw new IllegalStateException("call setCaptureOutput before invoking command");
        }

        return capturedOutput.getBytes();
    }

    public String getCapturedOutputString() {

        return getCapturedOutputString("UTF-8");
    }

    public String getCapturedOutputString(String encoding) {

        try {

            return new String(getCapturedOutputBytes(), encoding);

        } catch (UnsupportedEncodingException ex) {

            throw new RuntimeException(ex);
        }

    }

    public String getCapturedErrorString() {

        return getCapturedErrorString("UTF-8");
    }

    /**
     * Returns "" when stderr was not captured instead of throwing like getCapturedErrorString;
     * otherwise the UTF-8 text cut at the first newline by StringUtil.head.
     */
    public String getErrorStringFirstLine() {

        if (capturedError == null) {
            return "";
        }

        return StringUtil.head(getCapturedErrorString("UTF-8"), "\n");
    }

    public String getCapturedErrorString(String encoding) {

        if (capturedError == null) {
            throw new IllegalStateException("Error never captured, must first setCaptureError");
        }

        try {

            return new String(capturedError.toByteArray(), encoding);

        } catch (UnsupportedEncodingException ex) {

            throw new RuntimeException(ex);
        }

    }

    ///////////////////////////////////////////////
    // BASE STRING FORMATTING

    @Override
    public String toString() {
        // Space-joined arguments, used in logs, IO thread labels and exception messages.
        return StringUtil.join(this.args, " ");
    }

}
