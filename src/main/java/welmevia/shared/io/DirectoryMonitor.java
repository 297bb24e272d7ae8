/*
 * Polls a directory on a schedule and reports differences between scans to a listener. startup
 * hands this instance as a Runnable to a one-thread scheduler, and each run checks the directory,
 * passes every entry through the filters in the order they were added, and compares the accepted
 * files' updated dates with the map saved by the previous finished scan to raise added, updated
 * and removed events. Directory problems and exceptions go to directoryErrorEvent and to the
 * status string read by getStatus and toString. The filter list and the saved map are plain
 * collections read by the scan thread without locking.
 */
package welmevia.shared.io;

import welmevia.shared.util.TimeDelta;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DirectoryMonitor implements Runnable {

    protected final static Logger log = Logger.getLogger(DirectoryMonitor.class);

    private final File dir;
    private final DirectoryEventListener listener;
    /**
     * Last updated date per accepted file as of the last scan that got to its end; a scan replaces
     * it only there, so a scan cut short by an exception leaves the older snapshot for the next
     * comparison.
     */
    private Map<File, Long> knownFileLastUpdated = new HashMap<>(10);
    private final List<DirectoryMonitorFilter> filters = new LinkedList<>();
    /**
     * Readable result of the latest scan, prefixed OK, WARN or ERROR; it stays PRE-INIT until the
     * first run.
     */
    private String status = "PRE-INIT";
    ScheduledExecutorService schedular = null;

    public DirectoryMonitor(String path, DirectoryEventListener listener) {
        this.dir = new File(path);
        this.listener = listener;
    }

    /**
     * Matching is a case-sensitive suffix test on the name, so extension "csv" accepts both
     * report.csv and reportcsv; pass ".csv" to require the dot.
     */
    public void addFilterExtensionOnly(final String extension) {
        filters.add(new DirectoryMonitorFilter() {
            @Override
            public String testFile(File file) {
                if (!file.getName().endsWith(extension)) {
                    return String.format("\"%s\" wrong extension, requires \"%s\"",
                            file.getName(), extension);
                }
                return null;
            }
        });
    }

    public void addFilterReadableOnly() {
        filters.add(new DirectoryMonitorFilter() {
            @Override
            public String testFile(File file) {
                if (!file.canRead()) {
                    return String.format("\"%s\" not readable", file.getName());
                }
                return null;
            }
        });
    }

    public void addFilterFilesOnly() {
        filters.add(new DirectoryMonitorFilter() {
            @Override
            public String testFile(File file) {
                if (!file.isFile()) {
                    return String.format("\"%s\" not a file", file.getName());
                }
                return null;
            }
        });
    }

    /**
     * One worker thread with a fixed delay means the first scan starts at once and each later scan
     * starts runEvery after the previous one ends, so scans never overlap. Example: a 5 second
     * delay and 2 second scans give starts at 0, 7 and 14 seconds.
     */
    public void startup(TimeDelta runEvery) {

        schedular = Executors.newScheduledThreadPool(1);

        schedular.scheduleWithFixedDelay(
                this,
                0,
                runEvery.getMills(),
                TimeUnit.MILLISECONDS);

    }

    /**
     * Does nothing before startup; otherwise stops the scheduler from starting further scans.
     */
    public void shutdown() {

        if (schedular == null) {
            return;
        }

        schedular.shutdown();

    }

    /**
     * Returns the message of the first filter that rejects the file, so the order the filters were
     * added decides which reason is reported; null means every filter passed, which is also the
     * result when no filter was added.
     */
    private String testFile(File file) {
        for (DirectoryMonitorFilter filter : filters) {
            String message = filter.testFile(file);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    @Override
    public void run() {

        try {

            // A missing directory keeps the saved map, so when the directory comes back its files
            // are compared with the last good scan instead of all being reported as added.
            if (!dir.exists()) {

                String message = String.format("Directory does not exists \"%s\"", dir);

                status = "WARN: " + message;

                log.warn(message);

                DirectoryEvent event = new DirectoryEvent(dir, 0l, message, null);

                listener.directoryErrorEvent(event);

                return;
            }

            if (!dir.isDirectory()) {

                String message = String.format("Directory is not directory \"%s\"", dir);

                status = "ERROR: " + message;

                log.error(message);

                DirectoryEvent event = new DirectoryEvent(dir, 0l, message, null);

                listener.directoryErrorEvent(event);

                return;
            }

            String message = String.format("Directory \"%s\" reading at %s", dir, new Date());

            status = "OK: " + message;

            log.info(message);

            // knownFiles collects this scan's snapshot; pastFiles is a copy of the previous one
            // from which each file seen is removed, leaving only vanished files.
            Map<File, Long> knownFiles = new HashMap<File, Long>();
            Map<File, Long> pastFiles = new HashMap<File, Long>(knownFileLastUpdated);

            // this entire section has to run within a try/catch block
            // otherwise exception is thrown and no more processing will occur
            for (File file : dir.listFiles()) {

                // A filtered entry is neither put in knownFiles nor removed from pastFiles, so a
                // file accepted earlier that now fails a filter is reported as removed, and it is
                // reported as filtered again on every later scan.
                String filterMessage = testFile(file);

                if (filterMessage != null) {

                    DirectoryEvent event = new DirectoryEvent(file, 0l, filterMessage, null);

                    listener.fileFilteredEvent(event);

                    continue;
                }

                DirectoryEvent event = new DirectoryEvent(file);

                // Example: a file recorded at 1000 and now dated 1500 raises an update and stores
                // 1500; dated 1000 or earlier it raises nothing and keeps 1000.
                Long lastRecordedUpdate = pastFiles.remove(file);

                if (lastRecordedUpdate == null) {

                    listener.fileAddedEvent(event);

                    knownFiles.put(event.getFile(), event.getUpdatedDate());

                } else if (event.getUpdatedDate() > lastRecordedUpdate) {

                    listener.fileUpdatedEvent(event);

                    knownFiles.put(event.getFile(), event.getUpdatedDate());

                } else {

                    knownFiles.put(event.getFile(), lastRecordedUpdate);

                }
            }

            // whatever file entry is left in pastFiles is a file
            // that no longer exists
            for (Map.Entry<File, Long> removed : pastFiles.entrySet()) {

                DirectoryEvent event = new DirectoryEvent(removed.getKey(),
                        removed.getValue());

                listener.fileRemovedEvent(event);
            }

            // Replaced only after every event was sent, so if a listener throws, the catch below
            // leaves the old map in place.
            knownFileLastUpdated = knownFiles;

        } catch (Exception ex) {

            // Also catches the NullPointerException from looping over a null listFiles result,
            // which File returns on an I/O error, so the scheduled task keeps running on later
            // ticks.
            status = "ERROR: " + ex.getMessage();

            log.error(ex);

            DirectoryEvent event = new DirectoryEvent(dir, 0l, null, ex);

            listener.directoryErrorEvent(event);

        }
    }

    public String getStatus() {
        return status;
    }

    public String getPath() {
        return dir.getPath();
    }

    @Override
    public String toString() {
        return String.format("DirectoryMonitor(%s):%s", dir, status);
    }

}
