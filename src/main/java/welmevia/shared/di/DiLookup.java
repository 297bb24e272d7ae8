/*
 * Looks up values of one type by string key in a DiAdaptorStore. The static factories build a key
 * template either from the root or from the session's namespace. Each lookup substitutes the key
 * into that template, opens a fresh session tagged with the usage label, tries to get an instance,
 * and always releases the session afterwards.
 */
package welmevia.shared.di;

import welmevia.shared.predicate.AbstractLookup;
import welmevia.shared.util.SString;

public class DiLookup<V> extends AbstractLookup<String, V> {
    private final DiAdaptorStore store;
    private final String usage;
    private final String keyTemplate;
    private final Class<V> valueType;

    public static <V> DiLookup<V> fromRoot(DiSession session, Class<V> valueType, String usage) {
        return new DiLookup(session.getStore(), usage, null, valueType);
    }

    public static <V> DiLookup<V> fromRoot(DiSession session, String keyOrTemplate, Class<V> valueType, String usage) {
        return new DiLookup(session.getStore(), usage, keyOrTemplate, valueType);
    }

    public static <V> DiLookup<V> fromLocal(DiSession session, Class<V> valueType, String usage) {
        // With no key, the session's namespace itself becomes the template, and the constructor
        // then adds the placeholder.
        return new DiLookup(session.getStore(), usage, session.getNamespace(), valueType);
    }

    public static <V> DiLookup<V> fromLocal(DiSession session, String keyOrTemplate, Class<V> valueType, String usage) {
        return new DiLookup(
                session.getStore(),
                usage,
                SString.wrap(session.getNamespace()).append(".", keyOrTemplate).toString(),
                valueType
        );
    }

    public DiLookup(DiAdaptorStore store, String usage, String keyTemplate, Class<V> valueType) {
        super(valueType);

        this.store = store;
        this.usage = usage;

        // A null template becomes "%s", so the looked-up key is used unchanged.
        if (keyTemplate == null) {
            keyTemplate = "%s";
        }
        else if (!keyTemplate.contains("%s")) {
            // A template without a placeholder gets "%s" appended through SString, so the
            // looked-up key becomes the last part of the full key.
            keyTemplate = new SString(keyTemplate).append(".", "%s").toString();
        }

        this.keyTemplate = keyTemplate;
        this.valueType = valueType;
    }

    @Override
    public V lookup(String key) throws Exception {
        DiSession session = DiSession.newSession(store, usage);
        try {
            // Example: a template of "user.%s.profile" and key "bob" gives "user.bob.profile".
            String fullKey = String.format(keyTemplate, key);
            return session.tryInstance(fullKey, valueType);
        }
        finally {
            // The session is released in the finally block, so it is released even when
            // tryInstance throws.
            session.release();
        }
    }
}
