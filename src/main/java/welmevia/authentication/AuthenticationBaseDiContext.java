/*
 * Builds the dependency-injection context for authentication code under the caller's usage label,
 * layered on the RMI context built for that same label.
 */
package welmevia.authentication;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.rmi.RmiDiContext;

public class AuthenticationBaseDiContext {
    public static DiContext build(String usage) {
        MutableDiContext context = new MutableDiContext(AuthenticationBaseDiContext.class, usage);
        context.dependOn(RmiDiContext.build(usage));
        return context;
    }
}
