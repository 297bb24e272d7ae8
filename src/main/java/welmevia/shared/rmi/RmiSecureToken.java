/*
 * Builds and checks the token carried in the "_ua" request parameter. A token that starts with "-"
 * is a hash: generateHash sorts the parameter names, skips "_ua", writes each name and trimmed
 * value with their lengths after a fixed leading string, and hashes the result with hashShaWeb64.
 * On the client, addHash stores that token in the outgoing map. On the server, authenticate either
 * recomputes the hash from the request's parameters and compares, or compares a plain token to a
 * fixed constant.
 */
package welmevia.shared.rmi;

import welmevia.shared.rmi.server.RmiRequest;
import welmevia.shared.util.SString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RmiSecureToken {

    private final SString token;

    public static RmiSecureToken generateHash(Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder("<HASH_SALT>");
        List<String> names = new ArrayList<>(parameters.keySet());
        // Sorting makes the hashed text independent of map iteration order, so a client HashMap
        // and the server's parameter set give the same string.
        Collections.sort(names);
        for (String name : names) {
            // "_ua" holds the hash itself; addHash inserts it after hashing, and the server's
            // request includes it, so both sides must leave it out.
            if (name.equals("_ua"))
                continue;
            // Each name and value goes in with its length, so no text can move between parameters.
            String value = new SString(parameters.get(name)).trim().toStringIfEmptyNull();
            // Example: name "id" with value " 7 " trims to "7" and appends "2:id1:7"; when the
            // value comes back null, the length is written as -1 and StringBuilder appends the
            // text null.
            builder.append(name.length()).append(':').append(name)
                    .append(value == null ? -1 : value.length()).append(':').append(value);
        }
        SString hash = SString.wrap(builder).hashShaWeb64();
        // The "-" prefix is what isHash uses to tell a hash from a plain password.
        return new RmiSecureToken("-" + hash);
    }

    public static RmiSecureToken generateHash(RmiRequest request) {
        Set<String> names = request.getParameterNames();
        // Order does not matter here because generateHash sorts the names, and the "_ua" entry
        // copied in is skipped there.
        Map<String, String> params = new HashMap<>(names.size());
        for (String name : names) {
            params.put(name, request.getParameter(name));
        }
        return generateHash(params);
    }

    public static void addHash(Map<String, String> parameters) {
        RmiSecureToken token = generateHash(parameters);
        // Put only after hashing so the hash never covers itself; any earlier "_ua" entry is
        // overwritten.
        parameters.put("_ua", token.toString());
    }

    /**
     * Returns normally on success and throws RmiInvalidRequestException otherwise; an empty token
     * is rejected before the hash or password check runs.
     */
    public static void authenticate(RmiRequest request) throws RmiInvalidRequestException {
        RmiSecureToken authValue = new RmiSecureToken(request.getParameter("_ua"));
        if (authValue.isEmpty())
            throw new RmiInvalidRequestException("Missing credientials");
        if (authValue.isHash()) {
            if (!authValue.matchesHash(request))
                throw new RmiInvalidRequestException("Credientials miss match");
        } else {
            if (!authValue.isPasswordValid())
                throw new RmiInvalidRequestException("Credientials miss match");
        }
    }

    public RmiSecureToken(String token) {
        // Trimming here means surrounding whitespace in the received token never affects isEmpty,
        // isHash or the comparisons.
        this.token = new SString(token).trim();
    }

    public boolean isEmpty() {
        return token.isEmpty();
    }

    public boolean isHash() {
        return token.startsWith("-");
    }

    public boolean isPasswordValid() {
        return token.isSame("<PASSWORD>");
    }

    public boolean matchesHash(RmiRequest request) {
        RmiSecureToken challenge = generateHash(request);
        // The expected token is rebuilt from the same request, with the same trimming and "-"
        // prefix as the one received.
        return token.isSame(challenge.token);
    }

    @Override
    public String toString() {
        return token.toString();
    }
}
