/*
 * Wraps a possibly null String so that queries on null text answer false or zero, and most
 * transforms hand back the same instance for null text, so calls can be chained without null
 * checks. Transforms build a new SString and never change the wrapped field. prepend and append
 * share one joining rule that keeps a single separator between the parts. head, tail and insertAt
 * split through StringUtil.breakAt, and the parsing helpers fall back to a caller default on blank
 * input. Iteration yields SRegion objects over the text, forward or from the end.
 */
package welmevia.shared.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SString implements Iterable<SRegion> {

    /**
     * Shared instance that wrap returns for null input; other methods also create new
     * SString(null), so test with isNull rather than by reference.
     */
    public static final SString NULL = new SString((String) null);
    public static final SString EMPTY = new SString("");
    private String str;

    /**
     * Never returns null: null input gives NULL, and anything else is wrapped through its
     * toString, so wrapping an SString yields a new instance with the same text.
     */
    public static SString wrap(Object input) {
        if (input == null) {
            return NULL;
        }
        return new SString(input.toString());
    }

    /**
     * Null-tolerant toString, which lets String, SString or any other object serve as an argument.
     */
    public static String unwrap(Object input) {
        if (input == null) {
            return null;
        }
        return input.toString();
    }

    public SString(String str) {
        this.str = str;
    }

    public int length() {
        return str == null ? 0 : str.length();
    }

    /**
     * Returns the char 0 instead of throwing when the text is null or pos is at or past the end.
     */
    public char charAt(int pos) {
        if (str == null || str.length() <= pos) {
            return 0;
        }
        return str.charAt(pos);
    }

    /**
     * Looser than equals, because it also matches any object whose toString equals the text:
     * SString("a").isSame("a") is true while equals gives false. A null argument never matches,
     * even when this text is null.
     */
    public boolean isSame(Object test) {

        if (equals(test)) {
            return true;
        }
        if (test == null) {
            return false;
        }
        return test.toString().equals(str);
    }

    public boolean isNotSame(Object test) {
        return !isSame(test);
    }

    /**
     * Tests each item with isSame. Unlike the varargs overload it does not stop early on empty
     * text, so an empty SString matches a "" item.
     */
    public boolean isIn(String[] items) {

        for (Object item : items) {
            if (isSame(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty or null text never matches, whatever the items hold.
     */
    public boolean isIn(Object... items) {

        if (isEmpty()) {
            return false;
        }

        for (Object item : items) {
            if (isSame(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null argument matches only null text.
     */
    public boolean equalsIgnoreCase(Object test) {
        if (test == null) {
            return str == null;
        }
        return test.toString().equalsIgnoreCase(str);
    }

    /**
     * Equal only to another SString holding an equal string, with both null counting as equal; a
     * plain String is never equal here (see isSame).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SString)) {
            return false;
        }

        SString sString = (SString) o;

        if (str != null ? !str.equals(sString.str) : sString.str != null) {
            return false;
        }

        return true;
    }

    /**
     * Uses the wrapped string's hash, or 0 for null, so it agrees with equals.
     */
    @Override
    public int hashCode() {
        return str != null ? str.hashCode() : 0;
    }

    public boolean isNull() {
        return str == null;
    }

    /**
     * True for null and for zero-length text; whitespace counts as content.
     */
    public boolean isEmpty() {
        return (str == null || str.length() == 0);
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * The argument may be a String, an SString or any object, read through its toString; null on
     * either side gives false.
     */
    public boolean startsWith(Object testInput) {
        String test = unwrap(testInput);
        if (str != null && test != null) {
            return str.startsWith(test);
        }
        return false;
    }

    /**
     * Both sides are lower-cased before comparing, so "Hello".startsWithIgnoreCase("HE") is true.
     */
    public boolean startsWithIgnoreCase(Object testInput) {
        String test = unwrap(testInput);
        if (str != null && test != null) {
            return str.toLowerCase().startsWith(test.toLowerCase());
        }
        return false;
    }

    public boolean endsWith(Object testInput) {
        String test = unwrap(testInput);
        if (str != null && test != null) {
            return str.endsWith(test);
        }
        return false;
    }

    public boolean contains(Object testInput) {
        String test = unwrap(testInput);
        if (str != null && test != null) {
            return str.contains(test);
        }
        return false;
    }

    /**
     * Tests whether input appears as a whole item: the match must be preceded by boundry unless it
     * starts at index 0, and followed by boundry unless it ends the string. Only the first
     * occurrence is examined. Example: "a,b,c" with input "b" and boundry "," finds index 2, sees
     * "," at 1 and at 3, and returns true.
     */
    public boolean contains(Object input, Object boundry) {

        if (str == null || input == null) {
            return false;
        }

        String boundryStr = unwrap(boundry);
        String inputStr = unwrap(input);

        int i = str.indexOf(inputStr);
        if (i < 0) {
            return false;
        }

        // startsWith with an offset checks that boundry ends exactly where the match begins.
        if (i > 0 && !str.startsWith(boundryStr, i - boundryStr.length())) {
            return false;
        }
        if (i + inputStr.length() < str.length() && !str.startsWith(boundryStr, i + inputStr.length())) {
            return false;
        }

        return true;
    }

    public SRegionIterable forward() {
        return new SRegionIterable(str);
    }

    /**
     * Steps backwards one position at a time. The first call seeds a region one past the end, so
     * that shifting start and end back by one gives [length-1, length). Iteration ends once start
     * would fall below zero.
     */
    public SRegionIterable reverse() {
        return new SRegionIterable(str) {
            @Override
            public SRegion getNext(StringBuilder builder, SRegion last) {

                if (last == null) {
                    last = new SRegion(builder, builder.length(), builder.length() + 1);
                }

                int start = last.getStart() - 1;
                int end = last.getEnd() - 1;
                if (start < 0) {
                    return null;
                }
                return new SRegion(builder, start, end);
            }
        };
    }

    /**
     * Plain for-each loops walk forward.
     */
    @Override
    public Iterator<SRegion> iterator() {
        return forward().iterator();
    }

    /**
     * Negative positions count from the end, and an end at or past the last index runs to the end
     * of the text. Example: "hello".substr(-3, -1) becomes start 2 and end 4 and gives "ll"; a
     * start past the last index gives an empty SString.
     */
    public SString substr(int start, int end) {
        if (str == null) {
            return this;
        }
        if (start < 0) {
            start = str.length() + start;
        }
        if (end < 0) {
            end = str.length() + end;
        }
        if (start > str.length() - 1) {
            return new SString("");
        }
        if (end > str.length() - 1) {

            return new SString(str.substring(start));
        } else {
            return new SString(str.substring(start, end));
        }
    }

    /**
     * Same negative and out-of-range handling as the two-argument form, always running to the end.
     */
    public SString substr(int start) {
        if (str == null) {
            return this;
        }
        if (start < 0) {
            start = str.length() + start;
        }
        if (start > str.length() - 1) {
            return new SString("");
        }
        return new SString(str.substring(start));
    }

    public SString toLower() {
        if (str == null) {
            return this;
        }
        return new SString(str.toLowerCase());
    }

    public SString toUpper() {
        if (str == null) {
            return this;
        }
        return new SString(str.toUpperCase());
    }

    public SString trim() {

        if (str == null) {
            return this;
        }

        return new SString(str.trim());
    }

    /**
     * Leading characters found in chars are dropped; it stops at the first other character.
     */
    public SString trimHeadChars(String chars) {

        if (str == null || str.length() == 0) {
            return this;
        }

        int i = 0;
        while (i < str.length() && chars.indexOf(str.charAt(i)) > -1) {
            i++;
        }

        return new SString(str.substring(i));

    }

    /**
     * Removes one leading copy of head if present; otherwise returns this.
     */
    public SString trimHead(String head) {

        if (str == null) {
            return this;
        }

        if (str.startsWith(head)) {
            return new SString(str.substring(head.length()));
        }

        return this;
    }

    /**
     * Removes prefix plus separator from the front, so "api/users".trimPrefix("api", "/") gives
     * "users". Text equal to prefix alone becomes empty. Text that is just prefix plus separator
     * with nothing after it, such as "api/", comes back unchanged.
     */
    public SString trimPrefix(String prefix, String separator) {
        if (str == null) {
            return this;
        }

        if (str.length() == prefix.length()) {
            if (str.equals(prefix)) {
                return new SString("");
            }
            return this;
        }

        if (str.startsWith(prefix + separator)) {
            String temp = str.substring(prefix.length() + separator.length());
            if (temp.isEmpty()) {
                return this;
            }
            return new SString(temp);
        }

        return this;
    }

    /**
     * Removes one trailing copy of tail if present.
     */
    public SString trimTail(String tail) {

        if (str == null) {
            return this;
        }

        if (str.endsWith(tail)) {
            return new SString(str.substring(0, str.length() - tail.length()));
        }

        return this;
    }

    public SString head(String breakAt, boolean useInputIfNoMatch) {
        return breakAt(breakAt, 1, useInputIfNoMatch, true);
    }

    public SString head(String breakAt, int index, boolean useInputIfNoMatch) {
        return breakAt(breakAt, index, useInputIfNoMatch, true);
    }

    public SString tail(String breakAt, boolean useInputIfNoMatch) {
        return breakAt(breakAt, 1, useInputIfNoMatch, false);
    }

    public SString tail(String breakAt, int index, boolean useInputIfNoMatch) {
        return breakAt(breakAt, index, useInputIfNoMatch, false);
    }

    /**
     * A null array or a null first part from StringUtil.breakAt counts as no match, which yields
     * either the whole current value or an SString holding null, depending on the flag. Otherwise
     * the first part is the head and the second the tail.
     */
    private SString breakAt(String breakAt, int index, boolean returnAllIfNoMatch, boolean isHead) {
        String[] parts = StringUtil.breakAt(str, breakAt, index);
        if (parts == null || parts[0] == null) {
            if (returnAllIfNoMatch) {
                return this;
            }
            return new SString(null);
        }

        if (isHead) {
            return new SString(parts[0]);
        }
        return new SString(parts[1]);
    }

    /**
     * Null text becomes the token itself; otherwise the token is added only when missing, so
     * repeated calls add it once.
     */
    public SString ensureEndsWith(String token) {
        if (str == null) {
            return new SString(token);
        }
        if (str.endsWith(token)) {
            return this;
        }
        return new SString(str + token);
    }

    public SString ensureStartsWith(String token) {
        if (str == null) {
            return new SString(token);
        }
        if (str.startsWith(token)) {
            return this;
        }
        return new SString(token + str);
    }

    /**
     * Splits at the occurance-th boundry through head and tail, then rejoins with insertStr before
     * the boundary for a negative occurance and after it for a positive one. When breakAt reports
     * no match, the fallbacks differ by sign: negative keeps the whole text as head and a null
     * tail, so insertStr is just appended. Positive gives a null head and the whole text as tail,
     * so insertStr lands in front. Joining goes through append, whose rule keeps only one boundry
     * between parts.
     */
    public SString insertAt(int occurance, String boundry, String insertStr) {

        if (str == null) {
            return this;
        }

        SString head = head(boundry, occurance, occurance < 0);
        SString tail = tail(boundry, occurance, occurance > 0);

        if (occurance < 0) {
            return head.append(insertStr).append(boundry, tail);
        } else {
            return head.append(boundry, insertStr).append(tail);
        }

    }

    /**
     * Replaces every non-overlapping literal occurrence, scanning left to right from just after
     * the previous match; "aaa".replace("aa", "b") gives "ba". An empty search returns this, since
     * indexOf of "" would find the same position forever.
     */
    public SString replace(String search, String replacement) {

        if (str == null || search.length() == 0) {
            return this;
        }

        final StringBuilder builder = new StringBuilder();

        int last = 0;
        for (int pos = str.indexOf(search); pos > -1; pos = str.indexOf(search, last)) {
            builder.append(str.substring(last, pos));
            builder.append(replacement);
            last = pos + search.length();
        }

        builder.append(str.substring(last));
        return new SString(builder.toString());

    }

    /**
     * Goes through String.replaceAll, so regexp is a regular expression, and $ or \ in replacement
     * act as group references and escapes rather than literal text.
     */
    public SString replaceRegexp(String regexp, String replacement) {
        if (str == null) {
            return this;
        }
        String temp = str.replaceAll(regexp, replacement);
        return new SString(temp);
    }

    /**
     * Puts escapeChar before each character listed in charsToEscape; the escape character itself
     * is doubled only if it is in that list. Example: escape('\\', "\"") turns a"b into a\"b.
     */
    public SString escape(char escapeChar, String charsToEscape) {

        if (str == null) {
            return this;
        }

        final StringBuilder builder = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            if (charsToEscape.indexOf(c) > -1) {
                builder.append(escapeChar);
            }
            builder.append(c);
        }

        return new SString(builder.toString());

    }

    /**
     * Compiled once and reused by every compactWhiteSpace call.
     */
    private static final Pattern whiteSpacePattern = Pattern.compile("\\s+");

    /**
     * Collapses each run of whitespace to one space and then trims, so "  a \t b " becomes "a b".
     */
    public SString compactWhiteSpace() {

        if (str == null) {
            return this;
        }

        String str = whiteSpacePattern.matcher(this.str).replaceAll(" ");
        str = str.trim();
        return new SString(str);
    }

    /**
     * Removes every match of the pattern.
     */
    public SString strip(Pattern pattern) {

        if (str == null) {
            return this;
        }

        Matcher matcher = pattern.matcher(str);
        String stripped = matcher.replaceAll("");
        return new SString(stripped);
    }

    /**
     * Drops every character that appears in charsToStrip and keeps the rest in order.
     */
    public SString strip(String charsToStrip) {

        if (str == null) {
            return this;
        }

        final StringBuilder builder = new StringBuilder(str.length());

        for (char c : str.toCharArray()) {
            if (charsToStrip.indexOf(c) < 0) {
                builder.append(c);
            }
        }

        return new SString(builder.toString());

    }

    /**
     * Same as splitStripEmpty: tokens are trimmed and blank ones dropped.
     */
    public List<String> split(String separator) {
        return split(separator, true);
    }

    public List<String> splitStripEmpty(String separator) {
        return split(separator, true);
    }

    public List<String> splitKeepEmpty(String separator) {
        return split(separator, false);
    }

    /**
     * Cuts a token before each separator hit and takes the rest of the string after the last hit.
     * With stripEmpty each token is trimmed and blank ones are dropped; otherwise tokens keep
     * their spaces and empty ones stay. "a, ,b," gives a and b stripped, or "a", " ", "b" and ""
     * kept. Null text returns Collections.emptyList(), which cannot be modified; any other text
     * gets a new ArrayList.
     */
    public List<String> split(String separator, boolean stripEmpty) {

        if (str == null) {
            return Collections.emptyList();
        }

        List<String> result = new LinkedList<>();
        int start = 0, pos = 0;

        do {

            pos = str.indexOf(separator, start);
            if (pos > -1) {
                String token = str.substring(start, pos);
                if (stripEmpty) {
                    token = token.trim();
                    if (token.length() > 0) {
                        result.add(token);
                    }
                } else {
                    result.add(token);
                }
                start = pos + Math.max(separator.length(), 1);
            } else {
                String token = str.substring(start);
                if (stripEmpty) {
                    token = token.trim();
                    if (token.length() > 0) {
                        result.add(token);
                    }
                } else {
                    result.add(token);
                }
            }

        } while (pos > -1);

        return new ArrayList<>(result);

    }

    /**
     * Keeps at most maxLen characters from the left; shorter text is returned as is.
     */
    public SString limitRightTrim(int maxLen) {
        if (str == null) {
            return this;
        }

        if (str.length() > maxLen) {
            return new SString(str.substring(0, maxLen));
        }

        return this;
    }

    public SString prepend(Object toHead) {
        return prepend(toHead, null);
    }

    /**
     * Joins toHead in front of this text. With a non-empty separator exactly one copy ends up
     * between the parts: it is added when neither side has it, one copy is dropped when both have
     * it, and the parts are concatenated as they are when only one side has it. With "/", "a" and
     * "b" give "a/b", and "a/" and "/b" give "a/b" too.
     */
    public SString prepend(Object toHead, Object separatorInput) {

        SString head = SString.wrap(toHead);
        SString separator = SString.wrap(separatorInput);

        if (separator.isNotEmpty()) {
            boolean headHasSep = head.endsWith(separator);
            boolean thisHasSep = startsWith(separator);

            // An empty side yields the other side with no separator added, so joining onto an
            // empty value leaves no stray separator.
            if (head.isEmpty()) {
                return this;
            }
            if (this.isEmpty()) {
                return head;
            }

            // Both sides carry the separator: keep only one of them
            if (headHasSep && thisHasSep) {
                String temp = head.str + substr(separator.length());
                return SString.wrap(temp);
            }

            if (!headHasSep && !thisHasSep) {
                String temp = head.str + separator + str;
                return SString.wrap(temp);
            }

            String temp = head.str + str;
            return SString.wrap(temp);

        } else {
            // Without a separator, the parts are plainly concatenated, still skipping an empty
            // side.
            if (head.isEmpty()) {
                return this;
            }
            if (isEmpty()) {
                return head;
            }
            String temp = head.str + str;
            return SString.wrap(temp);
        }
    }

    public SString append(Object tailInput) {
        return append(null, tailInput);
    }

    /**
     * Runs prepend on the wrapped tail with this as head, so the same single-separator rule
     * applies.
     */
    public SString append(Object separator, Object tailInput) {
        SString tail = wrap(tailInput);
        return tail.prepend(this, separator);
    }

    /**
     * This and the two W64 methods delegate to StringUtil and return this for null text.
     */
    public SString hashShaWeb64() {
        if (str == null) {
            return this;
        }
        return new SString(StringUtil.hashShaW64(str));
    }

    public SString encodeW64() {
        if (str == null) {
            return this;
        }
        return new SString(StringUtil.encodeW64(str));
    }

    public SString decodeW64() {
        if (str == null) {
            return this;
        }
        return new SString(StringUtil.decodeW64(str));
    }

    /**
     * URL-decodes as UTF-8, so "+" becomes a space and %XX sequences become characters. Every Java
     * platform supports UTF-8, so the checked exception is rewrapped unchecked rather than
     * declared.
     */
    public SString decodeHttp() {
        if (str == null) {
            return this;
        }

        try {
            String decoded = URLDecoder.decode(str, "UTF-8");
            return new SString(decoded);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The wrapped text is the format pattern and args fill its placeholders; a mismatch makes
     * String.format throw.
     */
    public SString format(Object... args) {
        if (str == null) {
            return this;
        }
        String temp = String.format(str, args);
        return SString.wrap(temp);
    }

    @Override
    public String toString() {
        return str;
    }

    /**
     * Returns defValue for null or zero-length text; whitespace-only text is returned as is.
     */
    public String toStringOr(String defValue) {
        if (str == null || str.length() == 0) {
            return defValue;
        }
        return str;
    }

    public String toStringOrEmpty() {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Returns the trimmed text, or null when it is null or blank, so "  x " gives "x".
     */
    public String toStringIfEmptyNull() {
        if (str == null) {
            return str;
        }
        String temp = str.trim();
        if (temp.length() == 0) {
            return null;
        }
        return temp;
    }

    /**
     * Rejects null or zero-length text with an IllegalArgumentException carrying message;
     * whitespace-only text passes.
     */
    public String toStringIfEmptyThrow(String message) {
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException(message);
        }

        return str;

    }

    public SString toFilePath() {
        if (str == null) {
            return this;
        }
        String filename = StringUtil.toFilePath(str);
        return new SString(filename);
    }

    public SString toFilename() {
        if (str == null) {
            return this;
        }
        String filename = StringUtil.toFilename(str);
        return new SString(filename);
    }

    /**
     * Converts through StringUtil.toFilename, then prefixes ensureExtension with "." for
     * StringUtil.ensureEndsWith, so the extension is passed without its dot.
     */
    public SString toFilename(String ensureExtension) {
        if (str == null) {
            return this;
        }
        String filename = StringUtil.toFilename(str);
        filename = StringUtil.ensureEndsWith(filename, "." + ensureExtension);
        return new SString(filename);
    }

    /**
     * Trims, then parses as a decimal int. Null, blank and unparseable text, such as "4.2" or a
     * value beyond int range, give defValue; " 42 " gives 42.
     */
    public Integer toInt(Integer defValue) {
        if (this.str == null) {
            return defValue;
        }

        String str = this.str.trim();
        if (str.length() == 0) {
            return defValue;
        }

        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    /**
     * Only null or blank text gives defValue. Any other text is true when it starts with
     * lower-case "t", "y" or "1", or equals "on" ignoring case, and false otherwise, so "yes" is
     * true while "True" and "no" are false.
     */
    public Boolean toBoolean(Boolean defValue) {
        if (this.str == null) {
            return defValue;
        }
        String str = this.str.trim();
        if (str.length() == 0) {
            return defValue;
        }
        try {
            final boolean isTrue = str.startsWith("t")
                    || str.startsWith("y")
                    || str.startsWith("1")
                    || str.equalsIgnoreCase("on");
            return isTrue;
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    /**
     * Takes the first character of each space-separated token, with tokens trimmed and blanks
     * dropped, and upper-cases the result: "hello big world" gives "HBW". Null or blank text gives
     * an empty SString, not null.
     */
    public SString abbreviate() {
        List<String> splitString = split(" ");
        String outputString = "";

        if (splitString.size() > 0) {

            for (String s : splitString) {
                outputString += s.charAt(0);
            }

            outputString = outputString.toUpperCase();

        }

        return new SString(outputString);
    }

}
