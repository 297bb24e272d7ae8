/*
 * A mutable first-match selector: each when call keeps its result only if nothing was chosen yet,
 * and otherwise or toResult reads the outcome. A null result never counts as chosen, so a later
 * condition can still win after one that set null.
 */
package welmevia.shared.util;

/**
 * Provides a simple when/when/otherwise choose option
 * */
public class Chooser<T> {
    private T result = null;
    private T defResult = null;

    static public <T> Chooser<T> def(T defResult) {
        Chooser<T> chooser = new Chooser<>();
        chooser.defResult = defResult;
        return chooser;
    }

    static public <T> Chooser<T> begin(){
        return new Chooser<>();
    }

    public <V> Chooser<T> whenEquals(V a, V b, T result) {
        if (this.result == null && (a == null ? b == null : a.equals(b))) {
            this.result = result;
        }
        return this;
    }

    public Chooser<T> whenEqualsIgnoreCase(String a, String b, T result) {
        // a must be non-null since its equalsIgnoreCase is called; a null b simply does not match.
        if (this.result == null && a.equalsIgnoreCase(b)) {
            this.result = result;
        }
        return this;
    }

    public Chooser<T> when(boolean test, T result) {
        if (this.result == null && test) {
            this.result = result;
        }
        return this;
    }

    public T otherwise(T defResult) {
        if (result == null) {
            return defResult;
        }
        return result;
    }
    /**
     * Falls back to the default given to def, or to null for a chooser made by begin.
     */
    public T toResult(){
        if (result == null) {
            return defResult;
        }
        return result;
    }
}
