/*
 * Fetches a task run by id, signalling absence with DaoObjectNotFoundException.
 */
package welmevia.shared.task;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoObjectNotFoundException;

public interface TaskRunLookup
{
	TaskRun getById(TaskRunId taskRunId)
		throws DaoObjectNotFoundException, DaoIOException;
}
