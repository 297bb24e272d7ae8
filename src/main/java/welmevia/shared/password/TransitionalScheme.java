/*
 * Moves stored SHA tokens to bcrypt without needing the passwords. wrapToken bcrypts an existing
 * ShaScheme token and swaps the "#1" prefix for "#0". verify swaps the prefix back and passes the
 * SHA encoding of the plaintext to BcryptScheme, which gives the same input that was wrapped.
 */
package welmevia.shared.password;

/**
 * A shim that hashes the password with sha and then delegates to the bcrypt scheme,
 * using its own token prefix
 */
public class TransitionalScheme implements Scheme {

    public static final TransitionalScheme INSTANCE = new TransitionalScheme();

    private static final String PREFIX = BcryptScheme.DELIM + '0';

    private TransitionalScheme() {
    }

    @Override
    public boolean matches(String token) {
        return token != null && token.startsWith(PREFIX);
    }

    @Override
    public String encode(String plaintextPassword) {
        String token = ShaScheme.INSTANCE.encode(plaintextPassword);
        return wrapToken(token);
    }

    public String wrapToken(String legacyToken) {
        String token = BcryptScheme.INSTANCE.encode(legacyToken);
        // The result looks like "#0#12#salt#hash" and differs from a BcryptScheme token only in
        // its prefix, so neither scheme matches the other's tokens.
        token = PREFIX + token.substring(BcryptScheme.PREFIX.length());
        return token;
    }

    @Override
    public boolean verify(String plaintextPassword, String token) {
        if (plaintextPassword == null) throw new IllegalArgumentException("No password");
        if (!matches(token)) return false;

        plaintextPassword = ShaScheme.INSTANCE.encode(plaintextPassword);
        token = BcryptScheme.PREFIX + token.substring(PREFIX.length());

        return BcryptScheme.INSTANCE.verify(plaintextPassword, token);
    }
}
