package welmevia.shared.di;

/**
 * Passes the namespace and request tuple to DiFatalRequestException.
 */
public class DiReturnedNullException extends DiFatalRequestException {
    public DiReturnedNullException(String namespace, DiKeyTuple request) {
        super(namespace, request);
    }
}
