/*
 * Returns the first non-null task run from a fixed list of lookups tried in order. A null result
 * or a not-found exception moves on to the next lookup, while a DaoIOException propagates at once.
 */
package welmevia.shared.task;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoObjectNotFoundException;

public class TaskRunLookupChain implements TaskRunLookup {

    private final TaskRunLookup[] lookupArray;

    public TaskRunLookupChain(TaskRunLookup... lookupArray) {
        this.lookupArray = lookupArray;
    }

    @Override
    public TaskRun getById(TaskRunId taskRunId) throws DaoObjectNotFoundException, DaoIOException {
        DaoObjectNotFoundException lastEx = null;
        for (TaskRunLookup lookup : lookupArray) {
            try {
                TaskRun run = lookup.getById(taskRunId);
                if (run == null) {
                    continue;
                }
                return run;
            } catch (DaoObjectNotFoundException ex) {
                lastEx = ex;
            }
        }
        // Rethrows the last not-found exception; a new one is thrown only when every lookup
        // returned null or none were given.
        if (lastEx != null) {
            throw lastEx;
        }
        throw new DaoObjectNotFoundException("TaskRun not found:" + taskRunId);
    }
}
