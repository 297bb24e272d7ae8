package welmevia.shared.util;

import java.util.Iterator;

public class CharIterable implements java.lang.Iterable<Character> {
    private final CharSequence chars;
    private final int startPos;

    public CharIterable(final CharSequence chars) {
        this(chars, 0);
    }

    /**
     * A negative startPos counts back from the end, so length 5 with -2 starts at 3; the result
     * must lie within [0, length), so an empty sequence is always rejected.
     */
    public CharIterable(final CharSequence chars, int startPos) {
        if (startPos < 0) {
            startPos = chars.length() + startPos;
        }
        if (startPos < 0) {
            throw new IllegalArgumentException("StartPos is less than zero");
        }
        if (startPos >= chars.length()) {
            throw new IllegalArgumentException("StartPos is large than length");
        }

        this.chars = chars;
        this.startPos = startPos;
    }

    @Override
    public Iterator<Character> iterator() {
        // Each call starts a new, independent iterator at startPos.
        return new CharIterator(chars, startPos);
    }
}
