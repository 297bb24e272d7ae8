/*
 * Combines several password schemes into one. encode always uses the current scheme. Recognition
 * and verification walk the full list: the current scheme first, then the others in constructor
 * order. The order matters because schemes can accept the same token, and the first match wins.
 */
package welmevia.shared.password;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HashEngine implements Scheme {

    private final Scheme currentScheme;
    private final List<Scheme> schemes;

    public HashEngine(Scheme currentScheme, Scheme... otherSchemes) {
        this.currentScheme = currentScheme;

        List<Scheme> all = new ArrayList<>(otherSchemes.length + 1);
        all.add(currentScheme);
        all.addAll(Arrays.asList(otherSchemes));
        this.schemes = all;
    }

    /**
     * Returns the first scheme whose matches accepts the token, or null if none does.
     * PlaintextScheme accepts any non-null token, so if it is listed early it claims tokens that
     * later schemes would also accept.
     */
    Scheme findScheme(String token) {
        for (Scheme scheme : schemes) {
            if (scheme.matches(token)) return scheme;
        }
        return null;
    }

    public Scheme getCurrentScheme() {
        return currentScheme;
    }

    public List<Scheme> getSchemes() {
        return Collections.unmodifiableList(schemes);
    }

    @Override
    public boolean matches(String token) {
        for (Scheme scheme : schemes) {
            if (scheme.matches(token)) return true;
        }
        return false;
    }

    @Override
    public String encode(String plaintextPassword) {
        return currentScheme.encode(plaintextPassword);
    }

    @Override
    public boolean verify(String plaintextPassword, String token) {
        // Tries every scheme, not only the one that matches the token. BcryptScheme and
        // TransitionalScheme throw IllegalArgumentException for a null password once the loop
        // reaches them.
        for (Scheme scheme : schemes) {
            if (scheme.verify(plaintextPassword, token)) return true;
        }
        return false;
    }
}
