/*
 * Pairs a string key with a class to identify what is being requested, passing the class through
 * ReflectUtil.classForPrimitiveType before storing it. Equality and hashing use both fields, and
 * ordering sorts by key first, then by the type's class name.
 */
package welmevia.shared.di;

import welmevia.shared.collection.KeyTuple;
import welmevia.shared.reflect.ReflectUtil;

public class DiKeyTuple implements Comparable<DiKeyTuple> {
    public final String key;
    public final Class type;

    public static DiKeyTuple from(KeyTuple keyTuple) {
        return new DiKeyTuple(keyTuple.getKey(), keyTuple.getType());
    }

    public DiKeyTuple(String key, Class type) {
        this.key = key;
        // Equality, hashing and ordering all see the converted class, not the argument as given.
        this.type = ReflectUtil.classForPrimitiveType(type);
    }

    public DiKeyTuple prefixNamespace(String namespace) {
        return new DiKeyTuple(DiUtil.join(namespace, key), type);
    }

    public String getKey() {
        return key;
    }

    public Class getType() {
        return type;
    }

    @Override
    public int compareTo(DiKeyTuple o) {

        // Types with no class sort before typed ones; two typed tuples compare by fully qualified
        // class name.
        int cmpType = (type == null ? (o.type == null ? 0 : -1)
                : (o.type == null ? 1 : type.getName().compareTo(o.type.getName())));
        // Tuples with no key sort after every keyed tuple, and two keyless tuples fall back to the
        // type order.
        if (key == null) {
            return (o.key == null ? cmpType : 1);
        }
        else if (o.key == null) {
            return -1;
        }

        int cmpKey = key.compareTo(o.key);
        // Example: ("a", String) against ("a", Integer) has equal keys, so the result is
        // "java.lang.String" compared with "java.lang.Integer", which is positive.
        return (cmpKey != 0 ? cmpKey : cmpType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DiKeyTuple)) return false;

        DiKeyTuple that = (DiKeyTuple) o;

        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    public String toString(String namespace) {
        return DiUtil.toString(namespace, key, type);
    }

    @Override
    public String toString() {
        return DiUtil.toString(null, key, type);
    }
}
