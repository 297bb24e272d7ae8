/*
 * Front end to a HashEngine. encode hashes new passwords with the engine's current scheme.
 * wrapToken pairs a stored token with the first engine scheme that accepts it, and throws when no
 * scheme does.
 */
package welmevia.shared.password;

public class PasswordFactory {

    private final HashEngine engine;

    public PasswordFactory(HashEngine engine) {
        this.engine = engine;
    }

    public HashEngine getEngine() {
        return engine;
    }

    public PasswordHash encode(String plaintextPassword) {
        return PasswordHash.create(engine.getCurrentScheme(), plaintextPassword);
    }

    public PasswordHash wrapToken(String token) throws PasswordException {
        Scheme scheme = engine.findScheme(token);
        if (scheme == null) throw new PasswordException("Unknown password token format");

        return new PasswordHash(scheme, token);
    }
}
