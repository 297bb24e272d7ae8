/*
 * Turns passwords into bcrypt tokens that carry their own settings, and checks plaintext against
 * such tokens. encode hashes the plaintext with SHA-256 and draws a random salt from
 * RandomUtil.RNG. It then runs BCrypt at the fixed cost and joins prefix, cost, salt and hash with
 * "#". verify splits a token back apart and repeats the same steps with the stored salt and cost.
 */
package welmevia.shared.password;

import welmevia.shared.util.RandomUtil;

import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.crypto.generators.BCrypt;

public final class BcryptScheme implements Scheme {

    public static final BcryptScheme INSTANCE = new BcryptScheme();

    private static final int SALT_LEN = 16;
    private static final int COST_FACTOR = 12;

    static final String DELIM = "#";
    static final String PREFIX = DELIM + "1";

    private BcryptScheme() {}

    @Override
    public boolean matches(String token) {
        return token != null && token.startsWith(PREFIX);
    }

    @Override
    public String encode(String plaintextPassword) {
        byte[] pass = encodePlaintext(plaintextPassword);
        byte[] salt = new byte[SALT_LEN];
        RandomUtil.RNG.nextBytes(salt);
        byte[] hash = BCrypt.generate(pass, salt, COST_FACTOR);

        //compose a token
        return PREFIX + DELIM + COST_FACTOR + DELIM + Base64.getEncoder().encodeToString(salt) + DELIM + Base64.getEncoder().encodeToString(hash);
    }

    @Override
    public boolean verify(String plaintextPassword, String token) {
        if (plaintextPassword == null) throw new IllegalArgumentException("No password");
        if (!matches(token)) return false;

        //decompose token
        String[] tok = token.split(DELIM);  // [ "", 1, {cost}, {b64 salt}, {b64 hash} ]

        // The cost is read from the token, not from COST_FACTOR, so tokens made at another cost
        // still verify. A token with fewer than five "#"-separated parts, or with a cost that is
        // not a number, throws here instead of returning false.
        int cost = Integer.parseInt(tok[2]);
        byte[] salt = Base64.getDecoder().decode(tok[3]);
        byte[] hash = Base64.getDecoder().decode(tok[4]);

        byte[] pass = encodePlaintext(plaintextPassword);
        byte[] test = BCrypt.generate(pass, salt, cost);

        return Arrays.equals(test, hash);
    }


    /**
     * Hashing with SHA-256 first gives BCrypt a 32-byte input whatever the length of the
     * plaintext; encode and verify must both apply this step.
     */
    private byte[] encodePlaintext(String plaintextPass) {
        return DigestUtils.sha256(plaintextPass);
    }
}
