/*
 * An AutoCloseable whose close declares no checked exceptions, plus NULL, an instance whose close
 * does nothing.
 */
package welmevia.shared.util;

public interface Closable extends AutoCloseable {
    final class Util{
        static public void close(final Closable c){
            if(c == null){return;}
            c.close();
        }
    }
    static final Closable NULL = () -> {};

    /**
     * Same as Util.close: a null closes nothing.
     */
    static void close(final Closable c) {
        Util.close(c);
    }

    @Override
    void close();
}
