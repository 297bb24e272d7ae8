/*
 * Older scheme whose token is the Base64 text of an unsalted SHA-1 digest of the password. verify
 * re-encodes the plaintext and compares the strings; a null password encodes to null and fails.
 */
package welmevia.shared.password;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public final class ShaScheme implements Scheme {

    public static final ShaScheme INSTANCE = new ShaScheme();

    private ShaScheme() {
    }

    @Override
    public boolean matches(String token) {
        // Accepts any non-null token that does not start with "#", which leaves the "#0" and "#1"
        // tokens to their own schemes.
        return token != null && !token.startsWith(BcryptScheme.DELIM);
    }

    @Override
    public String encode(String plaintextPassword) {
        if (plaintextPassword == null) return null;

        return new String(Base64.encodeBase64(DigestUtils.sha(plaintextPassword)));
    }

    @Override
    public boolean verify(String plaintextPassword, String token) {
        return token != null && token.equals(encode(plaintextPassword));
    }
}
