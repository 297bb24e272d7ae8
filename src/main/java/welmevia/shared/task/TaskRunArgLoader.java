/*
 * Supplies a task run's arguments on demand, given its id and expected parameter types.
 */
package welmevia.shared.task;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.transform.TransformException;

import org.jetbrains.annotations.NotNull;

public interface TaskRunArgLoader
{
	Object @NotNull [] loadArgs(@NotNull TaskRunId taskRunId, @NotNull Class[] argTypes)
		throws DaoIOException, TransformException;
}
