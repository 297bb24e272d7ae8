package welmevia.shared.di;

/**
 * A fatal DI error about one request: the message names the request tuple in its namespace.
 */
public class DiFatalRequestException extends DiFatalException {

    public DiFatalRequestException(String namespace, DiKeyTuple request) {
        super(request.toString(namespace));
    }
}
