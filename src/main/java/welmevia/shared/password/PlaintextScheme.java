/*
 * Stores passwords unchanged. encode returns the plaintext, any non-null token matches, and verify
 * is plain string equality that fails for a null password.
 */
package welmevia.shared.password;

public final class PlaintextScheme implements Scheme {

    public static final PlaintextScheme INSTANCE = new PlaintextScheme();

    private PlaintextScheme() {
    }

    @Override
    public boolean matches(String token) {
        return token != null;
    }

    @Override
    public String encode(String plaintextPassword) {
        return plaintextPassword;
    }

    @Override
    public boolean verify(String plaintextPassword, String storedPassword) {
        return plaintextPassword != null && plaintextPassword.equals(storedPassword);
    }
}
