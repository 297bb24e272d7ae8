/*
 * Represents a null stored token: it matches only null, refuses to encode, and verify always
 * returns false, so no password is accepted against it.
 */
package welmevia.shared.password;

import welmevia.shared.util.FatalException;

public final class NullScheme implements Scheme {

    public static final NullScheme INSTANCE = new NullScheme();

    private NullScheme() {
    }

    @Override
    public boolean matches(String token) {
        return token == null;
    }

    @Override
    public String encode(String plaintextPassword) {
        throw new FatalException("NullScheme cannot encode passwords");
    }

    @Override
    public boolean verify(String plaintextPassword, String token) {
        return false;
    }
}
