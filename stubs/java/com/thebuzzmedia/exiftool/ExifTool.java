/*
 * Stand-in for com.thebuzzmedia.exiftool.ExifTool, which no package registry serves. Written from
 * the project's callers (imageman2: ImageManDiContext, DefaultImageInterrogator, ExifToolMetadata)
 * with only the members they use. It runs Phil Harvey's real `exiftool` program (Debian package
 * libimage-exiftool-perl): with Feature.STAY_OPEN one process is kept open with
 * "-stay_open True -@ -" and fed one command at a time, otherwise one process runs per command.
 * Feature.MWG_MODULE loads exiftool's MWG module ("-use MWG") for every command.
 */
package com.thebuzzmedia.exiftool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExifTool {

    public enum Feature {
        /** Keep one exiftool process running and send it each command (-stay_open). */
        STAY_OPEN,
        /** Load the Metadata Working Group composite tags (-use MWG). */
        MWG_MODULE
    }

    /** Plain tags, named as exiftool names them. */
    public enum Tag {
        ORIENTATION("Orientation"),
        X_RESOLUTION("XResolution"),
        Y_RESOLUTION("YResolution"),
        IMAGE_WIDTH("ImageWidth"),
        IMAGE_HEIGHT("ImageHeight"),
        MAKE("Make"),
        MODEL("Model"),
        FNUMBER("FNumber"),
        ISO("ISO"),
        EXPOSURE_TIME("ExposureTime"),
        FOCAL_LENGTH_35MM("FocalLengthIn35mmFormat"),
        FOCAL_LENGTH("FocalLength");

        private final String name;

        Tag(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The Metadata Working Group tags the callers key their metadata maps with. */
    public enum MwgTag {
        KEYWORDS,
        DESCRIPTION,
        CREATE_DATE,
        DATE_TIME_ORIGINAL,
        LOCATION,
        CREATOR,
        COPYRIGHT
    }

    /** Options for reading; numeric output is exiftool's -n. */
    public static final class ReadOptions {
        private final boolean numericOutput;

        public ReadOptions() {
            this(false);
        }

        private ReadOptions(boolean numericOutput) {
            this.numericOutput = numericOutput;
        }

        public ReadOptions withNumericOutput(boolean numericOutput) {
            return new ReadOptions(numericOutput);
        }
    }

    /** Options for writing: -overwrite_original (no "_original" backup) and -m. */
    public static final class WriteOptions {
        private final boolean deleteBackupFile;
        private final boolean ignoreMinorErrors;

        public WriteOptions() {
            this(false, false);
        }

        private WriteOptions(boolean deleteBackupFile, boolean ignoreMinorErrors) {
            this.deleteBackupFile = deleteBackupFile;
            this.ignoreMinorErrors = ignoreMinorErrors;
        }

        public WriteOptions withDeleteBackupFile(boolean deleteBackupFile) {
            return new WriteOptions(deleteBackupFile, ignoreMinorErrors);
        }

        public WriteOptions withIgnoreMinorErrors(boolean ignoreMinorErrors) {
            return new WriteOptions(deleteBackupFile, ignoreMinorErrors);
        }
    }

    private final String cmd;
    private final boolean stayOpen;
    private final boolean mwgModule;
    private long runTimeoutMillis;
    private final ReadOptions readOptions = new ReadOptions();
    private WriteOptions writeOptions = new WriteOptions();

    // The open -stay_open process, started on first use.
    private Process process;
    private Writer processInput;
    private BufferedReader processOutput;
    private BlockingQueue<String> processErrors;
    private int commandNumber;

    public ExifTool(String cmd, Feature... features) {
        this.cmd = cmd;
        boolean stay = false;
        boolean mwg = false;
        for (Feature feature : features) {
            if (feature == Feature.STAY_OPEN) {
                stay = true;
            } else if (feature == Feature.MWG_MODULE) {
                mwg = true;
            }
        }
        this.stayOpen = stay;
        this.mwgModule = mwg;
    }

    /** Longest time one command may run, in milliseconds; 0 means no limit. */
    public ExifTool setRunTimeout(long millis) {
        this.runTimeoutMillis = millis;
        return this;
    }

    public ReadOptions getReadOptions() {
        return readOptions;
    }

    public WriteOptions getWriteOptions() {
        return writeOptions;
    }

    public void setWriteOptions(WriteOptions writeOptions) {
        this.writeOptions = writeOptions;
    }

    /**
     * Reads the given tags of one file. The map holds only the tags exiftool printed, each with its
     * value as printed (with numeric output, the raw value, e.g. "6" rather than "Rotate 90 CW").
     */
    public Map<Tag, String> readMetadata(ReadOptions options, File file, Tag... tags) throws IOException {
        final List<String> args = new ArrayList<String>();
        if (options.numericOutput) {
            args.add("-n");
        }
        args.add("-S");
        final Map<String, Tag> byName = new HashMap<String, Tag>();
        for (Tag tag : tags) {
            args.add("-" + tag.getName());
            byName.put(tag.getName(), tag);
        }
        args.add(file.getAbsolutePath());

        final Map<Tag, String> result = new EnumMap<Tag, String>(Tag.class);
        for (String line : run(args).split("\n")) {
            final int sep = line.indexOf(": ");
            if (sep < 0) {
                continue;
            }
            final Tag tag = byName.get(line.substring(0, sep));
            if (tag != null && !result.containsKey(tag)) {
                result.put(tag, line.substring(sep + 2));
            }
        }
        return result;
    }

    /**
     * Runs exiftool with the given arguments (plus the write options) and returns what it printed
     * on stdout. A failing command (exit status other than 0) throws with exiftool's error text.
     */
    public String executeToString(List<String> args) throws IOException {
        final List<String> all = new ArrayList<String>();
        if (writeOptions.deleteBackupFile) {
            all.add("-overwrite_original");
        }
        if (writeOptions.ignoreMinorErrors) {
            all.add("-m");
        }
        all.addAll(args);
        return run(all);
    }

    /** Ends the -stay_open process, if one is running. */
    public synchronized void shutdown() {
        if (process == null) {
            return;
        }
        try {
            processInput.write("-stay_open\nFalse\n");
            processInput.flush();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            process.destroy();
        } finally {
            process = null;
        }
    }

    private synchronized String run(List<String> args) throws IOException {
        final List<String> all = new ArrayList<String>();
        if (mwgModule) {
            all.add("-use");
            all.add("MWG");
        }
        all.addAll(args);
        return stayOpen ? runStayOpen(all) : runOnce(all);
    }

    private String runOnce(List<String> args) throws IOException {
        final List<String> command = new ArrayList<String>();
        command.add(cmd);
        command.addAll(args);
        final Process proc = new ProcessBuilder(command).start();
        proc.getOutputStream().close();
        final StringBuilder errors = new StringBuilder();
        final Thread errorReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (errors) {
                        errors.append(line).append('\n');
                    }
                }
            } catch (IOException ignored) {
                // the process is gone
            }
        });
        errorReader.setDaemon(true);
        errorReader.start();

        final AtomicBoolean timedOut = new AtomicBoolean();
        final Thread watchdog = startWatchdog(proc, timedOut);
        final StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            final int status = proc.waitFor();
            errorReader.join();
            if (timedOut.get()) {
                throw new IOException("exiftool did not finish within " + runTimeoutMillis + " ms: " + args);
            }
            if (status != 0) {
                synchronized (errors) {
                    throw new IOException("exiftool failed (status " + status + "): " + errors.toString().trim());
                }
            }
            return output.toString();
        } catch (InterruptedException e) {
            proc.destroy();
            throw new IOException(e);
        } finally {
            if (watchdog != null) {
                watchdog.interrupt();
            }
        }
    }

    private String runStayOpen(List<String> args) throws IOException {
        if (process == null || !process.isAlive()) {
            startProcess();
        }
        final int number = ++commandNumber;
        final String ready = "{ready" + number + "}";
        final Process proc = process;

        final AtomicBoolean timedOut = new AtomicBoolean();
        final Thread watchdog = startWatchdog(proc, timedOut);
        try {
            final StringBuilder command = new StringBuilder();
            for (String arg : args) {
                command.append(arg).append('\n');
            }
            // -echo4 prints after the command, on stderr, with the command's exit status, so the
            // errors of this command are known to be complete once it arrives.
            command.append("-echo4\n").append("{ready").append(number).append(":${status}}\n");
            command.append("-execute").append(number).append('\n');
            processInput.write(command.toString());
            processInput.flush();

            final StringBuilder output = new StringBuilder();
            String line;
            while ((line = processOutput.readLine()) != null && !line.equals(ready)) {
                output.append(line).append('\n');
            }
            if (line == null) {
                throw new IOException("exiftool ended unexpectedly");
            }

            final String statusPrefix = "{ready" + number + ":";
            final StringBuilder errors = new StringBuilder();
            int status;
            while (true) {
                final String err = processErrors.poll(runTimeoutMillis > 0 ? runTimeoutMillis : Long.MAX_VALUE,
                        TimeUnit.MILLISECONDS);
                if (err == null) {
                    throw new IOException("exiftool gave no status for: " + args);
                }
                if (err.startsWith(statusPrefix) && err.endsWith("}")) {
                    status = Integer.parseInt(err.substring(statusPrefix.length(), err.length() - 1));
                    break;
                }
                errors.append(err).append('\n');
            }
            if (status != 0) {
                throw new IOException("exiftool failed (status " + status + "): " + errors.toString().trim());
            }
            return output.toString();
        } catch (IOException | InterruptedException | RuntimeException e) {
            // The process is in an unknown state (or was killed by the watchdog): drop it, the
            // next command starts a new one.
            proc.destroy();
            process = null;
            if (timedOut.get()) {
                throw new IOException("exiftool did not finish within " + runTimeoutMillis + " ms: " + args, e);
            }
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (watchdog != null) {
                watchdog.interrupt();
            }
        }
    }

    private void startProcess() throws IOException {
        final Process proc = new ProcessBuilder(cmd, "-stay_open", "True", "-@", "-").start();
        final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();
        final Thread errorReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    errors.add(line);
                }
            } catch (IOException ignored) {
                // the process is gone
            }
        }, "exiftool-stderr");
        errorReader.setDaemon(true);
        errorReader.start();

        // Without shutdown() the process would outlive the JVM (exiftool keeps waiting on stdin).
        Runtime.getRuntime().addShutdownHook(new Thread(proc::destroy, "exiftool-exit"));

        process = proc;
        processInput = new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8);
        processOutput = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
        processErrors = errors;
    }

    /** Kills the process once the run timeout has passed, unless interrupted first. */
    private Thread startWatchdog(Process proc, AtomicBoolean timedOut) {
        if (runTimeoutMillis <= 0) {
            return null;
        }
        final long timeout = runTimeoutMillis;
        final Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(timeout);
                timedOut.set(true);
                proc.destroy();
            } catch (InterruptedException finished) {
                // the command finished in time
            }
        }, "exiftool-timeout");
        watchdog.setDaemon(true);
        watchdog.start();
        return watchdog;
    }
}
