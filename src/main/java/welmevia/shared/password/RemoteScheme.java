/*
 * Recognises only the exact marker token "[remote]". It cannot encode, and verify always returns
 * false, so that token never accepts a password through this scheme.
 */
package welmevia.shared.password;

import welmevia.shared.util.FatalException;

public final class RemoteScheme implements Scheme {

    public static final RemoteScheme INSTANCE = new RemoteScheme();

    private static final String TOKEN = "[remote]";

    private RemoteScheme() {
    }

    @Override
    public boolean matches(String token) {
        return TOKEN.equals(token);
    }

    @Override
    public String encode(String plaintextPassword) {
        throw new FatalException("RemoteScheme cannot encode passwords");
    }

    @Override
    public boolean verify(String plaintextPassword, String token) {
        return false;
    }
}
