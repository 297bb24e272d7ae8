/*
 * Extends a key tuple with a namespace and can move a leading dotted segment of the key into that
 * namespace. It also renders a list of such tuples as a text trace.
 */
package welmevia.shared.di;

import welmevia.shared.collection.Lists;

import java.util.List;

public class DiPathedTuple extends DiKeyTuple {
    /**
     * The namespace is not part of the inherited equals, hashCode or compareTo, so tuples that
     * differ only by namespace compare as equal.
     */
    private final String namespace;

    public DiPathedTuple(String namespace, String key, Class type) {
        super(key, type);
        this.namespace = namespace;
    }

    public DiPathedTuple newKey(String newKey) {
        return new DiPathedTuple(namespace, newKey, getType());
    }

    public DiPathedTuple removeNamespace() {
        return new DiPathedTuple(null, key, type);
    }

    public DiPathedTuple enterNamespace(String subNamespace) {
        if (subNamespace == null) return this;

        String key = getKey();
        if (key == null) return null;

        // Example: for key "db.pool", entering "db" gives key "pool" in the joined namespace; key
        // "db" gives a null key; keys "dbx" and "other" give null.
        if (!key.startsWith(subNamespace)) return null;

        if (key.length() == subNamespace.length())
            return new DiPathedTuple(DiUtil.join(namespace, subNamespace), null, getType());

        if (key.charAt(subNamespace.length()) == '.')
            return new DiPathedTuple(DiUtil.join(namespace, subNamespace), key.substring(subNamespace.length() + 1), getType());

        return null;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return DiUtil.toString(namespace, getKey(), getType());
    }

    public static String toStackTrace(List<DiPathedTuple> requestStack) {
        StringBuilder builder = new StringBuilder();
        // Prints one "- tuple" line per entry, starting from the last entry of the list.
        for (DiPathedTuple request : Lists.reverse(requestStack)) {
            builder.append(String.format("- %s%n", request));
        }

        return builder.toString();
    }
}
