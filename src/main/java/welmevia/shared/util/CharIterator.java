/*
 * Steps forward through a CharSequence one char at a time from a start index, while matches lets a
 * caller test upcoming text without moving the position.
 */
package welmevia.shared.util;

import java.util.Iterator;

public class CharIterator implements Iterator<Character> {
    private final CharSequence chars;
    private int pos;

    public CharIterator(final CharSequence chars) {
        this(chars, 0);
    }

    public CharIterator(final CharSequence chars, final int start) {
        this.chars = chars;
        this.pos = start;
    }

    public boolean matches(String test) {
        for (int i = 0; i < test.length(); i++) {
            // Compares from pos - 1, the char last returned by next: for "abc", after next returns
            // 'a', matches("ab") is true.
            final int sPos = pos + i - 1;
            if (sPos >= chars.length()) {
                return false;
            }
            if (test.charAt(i) != chars.charAt(sPos)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(char test) {
        return matches(String.valueOf(test));
    }

    @Override
    public boolean hasNext() {
        return pos < chars.length();
    }

    @Override
    public Character next() {
        // There is no hasNext check here; reading past the end fails inside the sequence's charAt.
        char c = chars.charAt(pos);
        pos += 1;
        return c;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("CharSequence is not mutable");
    }
}
