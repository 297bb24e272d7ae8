/*
 * Fatal request exception carrying the namespace and the key tuple that was requested.
 */
package welmevia.shared.di;

public class DiNotFoundException extends DiFatalRequestException {

    public DiNotFoundException(String namespace, DiKeyTuple request) {
        super(namespace, request);
    }
}
