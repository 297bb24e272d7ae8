/*
 * A remote service contract for recording failed login attempts, querying them and checking
 * blocked state. Each method is mapped by its RmiMethod annotation to an HTTP verb and path. Path
 * placeholders such as ${credential} are filled from the parameter carrying the matching RmiParam
 * name, and addFailure sends its FailedLogin as the message body. The NULL constant is a
 * do-nothing implementation that can stand in wherever a real remote is not wired: it records
 * nothing, returns empty results and reports nothing as blocked.
 */
package welmevia.authentication;

import welmevia.shared.rmi.RmiFatalException;
import welmevia.shared.rmi.RmiInterface;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiMethod;
import welmevia.shared.rmi.RmiParam;
import welmevia.shared.rmi.RmiRecoverableException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

@RmiInterface
public interface FailedLoginsManagerRemote {

    /**
     * Every write is a no-op. Every query returns an empty result, and isBlocked is always false.
     * The single-credential getFailures and both getBlocked methods return the immutable empty
     * collections from Collections. The sorted-map queries return a new, mutable TreeMap on each
     * call.
     */
    public static FailedLoginsManagerRemote NULL = new FailedLoginsManagerRemote() {
        @Override
        public void addFailure(FailedLogin failedLogin) throws RmiRecoverableException, RmiFatalException {

        }

        @Override
        public Map<String, List<FailedLogin>> getFailures(String credential) throws RmiRecoverableException, RmiFatalException {
            return Collections.emptyMap();
        }

        @Override
        public SortedMap<String, Map<String, List<FailedLogin>>> getFailures() throws RmiRecoverableException, RmiFatalException {
            return new TreeMap<>();
        }

        @Override
        public SortedMap<String, Map<String, List<FailedLogin>>> getFailuresByPattern(String credentialPattern) throws RmiRecoverableException, RmiFatalException {
            return new TreeMap<>();
        }

        @Override
        public void clearFailures(String credential) throws RmiRecoverableException, RmiFatalException {

        }

        @Override
        public List<String> getBlocked() throws RmiRecoverableException, RmiFatalException {
            return Collections.emptyList();
        }

        @Override
        public List<String> getBlocked(String credentialPattern) throws RmiRecoverableException, RmiFatalException {
            return Collections.emptyList();
        }

        @Override
        public boolean isBlocked(String credential) throws RmiRecoverableException, RmiFatalException {
            return false;
        }
    };

    @RmiMethod("POST:/failures")
    void addFailure(@RmiMessage FailedLogin failedLogin) throws RmiRecoverableException, RmiFatalException;

    @RmiMethod("GET:/failures/${credential}")
    Map<String, List<FailedLogin>> getFailures(@RmiParam("credential") String credential) throws RmiRecoverableException, RmiFatalException;

    @RmiMethod("GET:/failures")
    SortedMap<String, Map<String, List<FailedLogin>>> getFailures() throws RmiRecoverableException, RmiFatalException;

    @RmiMethod("GET:/failuresbypattern/${credentialPattern}")
    SortedMap<String, Map<String, List<FailedLogin>>> getFailuresByPattern(@RmiParam("credentialPattern") String credentialPattern) throws RmiRecoverableException, RmiFatalException;

    @RmiMethod("DELETE:/failures/${credential}")
    void clearFailures(@RmiParam("credential") String credential) throws RmiRecoverableException, RmiFatalException;

    @RmiMethod("GET:/blocks")
    List<String> getBlocked() throws RmiRecoverableException, RmiFatalException;

    @RmiMethod("GET:/blocksbypattern/${credentialPattern}")
    List<String> getBlocked(@RmiParam("credentialPattern") String credentialPattern) throws RmiRecoverableException, RmiFatalException;

    @RmiMethod("GET:/blocks/${credential}")
    boolean isBlocked(@RmiParam("credential") String credential) throws RmiRecoverableException, RmiFatalException;
}
