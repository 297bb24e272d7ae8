/*
 * Declares a secured remote call that fetches the TaskActivity of a task run by its TaskRunId.
 */
package welmevia.shared.task;

import welmevia.shared.rmi.RmiFatalException;
import welmevia.shared.rmi.RmiInterface;
import welmevia.shared.rmi.RmiMethod;
import welmevia.shared.rmi.RmiParam;
import welmevia.shared.rmi.RmiRecoverableException;
import welmevia.shared.rmi.RmiSecure;

@RmiSecure
@RmiInterface
public interface TaskRemoteCallbackApi {

    /**
     * The taskRunId parameter is substituted into the query string through the ${taskRunId}
     * placeholder.
     */
    @RmiMethod("GET:/task?taskRunId=${taskRunId}")
    TaskActivity taskActivity(@RmiParam("taskRunId") TaskRunId taskRunId) throws RmiFatalException, RmiRecoverableException;
}
