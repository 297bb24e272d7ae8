/*
 * Unit of work run against a Progress, as ProgressRunner does.
 */
package welmevia.shared.concurrent;

public interface ProgressWorker {

    void doWork(Progress progress) throws Exception;

}
