/*
 * Pairs a stored token with the scheme that accepts it. The constructor checks that the scheme
 * accepts the token, so verify can go straight to that scheme.
 */
package welmevia.shared.password;

public class PasswordHash {

    private final Scheme scheme;
    private final String token;

    public PasswordHash(Scheme scheme, String token) throws PasswordException {
        if (!scheme.matches(token)) {
            throw new PasswordException("Token does not match scheme");
        }

        this.scheme = scheme;
        this.token = token;
    }

    public static PasswordHash create(Scheme scheme, String plaintextPassword) {
        try {
            // If a scheme produces a token that its own matches rejects, create throws an
            // unchecked IllegalStateException naming the scheme class, so callers of create need
            // not handle PasswordException.
            return new PasswordHash(scheme, scheme.encode(plaintextPassword));
        } catch (PasswordException e) {
            throw new IllegalStateException(scheme.getClass().getSimpleName() + " encoded non-compatible token", e);
        }
    }

    public boolean verify(String plaintextPassword) {
        return scheme.verify(plaintextPassword, token);
    }

    public Scheme getScheme() {
        return scheme;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return token == null ? "[null]" : token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PasswordHash that = (PasswordHash) o;

        // equals and hashCode look only at the token. Two hashes with equal tokens but different
        // schemes are therefore equal.
        if (token != null ? !token.equals(that.token) : that.token != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return token != null ? token.hashCode() : 0;
    }
}
