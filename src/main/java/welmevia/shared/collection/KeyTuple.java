/*
 * A lookup key that pairs an optional string name with a required Class, with equality and hash
 * over both parts. Tuples with a null key match each other by type alone, and prefix builds dotted
 * names for nesting.
 */
package welmevia.shared.collection;

import org.jetbrains.annotations.NotNull;

public class KeyTuple<T> implements Keyed {
    public final String key;
    public final Class<T> type;

    @NotNull
    public static <T> KeyTuple<T> from(Class<T> type) {
        return new KeyTuple<T>(null, type);
    }

    @NotNull
    public static <T> KeyTuple<T> from(String key, Class<T> type) {
        return new KeyTuple<T>(key, type);
    }

    /**
     * A null or blank key takes the prefix as the whole key; otherwise the two are joined by a
     * dot, so prefix("db", "user"<String>) gives "db.user"<String>.
     */
    @NotNull
    public static <T> KeyTuple<T> prefix(String prefix, KeyTuple<T> tuple) {
        if (tuple.getKey()==null||tuple.getKey().trim().isEmpty()) {
            return new KeyTuple<T>(prefix, tuple.getType());
        } else {
            return new KeyTuple<T>(prefix+"."+tuple.getKey(), tuple.getType());
        }
    }

    public KeyTuple(String key, Class<T> type) {
        this.key = key;
        this.type = type;
        // A null type throws, which lets equals, hashCode and toString dereference type without
        // checks.
        if (type==null) throw new NullPointerException("type is null");
    }

    @Override
    public String getKey() {
        return key;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints <String> for a keyless String tuple and "name"<String> otherwise.
        if (key==null) {
            return String.format("<%s>", type.getSimpleName());
        } else {
            return String.format("\"%s\"<%s>", key, type.getSimpleName());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyTuple)) return false;

        KeyTuple keyTuple = (KeyTuple) o;

        if (key != null ? !key.equals(keyTuple.key) : keyTuple.key != null) return false;
        if (!type.equals(keyTuple.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + type.hashCode();
        return result;
    }
}
