/*
 * Fatal error for an instance that cannot be cast. The message quotes the key if there is one,
 * along with the instance's class, the requested type and the context.
 */
package welmevia.shared.di;

import welmevia.shared.util.FatalException;

public class DiCastException extends FatalException {

	public DiCastException(DiContext context, String requestKey, Class requestType, Object instance) {
		super(String.format("Cannot cast %s\"%s\" to \"%s\" in %s", requestKey == null ? "" : "\"" + requestKey + "\" ", instance.getClass().getSimpleName(), requestType, context));
	}

	public DiCastException(String message) {
		super(message);
	}
}
