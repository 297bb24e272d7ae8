/*
 * Static helpers for strings: null-tolerant tests and trimming, case-insensitive search, splitting
 * and breaking around separators, joining and combining, case and file-name conversion, escaping
 * and key=value map encoding, parsing to numbers, booleans, enums and dates, debug rendering of
 * objects, hashing and Base64 variants. Many methods take null input as a normal case and answer
 * null, "", false or -1 instead of throwing. Most overloads funnel into one full-argument worker,
 * such as the private split, breakOn, replaceSimple or toStringDebug, so behaviour changes belong
 * in those workers. Shared state is limited to static fields: the logger, compiled patterns, a
 * comparator and the rushEpoch date. Every call builds its own StringBuilder, so no order of calls
 * is required.
 */
package welmevia.shared.util;

import welmevia.shared.collection.Iterables;
import welmevia.shared.crypto.BidirectionalEncryptor;
import welmevia.shared.crypto.JCEPasswordEncyptor;
import welmevia.shared.predicate.Call;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class StringUtil {
    /**
     * Written to only by stripHtml, to report a parse failure.
     */
    private static final Logger log = Logger.getLogger(StringUtil.class);

    /**
     * Whitespace counts as content here; isEmptyTrim is the variant that treats "  " as empty.
     */
    public static boolean isEmpty(String source) {
        return source == null || source.length() == 0;
    }

    public static boolean isEmptyTrim(String source) {
        return (source == null || source.trim().length() == 0);
    }

    public static boolean isNotEmptyTrim(String source) {
        return !isEmptyTrim(source);
    }

    public static boolean isNotEmpty(String source) {
        return !isEmpty(source);
    }

    /**
     * Gives the same answer as isNotEmpty for every input.
     */
    public static boolean ne(String source) {
        return !isEmpty(source);
    }

    /**
     * Any non-empty input comes back unchanged and untrimmed; only null and "" become null.
     */
    public static String nullIfEmpty(String source) {
        if (isEmpty(source)) {
            return null;
        }
        return source;
    }

    /**
     * A blank string such as "  " becomes null, but a non-blank one keeps its surrounding spaces,
     * unlike trimOrNull which returns the trimmed text.
     */
    public static String nullIfEmptyTrim(String source) {
        if (isEmptyTrim(source)) {
            return null;
        }
        return source;
    }

    public static boolean hasUppercase(String str) {
        if (str == null) {
            return false;
        }

        for (int i = 0; i < str.length(); i++) {
            if (Character.isUpperCase(str.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null maps to "" so callers can chain further String calls without a null check.
     */
    public static String trim(String in) {
        if (in == null) {
            return "";
        } else {
            return in.trim();
        }
    }

    /**
     * Trims first, then maps both null and an all-whitespace result to null; e.g. " a " gives "a"
     * and "   " gives null.
     */
    public static String trimOrNull(String in) {
        if (in != null) {
            in = in.trim();
        }
        if (in == null) {
            return null;
        }
        if (in.length() == 0) {
            return null;
        }
        return in;
    }

    /**
     * Null gives ""; the lowercasing uses the JVM default locale, as String.toLowerCase() without
     * a locale does.
     */
    public static String trimLowerCase(String in) {
        if (in == null) {
            return "";
        } else {
            return in.trim().toLowerCase();
        }
    }

    public static Chooser chooser() {
        return new Chooser();
    }

    /**
     * Goes through ifEmpty, so " a " comes back trimmed as "a" and null or blank input as null.
     */
    public static String ifEmptyNull(String input) {
        return ifEmpty(input, null);
    }

    /**
     * Returns the first argument that is non-blank after trimming, itself trimmed; e.g. (null, "
     * ", " x ", "y") gives "x". With no such argument, or no arguments at all, the result is "".
     */
    public static String emptyWhenNull(String... inputs) {
        for (String input : inputs) {
            if (input != null && input.trim().length() > 0) {
                return input.trim();
            }
        }
        return "";
    }

    /**
     * A non-blank test is always returned trimmed, while whenEmpty is returned exactly as given
     * for null or blank test; e.g. (" a ", "z") gives "a" and ("  ", "z") gives "z".
     */
    public static String ifEmpty(String test, String whenEmpty) {
        if (test == null) {
            return whenEmpty;
        }
        test = test.trim();
        if (test.length() == 0) {
            return whenEmpty;
        }
        return test;
    }

    /**
     * Takes the object's toString and then applies the ifEmpty rule, so an object whose text is
     * blank also yields the fallback, and non-blank text comes back trimmed.
     */
    public static String ifNullOrEmpty(Object test, String whenNullOrEmpty) {
        return (test == null) ? whenNullOrEmpty : ifEmpty(test.toString(), whenNullOrEmpty);
    }

    /**
     * Unlike ifNullOrEmpty, text that is "" or blank is returned as is; the fallback replaces only
     * a null object or a toString that returns null. The text is not trimmed.
     */
    public static String ifNull(Object test, String whenNull) {
        if (test == null) {
            return whenNull;
        }
        String temp = test.toString();
        if (temp == null) {
            return whenNull;
        } else {
            return temp;
        }
    }

    public static String ifNull(Object test) {
        return ifNull(test, "");
    }

    /**
     * Delegates straight to ifNull with the same fallback rule.
     */
    public static String nullIf(Object test, String whenNull) {
        return ifNull(test, whenNull);
    }

    public static String nullIf(Object test) {
        return ifNull(test, "");
    }

    /**
     * e.g. ifZero(0, "-") gives "-" and ifZero(42, "-") gives "42".
     */
    public static String ifZero(long input, String whenZero) {
        if (input == 0) {
            return whenZero;
        } else {
            return Long.toString(input);
        }
    }

    /**
     * A null array gives false; otherwise the array is viewed as a list and checked by the
     * Collection overload.
     */
    public static boolean containsIgnoreCase(String[] arr, String test) {
        if (arr == null) {
            return false;
        }
        return containsIgnoreCase(Arrays.asList(arr), test);
    }

    /**
     * Compares whole elements after lowercasing both sides, so this is a membership test, not a
     * substring test; a null collection or null test gives false. Each element is lowercased, so
     * the collection is expected to hold no null elements.
     */
    public static boolean containsIgnoreCase(Collection<String> coll, String test) {
        if (coll == null) {
            return false;
        }

        if (test == null) {
            return false;
        }
        test = test.toLowerCase();
        for (String elem : coll) {
            elem = elem.toLowerCase();
            if (elem.equals(test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans source once, matching test character by character with both sides lowercased; j is how
     * many characters of test are matched so far and foundAt is where the current partial match
     * began. Null source, null test or empty test all give -1.
     */
    public static int indexOfIgnoreCase(String source, String test) {
        if (source == null) {
            return -1;
        }
        if (test == null || test.isEmpty()) {
            return -1;
        }

        int j = 0;
        int foundAt = -1;
        char testChar = Character.toLowerCase(test.charAt(j));
        for (int i = 0; i < source.length(); i++) {
            char currentChar = Character.toLowerCase(source.charAt(i));
            if (currentChar == testChar) {
                if (foundAt == -1) {
                    foundAt = i;
                }
                j++;
                if (j == test.length()) {
                    return foundAt;
                }
                testChar = Character.toLowerCase(test.charAt(j));
            } else {
                // reset
                if (foundAt != -1) {
                    // Rewinding i to the start of the partial match lets the loop's i++ resume one
                    // character after it, so a match starting inside the failed one is still
                    // found. e.g. source "aab", test "ab": i=0 matches 'a', i=1 fails on 'a' and
                    // rewinds to 0, then i=1 matches 'a', i=2 matches 'b' and 1 is returned.
                    i = foundAt;
                }
                foundAt = -1;
                j = 0;
                testChar = Character.toLowerCase(test.charAt(j));
            }
        }
        return -1;
    }

    /**
     * An empty or null test gives false, because indexOfIgnoreCase returns -1 for it.
     */
    public static boolean containsIgnoreCase(String source, String test) {
        return indexOfIgnoreCase(source, test) > -1;
    }

    /**
     * Whole-string, case-insensitive match against any entry of tests; a null source is false and
     * a null entry in tests never matches, as equalsIgnoreCase(null) is false.
     */
    public static boolean isOneOf(String source, String... tests) {
        if (source == null) {
            return false;
        }

        source = source.toLowerCase();
        for (String test : tests) {
            if (source.equalsIgnoreCase(test)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotOneOf(String source, String... tests) {
        return !isOneOf(source, tests);
    }

    /**
     * search is matched literally, not as a regular expression, and every occurrence is replaced.
     */
    public static String replaceSimple(String source, String search, String replace) {
        return replaceSimple(source, search, replace, true);
    }

    public static String replaceFirst(String source, String search, String replace) {
        return replaceSimple(source, search, replace, false);
    }

    /**
     * Copies the text between matches, then the replacement, into the builder; last marks where
     * the not-yet-copied part of source begins. With all false, only the first occurrence is
     * replaced. e.g. ("a.b.c", ".", "-") gives "a-b-c", and replaceFirst with the same arguments
     * gives "a-b.c". A null source gives null.
     */
    private static String replaceSimple(String source, String search, String replace, boolean all) {
        if (source == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        int last = 0;
        int pos = source.indexOf(search);
        while (pos > -1) {
            builder.append(source, last, pos);
            builder.append(replace);
            // The next search starts after the whole match, so overlapping occurrences are not
            // counted; e.g. replacing "aa" in "aaa" with "b" gives "ba".
            last = search.length() + pos;
            if (all) {
                pos = source.indexOf(search, last);
            } else {
                pos = -1;
            }
        }
        // Appends whatever follows the last match, or the whole source when nothing matched.
        builder.append(source.substring(last));
        return builder.toString();
    }

    /**
     * Replaces patterns in source strings with objects from the tokens list
     */
    public static String replaceFromList(String source, String search, Iterable<?> replacementTokens) {
        if (source == null) {
            return null;
        }
        if (replacementTokens == null) {
            return source;
        }
        if (isEmpty(search)) {
            return source;
        }
        StringBuilder builder = new StringBuilder();
        Iterator tokenIt = replacementTokens.iterator();

        int last = 0;
        int pos = source.indexOf(search);
        // Each occurrence of search takes the next token in iteration order; once tokens run out,
        // the remaining occurrences stay as they are. e.g. ("? and ?", "?", [1]) gives "1 and ?".
        while (pos > -1 && tokenIt.hasNext()) {
            builder.append(source, last, pos);
            // A null token is written as the text "NULL".
            String token = nullIf(tokenIt.next(), "NULL");
            builder.append(token);
            last = search.length() + pos;
            pos = source.indexOf(search, last);
        }
        builder.append(source.substring(last));
        return builder.toString();
    }

    /**
     * Each run of consecutive digits collapses to a single "###", whatever its length; e.g. "id
     * 12345 v2" becomes "id ### v###". Character.isDigit also accepts non-ASCII digits.
     */
    public static String replaceNumbersToHash(String source) {
        if (source == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(source.length());
        boolean lastWasDigit = false;
        for (char c : source.toCharArray()) {
            if (Character.isDigit(c)) {
                if (!lastWasDigit) {
                    builder.append("###");
                }
                lastWasDigit = true;
            } else {
                builder.append(c);
                lastWasDigit = false;
            }
        }
        return builder.toString();
    }

    public static String replaceInterpolation(String template, Map<String, ?> values) {
        StringInterpolater interpolater = new StringInterpolater(template);
        return interpolater.render(values);
    }

    public static String replaceInterpolation(String template, Object... valueArray) {
        // Arguments alternate key and value, so an odd count is rejected before anything is
        // rendered.
        if (valueArray.length % 2 > 0) {
            throw new IllegalArgumentException("Key Value Pairs expected, must be even number");
        }
        Map<String, String> map = new HashMap<String, String>(valueArray.length / 2);

        for (int i = 0; i < valueArray.length - 1; i += 2) {
            // Keys and values go through toString(Object), so null becomes ""; keys are also
            // lowercased here, which the Map overload does not do.
            String key = StringUtil.toString(valueArray[i]).toLowerCase();
            String value = StringUtil.toString(valueArray[i + 1]);
            map.put(key, value);

        }

        StringInterpolater interpolater = new StringInterpolater(template);
        return interpolater.render(map);
    }

    /**
     * A times of zero or less gives "".
     */
    public static String repeat(String part, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Every element of listA followed by every element of listB, in nested order; e.g. [x, y] and
     * [1, 2] give [x1, x2, y1, y2]. The capacity is the product of the two sizes.
     */
    public static List<String> cross(List<String> listA, List<String> listB) {
        List<String> results = new ArrayList<>(listA.size() * listB.size());
        for (String a : listA) {
            for (String b : listB) {
                results.add(a + b);
            }
        }

        return results;
    }

    /**
     * The format receives the 1-based counter as its first argument and the item as its second,
     * e.g. "%d. %s%n" gives "1. a" then "2. b" on separate lines.
     */
    public static String toStringNumbered(Iterable items, String format) {
        int i = 0;
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            i++;
            builder.append(String.format(format, i, item));
        }
        return builder.toString();
    }

    /**
     * Boxes each int so the Object[] join can be reused; a null array gives null here, while the
     * Object[] join gives "" for null.
     */
    public static String join(int[] ints, String separator) {
        if (ints == null) {
            return null;
        }
        Object[] parts = new Object[ints.length];
        for (int i = 0; i < ints.length; i++) {
            parts[i] = ints[i];
        }
        return join(parts, separator);
    }


    // join
    public static String join(Object[] parts, String separator) {
        if (parts == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();

        boolean exposedToken = false;
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            if (exposedToken) {
                builder.append(separator);
                exposedToken = false;
            }
            builder.append(part);
            exposedToken = true;
        }
        return builder.toString();
    }

    /**
     * Varargs form; the separator comes first here, unlike join(Object[], String).
     */
    public static String join(String separator, Object... parts) {
        return join(parts, separator);
    }

    /**
     * Besides nulls, also drops items whose text is blank, through the Iterable join with
     * skipNulls true.
     */
    public static String joinSkipNulls(String separator, Object... parts) {
        return join(Arrays.asList(parts), separator, true);
    }

    public static String joinSkipNulls(Iterable col, String separator) {
        return join(col, separator, true);
    }

    public static String join(Iterable col, String separator) {
        return join(col, separator, false);
    }

    /**
     * An empty iterable gives "" early. The text written before each item comes from
     * Separator.getNext(), called once per written item. Without skipNulls a null item is appended
     * as the text "null", which StringBuilder writes for a null String.
     */
    public static String join(Iterable col, String separator, boolean skipNulls) {
        Iterator it = col.iterator();
        if (!it.hasNext()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Separator sepObj = new Separator(separator);
        for (Object next : col) {
            if (skipNulls && next == null) {
                continue;
            }
            String value = next == null ? null : next.toString();
            // With skipNulls, blank items such as "  " are dropped as well as nulls.
            if (skipNulls && StringUtil.isEmptyTrim(value)) {
                continue;
            }
            builder.append(sepObj.getNext()).append(value);
        }
        return builder.toString();
    }

    /**
     * Null items are skipped before the converter sees them; a TransformException from the
     * converter is rethrown wrapped in a RuntimeException, ending the join.
     */
    public static <T> String join(String separator, Iterable<T> data, Converter<T, String> converter) {
        try {
            StringBuilder builder = new StringBuilder();
            Separator sepObj = new Separator(separator);
            for (T item : data) {
                if (item == null) {
                    continue;
                }
                builder.append(sepObj.getNext());
                String value = converter.fromSource(item);
                builder.append(value);
            }
            return builder.toString();
        } catch (TransformException ex) {
            throw new RuntimeException(ex);
        }
    }

    // splitting
    public static String[] splitToArray(String source, String separator) {
        List<String> list = split(source, separator, false, false);
        return list.toArray(new String[list.size()]);
    }

    public static List<String> split(String source, String separator) {
        return split(source, separator, false, false);
    }

    public static List<String> splitReturnSeparator(String source, String separator) {
        return split(source, separator, true, false);
    }

    public static List<String> splitStripEmpty(String source, String separator) {
        return split(source, separator, false, true);
    }

    /**
     * Passes a null escape character, so every occurrence of separator is a split point.
     */
    public static List<String> split(String source, String separator, boolean returnSeparator, boolean stripEmpty) {
        return split(source, separator, null, returnSeparator, stripEmpty);
    }

    /**
     * With an escape char, a separator directly preceded by it is not a split point, and tokens
     * are trimmed with empty ones dropped; the escape char stays in the token. e.g. source a\,b,c
     * split on "," with '\' gives ["a\,b", "c"].
     */
    public static List<String> split(String source, String separator, char escapeChar) {
        return split(source, separator, escapeChar, false, true);
    }

    /**
     * Each found separator closes a token, and the text after the last separator is always handled
     * as a final token, so n separators yield n+1 tokens unless stripEmpty drops some. e.g.
     * split("a,,b", ",") gives ["a", "", "b"], splitStripEmpty gives ["a", "b"], and split("",
     * ",") gives [""]. Tokens are trimmed only when stripEmpty is set.
     */
    private static List<String> split(String source, String separator, Character escapeChar, boolean returnSeparator, boolean stripEmpty) {
        if (source == null) {
            return Collections.emptyList();
        }

        List<String> result = new LinkedList<String>();
        int start = 0;
        int pos = 0;
        do {
            pos = indexOf(source, separator, escapeChar, start);

            if (pos > -1) {
                String token = source.substring(start, pos);
                if (stripEmpty) {
                    token = token.trim();
                    if (token.length() > 0) {
                        result.add(token);
                    }
                } else {
                    result.add(token);
                }
                if (returnSeparator) {
                    // The matched separator becomes its own element between tokens; e.g.
                    // splitReturnSeparator("a,b", ",") gives ["a", ",", "b"].
                    result.add(source.substring(pos, pos + separator.length()));
                }
                start = pos + separator.length();
            } else {
                String token = source.substring(start);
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

        // Copies into an ArrayList for indexed access; a null source instead gives the immutable
        // Collections.emptyList().
        return new ArrayList<String>(result);
    }

    /**
     * Fills at most max slots: the first max-1 from successive breakOnFirst calls and the last
     * with the unsplit remainder; slots not reached stay null. e.g. ("a:b:c:d", ":", 3) gives
     * ["a", "b", "c:d"], and ("a:b", ":", 3) gives ["a", "b", null].
     */
    public static String[] split(String source, String separator, int max) {
        String[] results = new String[max];

        String remainder = source;
        String[] parts;
        for (int i = 0; i + 1 < max; i++) {
            parts = breakOnFirst(remainder, separator);
            results[i] = parts[0];
            remainder = parts[1];
            // breakOnFirst puts "" in the tail when no separator is left, so an empty remainder
            // means the source is used up and the loop stops.
            if (remainder == null || remainder.length() == 0) {
                remainder = null;
                break;
            }
        }
        // The last slot takes the remaining text, or null if the source ran out early.
        results[max - 1] = remainder;

        return results;
    }

    // breaking
    private static String breakHeadTail(String source, String separator, int occurance, boolean isHead, boolean returnAllIfNoMatch) {
        // noMatchReturnAllHead is true exactly when isHead equals returnAllIfNoMatch, which makes
        // the requested half receive the whole source on a miss when returnAllIfNoMatch is set.
        // e.g. tail("abc", "/", 1, true) gives "abc", while tail("abc", "/", 1, false) gives "".
        boolean noMatchReturnAllHead = !(isHead ^ returnAllIfNoMatch);
        String[] result = breakOn(source, separator, occurance, noMatchReturnAllHead);
        if (isHead) {
            return result[0];
        }

        return result[1];
    }

    public static String[] breakAt(String source, String separator) {
        return breakAt(source, separator, 1);
    }

    /**
     * Uses returnNulls, so when the separator is not found both halves are null, unlike breakOn
     * which puts the whole source in one half.
     */
    public static String[] breakAt(String source, String separator, int occurance) {
        return breakOn(source, separator, occurance, true, false);
    }

    public static String[] breakOnFirst(String source, String separator) {
        return breakOn(source, separator, 1);
    }

    /**
     * On a miss the whole source goes to result[0] and "" to result[1].
     */
    public static String[] breakOn(String source, String separator, int occurance) {
        return breakOn(source, separator, occurance, false, true);
    }

    public static String[] breakOn(String source, String separator, int occurance, boolean noMatchReturnAllHead) {
        return breakOn(source, separator, occurance, false, noMatchReturnAllHead);
    }

    /**
     * A positive occurance counts separators from the left and a negative one from the right, so
     * -1 means the last separator; zero puts the whole source in both halves and a null source
     * gives two nulls. The separator itself is in neither half: breakOn("a.b.c", ".", 1) gives
     * ["a", "b.c"], while occurance 2 and occurance -1 both give ["a.b", "c"].
     */
    public static String[] breakOn(String source, String separator, int occurance, boolean returnNulls, boolean noMatchReturnAllHead) {
        String[] result = new String[2];
        if (source == null) {
            return result;
        }
        if (occurance == 0) {
            result[0] = source;
            result[1] = source;
            return result;
        }

        int start = 0;
        boolean forward = true;
        if (occurance < 0) {
            start = source.length() - 1;
            forward = false;
            occurance = 0 - occurance;
        }

        int pos = 0;
        int found = 0;
        // Each pass searches past the previous find, forwards with indexOf or backwards with
        // lastIndexOf; with fewer than occurance separators pos ends at -1 and the no-match rules
        // below apply.
        while (found < occurance) {
            if (forward) {
                pos = source.indexOf(separator, start);
                start = pos + separator.length();
            } else {
                pos = source.lastIndexOf(separator, start);
                start = pos - separator.length();
            }
            if (pos <= -1) {
                break;
            }
            found++;
        }

        // no more tokens left
        if (pos == -1) {
            // returnNulls leaves both halves null; otherwise noMatchReturnAllHead decides which
            // half receives the whole source and which receives "".
            if (returnNulls) {
                return result;
            }
            if (noMatchReturnAllHead) {
                result[0] = source;
                result[1] = "";
                return result;
            } else {
                result[0] = "";
                result[1] = source;
                return result;
            }
        }

        result[0] = source.substring(0, pos);
        result[1] = source.substring(pos + separator.length());

        return result;
    }

    /**
     * Text before the first separator, e.g. head("a/b/c", "/") gives "a"; with no separator the
     * whole source, since the int overload defaults returnAllIfNoMatch to true.
     */
    public static String head(String source, String separator) {
        return head(source, separator, 1);
    }

    public static String head(String source, String separator, boolean returnAllIfNoMatch) {
        return head(source, separator, 1, returnAllIfNoMatch);
    }

    public static String head(String source, String separator, int occurance) {
        return head(source, separator, occurance, true);
    }

    public static String head(String source, String separator, int occurance, boolean returnAllIfNoMatch) {
        return breakHeadTail(source, separator, occurance, true, returnAllIfNoMatch);
    }

    /**
     * Text after the first separator, e.g. tail("a/b/c", "/") gives "b/c"; with no separator "",
     * since the int overload defaults returnAllIfNoMatch to false.
     */
    public static String tail(String source, String separator) {
        return tail(source, separator, 1);
    }

    public static String tail(String source, String separator, boolean returnAllIfNoMatch) {
        return tail(source, separator, 1, returnAllIfNoMatch);
    }

    public static String tail(String source, String separator, int occurance) {
        return tail(source, separator, occurance, false);
    }

    public static String tail(String source, String separator, int occurance, boolean returnAllIfNoMatch) {
        return breakHeadTail(source, separator, occurance, false, returnAllIfNoMatch);
    }

    /**
     * Takes the tail after occurrence occurance1 of separator1, then the head of that section up
     * to occurrence occurance2 of separator2. When the two separators are equal, occurance2 is
     * lowered by one before being applied to the section; e.g. between("a|b|c", "|", 1, "|", 2)
     * takes "b|c" and then head with 1, giving "b".
     */
    public static String between(String source, String separator1, int occurance1, String separator2, int occurance2) {
        if (separator1.equals(separator2) && occurance2 > 0) {
            occurance2--;
        }
        String section = tail(source, separator1, occurance1);
        return head(section, separator2, occurance2);
    }

    public static String between(String source, String separator1, String separator2) {
        int[] occs;
        // e.g. between("f(x)y", "(", ")") uses 1 and 1 and gives "x", while equal separators pass
        // 2, which the full overload lowers to 1.
        if (separator1.equals(separator2)) {
            occs = new int[]{1, 2};
        } else {
            occs = new int[]{1, 1};
        }

        return between(source, separator1, occs[0], separator2, occs[1]);
    }

    /**
     * Breaks a string at the first occurrence of separator that is not
     * preceded by escapeChar. Both parts are null when there is no match.
     */
    public static String[] breakAt(String source, String separator, char escapeChar) {
        if (source == null || source.length() == 0) {
            return new String[2];
        }
        String[] result = new String[2];

        boolean escaped = false;
        int pos = 0;
        int separatorPos = 0;
        for (; pos < source.length(); pos++) {
            char c = source.charAt(pos);
            if (escaped) {
                escaped = false;
                continue;
            }

            // An escape char only counts outside a partial match, and it makes the loop skip the
            // next char whole. e.g. source a\=b=c with "=" and '\' breaks at the second '=' and
            // gives ["a\=b", "c"], keeping the escape char.
            if (c == escapeChar && separatorPos == 0) {
                escaped = true;
                continue;
            }

            if (c == separator.charAt(separatorPos)) {
                separatorPos++;
                if (separatorPos == separator.length()) {
                    break;
                }
                continue;
            } else {
                // reset, and look for the separator again from the char after the partial
                // match's first one
                pos -= separatorPos;
                separatorPos = 0;
            }
        }
        // Only a full match fills the result; if the scan ends mid-match or finds nothing, both
        // halves stay null. pos then points at the separator's last char, so the head ends at pos
        // + 1 - separatorPos.
        if (separatorPos == separator.length()) {
            result[0] = source.substring(0, pos + 1 - separatorPos);
            result[1] = source.substring(pos + 1);
        }

        return result;
    }

    /**
     * Finds the last delimiter from the right, then each earlier delimiter to the left of the
     * previous find, filling results from the end: results[i+1] holds the text after delimiters[i]
     * and results[0] what lies before delimiters[0]. e.g. ("a.b:c", ".", ":") gives ["a", "b",
     * "c"]. A null source gives an empty array.
     */
    public static String[] splitAtFromRight(String source, String... delimiters) {
        if (source == null) {
            return new String[0];
        }
        String[] results = new String[delimiters.length + 1];

        int foundAt = source.length() + 1;
        int lastAt = source.length();
        for (int i = delimiters.length - 1; i > -1; i--) {
            foundAt = source.lastIndexOf(delimiters[i], foundAt - 1);
            if (foundAt <= -1) {
                // A missing delimiter ends the search with only the right-hand slots already found
                // filled; the rest stay null.
                return results;
            }

            String right = source.substring(foundAt + delimiters[i].length(), lastAt);
            results[i + 1] = right;
            lastAt = foundAt;
        }
        results[0] = source.substring(0, foundAt);

        return results;
    }

    /**
     * Finds the delimiters left to right, each searched after the end of the previous one;
     * results[i] is the text before delimiters[i] and the last slot what follows the final
     * delimiter. e.g. ("a.b:c", ".", ":") gives ["a", "b", "c"]. With no delimiters the whole
     * source is in slot 0.
     */
    public static String[] splitAt(String source, String... delimiters) {
        String[] results = new String[delimiters.length + 1];

        if (delimiters.length == 0) {
            results[0] = source;
            return results;
        }

        int foundAt = -delimiters[0].length();
        int lastAt = 0;

        for (int i = 0; i < delimiters.length; i++) {
            foundAt = source.indexOf(delimiters[i], lastAt);
            if (foundAt <= -1) {
                // A missing delimiter returns early with only the slots before it filled; the last
                // slot stays null.
                return results;
            }

            String left = source.substring(lastAt, foundAt);
            results[i] = left;
            lastAt = foundAt + delimiters[i].length();
        }

        results[delimiters.length] = source.substring(foundAt + delimiters[delimiters.length - 1].length());

        return results;
    }

    /**
     * A null source equals only a null test; otherwise the length check rejects a test that would
     * run past the end, and startsWith(test, start) compares in place.
     */
    public static boolean isSubstringEqual(String source, int start, String test) {
        if (source == null) {
            return test == null;
        }

        if (source.length() < test.length() + start) {
            return false;
        }
        return source.startsWith(test, start);
    }

    /**
     * Same rules, comparing the region of length test.length() at start without regard to case.
     */
    public static boolean isSubstringEqualsIgnoreCase(String source, int start, String test) {
        if (source == null) {
            return test == null;
        }

        if (source.length() < test.length() + start) {
            return false;
        }
        return source.substring(start, test.length() + start).equalsIgnoreCase(test);
    }

    /**
     * Two nulls are equal, a null on only one side is not, and otherwise String.equals decides.
     */
    public static boolean isEquals(String left, String right) {
        if (left == null && right == null) {
            return true;
        }
        if (left == null) {
            return false;
        }
        return left.equals(right);
    }

    public static boolean isEqualsIgnoreCase(String left, String right) {
        if (left == null && right == null) {
            return true;
        }
        if (left == null) {
            return false;
        }
        return left.equalsIgnoreCase(right);
    }

    /**
     * Group 1 of the first match parsed as an int; no match, or text toInteger cannot parse, gives
     * null.
     */
    public static Integer extractToInteger(String source, Pattern pattern) {
        String value = extract(source, pattern, 1);
        return toInteger(value);
    }

    public static String extract(String source, Pattern pattern) {
        return extract(source, pattern, 1);
    }

    /**
     * Uses find, so the pattern may match anywhere in source and only the first match is read;
     * group(groupNo) can itself be null when that group took no part in the match.
     */
    public static String extract(String source, Pattern pattern, int groupNo) {
        if (source == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            return matcher.group(groupNo);
        }
        return null;
    }

    /**
     * Returns every capturing group of the first match, group 1 at index 0 and so on; group 0, the
     * whole match, is left out. No match gives null.
     */
    public static String[] extractAll(String source, Pattern pattern) {
        if (source == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            String[] groups = new String[matcher.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = matcher.group(i + 1);
            }
            return groups;
        }
        return null;
    }

    /**
     * True only when the first match found spans the entire source; e.g. pattern a+ gives true for
     * "aaa" but false for "aab" and for "baaa".
     */
    public static boolean matchesAll(String source, Pattern pattern) {
        if (source == null) {
            return false;
        }
        Matcher matcher = pattern.matcher(source);
        if (matcher == null) {
            return false;
        }
        if (matcher.find()) {
            return matcher.end() - matcher.start() == source.length();
        }
        return false;
    }

    /**
     * Joins two parts with exactly one separator at the seam after trimming both. When one side is
     * null or "", the other is returned trimmed with a separator at the seam removed, and both
     * missing gives null. e.g. combine("a", "/", "b") and combine("a/", "/", "/b") both give
     * "a/b".
     */
    public static String combine(Object leftObj, String separator, Object rightObj) {
        if (separator == null) {
            throw new NullPointerException("Separator cannot be null");
        }
        String left = leftObj == null ? null : leftObj.toString();
        String right = rightObj == null ? null : rightObj.toString();

        if (left == null || left.length() == 0) {
            if (right == null) {
                return null;
            }
            right = right.trim();
            if (right.startsWith(separator)) {
                return right.substring(separator.length());
            } else {
                return right;
            }
        } else if (right == null || right.length() == 0) {
            left = left.trim();
            if (left.endsWith(separator)) {
                return left.substring(0, left.length() - separator.length());
            } else {
                return left;
            }
        } else {
            left = left.trim();
            right = right.trim();
            boolean leftHasIt = left.endsWith(separator);
            boolean rightHasIt = right.startsWith(separator);
            // Exactly one side carries the separator at the seam, so plain concatenation already
            // gives one copy.
            if (leftHasIt ^ rightHasIt) {
                return left + right;
            } else if (leftHasIt && rightHasIt) {
                return left + right.substring(separator.length());
            } else {
                return left + separator + right;
            }
        }
    }

    public static String combineMany(String separator, String... parts) {
        return combineMany(separator, Arrays.asList(parts));
    }

    /**
     * Folds combine from left to right, so each seam gets a single separator; e.g. ("/", "a/",
     * "/b", "c") gives "a/b/c". A single part is trimmed and loses a trailing separator, and an
     * empty list gives null.
     */
    public static String combineMany(String separator, List<String> parts) {
        if (parts.isEmpty()) {
            return null;
        }
        if (parts.size() == 1) {
            return combine(parts.get(0), separator, null);
        }

        String temp = combine(parts.get(0), separator, parts.get(1));
        for (int i = 2; i < parts.size(); i++) {
            temp = combine(temp, separator, parts.get(i));
        }
        return temp;
    }

    /**
     * The prefix comes first here, while ensureEndsWith takes the source first; a null source
     * gives null in both.
     */
    public static String ensureStartsWith(String start, String source) {
        if (source == null) {
            return null;
        }
        if (source.startsWith(start)) {
            return source;
        }
        return start + source;
    }

    public static String ensureEndsWith(String source, String endWith) {
        if (source == null) {
            return null;
        }
        if (source.endsWith(endWith)) {
            return source;
        }
        return source + endWith;
    }

    public static boolean stringsEqual(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }
        return s1.equals(s2);
    }

    public static boolean stringsEqualIgnorecase(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }
        return s1.equalsIgnoreCase(s2);
    }

    public static String chopFront(String source, String search) {
        return chopFront(source, search, false);
    }

    public static String chopFrontIgnorecase(String source, String search) {
        return chopFront(source, search, true);
    }

    /**
     * Trims source first, so the result is trimmed whether or not search was removed, and at most
     * one leading copy of search is removed; e.g. chopFront(" /a/b ", "/") gives "a/b".
     */
    private static String chopFront(String source, String search, boolean ignorecase) {
        if (source == null) {
            return null;
        }
        source = source.trim();

        if (source.length() < search.length()) {
            return source;
        }
        String head = source.substring(0, search.length());
        if (ignorecase ? head.equalsIgnoreCase(search) : head.equals(search)) {
            return source.substring(search.length());
        } else {
            return source;
        }
    }

    /**
     * Chops new-line characters at the end of the string Verifies the string
     * has been trimmed first, make sure string ends in a \n not a space
     */
    public static String chop(String source) {
        return chop(source, "\n");
    }

    /**
     * Removes one trailing copy of match after trimming, compared case-insensitively; the result
     * keeps the original characters, e.g. chop("File.TXT", ".txt") gives "File".
     */
    public static String chop(String source, String match) {
        if (source == null) {
            return null;
        }
        source = source.trim();
        String sourceForSearch = source.toLowerCase();

        match = match.toLowerCase();
        if (sourceForSearch.endsWith(match)) {
            source = source.substring(0, source.length() - match.length());
        }
        return source;
    }

    /**
     * Matches the prefix on its own or followed by separator, so "ab.c" has prefix "ab" with
     * separator "." but "abc.d" does not.
     */
    public static boolean hasPrefix(String source, String prefix, String separator) {
        if (source == null) {
            return false;
        }
        if (source.equals(prefix)) {
            return true;
        }
        if (source.startsWith(prefix + separator)) {
            return true;
        }
        return false;
    }

    /**
     * The prefix comes first here, unlike the three-argument overload, which takes the source
     * first.
     */
    public static String removePrefix(String prefix, String source) {
        if (source == null) {
            return source;
        }
        if (source.startsWith(prefix)) {
            return source.substring(prefix.length());
        }
        return source;
    }

    /**
     * Removes prefix plus separator; a source equal to prefix becomes "". e.g. ("a.b.c", "a", ".")
     * gives "b.c", while "ab.c" is returned unchanged.
     */
    public static String removePrefix(String source, String prefix, String separator) {
        if (source == null) {
            return null;
        }
        if (source.equals(prefix)) {
            return "";
        }
        if (source.startsWith(prefix + separator)) {
            return source.substring(prefix.length() + separator.length());
        }
        return source;
    }

    public static String upper(String source) {
        if (source == null) {
            return null;
        }
        return source.toUpperCase();
    }

    /**
     * search is a set of characters: returns the first index at or after startPos whose char
     * appears anywhere in search, or -1.
     */
    public static int indexOfAny(String input, String search, int startPos) {
        for (int i = startPos; i < input.length(); i++) {
            if (search.indexOf(input.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips a match directly preceded by escapeChar and searches again one char later; a match at
     * index 0 has nothing before it and always counts. With a null escapeChar this is plain
     * String.indexOf. e.g. source a\,b,c searched for "," with '\' gives 4. A null source gives
     * -1.
     */
    public static int indexOf(String source, String search, Character escapeChar, int startPos) {
        int pos = -1;
        if (source == null) {
            return pos;
        }

        while (startPos > -1) {
            pos = source.indexOf(search, startPos);
            if (escapeChar == null || pos <= 0 || escapeChar != source.charAt(pos - 1)) {
                break;
            }
            startPos = pos + 1;
            // Stops with -1 once the retry position passes the last char.
            if (startPos >= source.length()) {
                return -1;
            }
        }

        return pos;
    }

    /**
     * Returns the text between the first left and the first right after it; e.g. ("x[ab]y", "[",
     * "]") gives "ab". Without left the input comes back unchanged, and without a right after it
     * the text after left is returned.
     */
    public static String unenclose(String input, String left, String right) {
        if (input == null) {
            return null;
        }
        int pos = input.indexOf(left);
        if (pos > -1) {
            input = input.substring(pos + left.length());
            pos = input.indexOf(right);
            if (pos > -1) {
                return input.substring(0, pos);
            }
        }
        return input;
    }

    /**
     * Null and "" give ""; only the first char changes case.
     */
    public static String capitalize(String in) {
        if (isEmpty(in)) {
            return "";
        }
        return Character.toUpperCase(in.charAt(0)) + in.substring(1);
    }

    /**
     * Converts camel case to CONST_CASE ex: "camelCase" => "CAMEL_CASE"
     *
     */
    public static String toConstCaseFromCamelCase(String input) {
        StringBuilder sb = new StringBuilder();
        if (input == null) {
            return input;
        }

        for (int i = 0; i < input.length(); i++) {
            // Every uppercase char gets "_" before it, so a leading capital yields a leading
            // underscore: "CamelCase" gives "_CAMEL_CASE".
            if (Character.isUpperCase(input.charAt(i))) {
                sb.append("_").append(input.charAt(i));
            } else {
                sb.append(Character.toUpperCase(input.charAt(i)));
            }
        }

        return sb.toString();
    }

    /**
     * Converts words in const case to camel case ex: "CAMEL_CASE" => "camelCase"
     *
     */
    public static String toCamelCaseFromConstCase(String input) {
        if (input == null) {
            return input;
        }
        // split keeps empty tokens, so doubled or trailing underscores give empty parts that the
        // loop skips; e.g. "MY__NAME_" gives "myName". The first part is only lowercased.
        List<String> parts = split(input, "_");
        StringBuilder builder = new StringBuilder(parts.get(0).toLowerCase());
        String part;
        for (int i = 1; i < parts.size(); i++) {
            part = parts.get(i);
            if (part.length() == 0) {
                continue;
            }
            builder.append(part.substring(0, 1).toUpperCase());
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase());
            }
        }

        return builder.toString();
    }

    /**
     * Joins first to second taking the second word and capitalizing the first letter
     */
    public static String combineCamelCase(String first, String second) {
        // e.g. ("get", "name") gives "getName"; an empty second gives first unchanged, since both
        // substring calls return "" for it.
        return first + substring(second, 0, 1).toUpperCase() + substring(second, 1);
    }

    public static String substring(String source, int start) {
        return substring(source, start, 0);
    }

    /**
     * A negative start counts from the end, and then a positive end is taken as a length from that
     * start; a negative end counts from the end; end 0 or past the end means up to the end; a
     * start past the end gives "". e.g. substring("abcdef", -3, 2) gives "de" and
     * substring("abcdef", 1, -1) gives "bcde".
     */
    public static String substring(String source, int start, int end) {
        if (source == null) {
            return null;
        }

        if (start < 0) {
            start = source.length() + start;
            if (end > 0) {
                end = start + end;
            }
        }
        if (end < 0) {
            end = source.length() + end;
        }

        if (start > source.length()) {
            return "";
        }
        if (end == 0 || end > source.length()) {
            return source.substring(start);
        }
        return source.substring(start, end);
    }

    /**
     * Keeps at most maxLength chars through substring, so a maxLength of 0 keeps the whole string,
     * end 0 meaning up to the end.
     */
    public static String trimTo(String source, int maxLength) {
        return substring(source, 0, maxLength);
    }

    /**
     * The result is at most maxLen chars including the three dots; e.g. ("abcdefgh", 6) gives
     * "abc...".
     */
    public static String trimToWithDots(String source, int maxLen) {
        if (source == null) {
            return null;
        }
        if (source.length() > maxLen) {
            return substring(source, 0, maxLen - 3) + "...";
        }
        return source;
    }

    public static String toLowerCase(String source) {
        if (source == null) {
            return null;
        }
        return source.toLowerCase();
    }

    /**
     * Builds a set of lowercase search tokens: when "_" appears after the first char, each
     * underscore-separated phrase is added whole and also broken further by tokenizeSingle. e.g.
     * "fooBar_v2" gives {"foobar", "foo", "bar", "v2", "v", "2"}.
     */
    public static Set<String> tokenize(String input) {
        Set<String> parts = new HashSet<String>();
        if (input == null) {
            return parts;
        }
        if (input.indexOf("_") > 0) {
            String[] phrases = input.split("_");
            for (String s : phrases) {
                parts.add(s.toLowerCase());
                parts.addAll(tokenizeSingle(s));
            }
        } else {
            parts.addAll(tokenizeSingle(input));
        }

        return parts;
    }

    /**
     * A token ends at a lower-to-upper change, at a letter-digit or digit-letter boundary and at
     * any char that is neither letter nor digit, which is dropped; an uppercase run followed by
     * lowercase stays one token. Digit tokens are also added with leading zeros removed, e.g.
     * "Item007" gives {"item", "007", "7"}.
     */
    private static Set<String> tokenizeSingle(String input) {
        Set<String> parts = new HashSet<String>();
        StringBuilder part = new StringBuilder();

        boolean isUpper = false;
        boolean isLower = false;
        boolean isAlpha = false;
        boolean isDigit = false;
        // Starting as if a separator came before means the first char can never trigger a break.
        boolean isOther = true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            boolean isUpperLast = isUpper;
            boolean isLowerLast = isLower;
            boolean isAlphaLast = isAlpha;
            boolean isDigitLast = isDigit;
            boolean isOtherLast = isOther;

            isUpper = Character.isUpperCase(c);
            isLower = Character.isLowerCase(c);
            isAlpha = isUpper || isLower;
            isDigit = Character.isDigit(c);
            isOther = !isAlpha && !isDigit;

            boolean isBreak = false;
            if (isLowerLast && isUpper) {
                isBreak = true;
            } else if (isAlphaLast && isDigit) {
                isBreak = true;
            } else if (isDigitLast && isAlpha) {
                isBreak = true;
            } else if (isOther && !isOtherLast) {
                // Only the first of several consecutive separators causes a break; the others see
                // isOtherLast set, and the part is empty by then anyway.
                isBreak = true;
            }

            if (isBreak && part.length() > 0) {
                parts.add(part.toString().toLowerCase());
                if (isDigitLast) {
                    parts.add(parseLongOrReturnOriginal(part.toString()));
                }
                part = new StringBuilder();
            }
            if (isOther) {
                continue;
            }
            part.append(c);

        }
        if (part.length() > 0) {
            parts.add(part.toString().toLowerCase());
            // isDigit still describes the last char read, which is the last char of this trailing
            // part.
            if (isDigit) {
                parts.add(parseLongOrReturnOriginal(part.toString()));
            }
        }

        return parts;
    }

    /**
     * Digit runs too long for a long, such as 25 digits, are kept as written.
     */
    private static String parseLongOrReturnOriginal(String in) {
        try {
            return String.valueOf(Long.parseLong(in));
        } catch (NumberFormatException e) {
            return in;
        }
    }

    /**
     * Trims, lowercases and collapses each whitespace run to one space; e.g. "  Hello \t World "
     * gives "hello world".
     */
    public static String normalize(String source) {
        if (source == null) {
            return source;
        }
        source = source.trim();
        source = source.toLowerCase();
        source = source.replaceAll("\\s+", " ");

        return source;
    }

    /**
     * Wraps in double quotes and puts a backslash before each backslash or quote inside; e.g. a"b
     * becomes "a\"b".
     */
    public static String quote(String source) {
        if (source == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder().append('"');
        for (char c : source.toCharArray()) {
            if (c == '\\' || c == '"') {
                builder.append('\\');
            }
            builder.append(c);
        }
        builder.append('"');

        return builder.toString();
    }

    /**
     * Puts escapeChar before every char listed in charsToEscape; the escape char itself is escaped
     * only when listed there, as encodeMap does.
     */
    public static String escape(String source, char escapeChar, String charsToEscape) {
        if (source == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (char c : source.toCharArray()) {
            if (charsToEscape.indexOf(c) > -1) {
                builder.append(escapeChar);
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * When base ends in a quote after trimming, ext goes before that closing quote, so "abc" with
     * quotes plus d gives "abcd" with quotes; a null base returns ext unchanged.
     */
    public static String appendInsideQuotes(String base, String ext) {
        if (base == null) {
            return ext;
        }
        base = base.trim();
        if (base.endsWith("\"")) {
            return base.substring(0, base.length() - 1) + ext + "\"";
        } else {
            return base + ext;
        }
    }

    /**
     * Drops each escape char and keeps the char after it literally, so a doubled escape yields
     * one; a lone escape char at the end is dropped. escapeChar 0 turns unescaping off.
     */
    public static String unescape(String source, char escapeChar) {
        if (source == null) {
            return null;
        }
        if (escapeChar == 0) {
            return source;
        }

        boolean escaped = false;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);

            if (escaped) {
                builder.append(c);
                escaped = false;
            } else if (c == escapeChar) {
                escaped = true;
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    public static String stripChars(String source, String removeChars) {
        if (source == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(source.length());
        stripChars(builder, source, removeChars);
        return builder.toString();
    }

    /**
     * Appends to the given builder every char of source not present in removeChars; a null
     * removeChars removes nothing, because contains answers false for a null source.
     */
    public static void stripChars(StringBuilder result, String source, String removeChars) {
        if (source == null) {
            return;
        }

        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (!contains(removeChars, c)) {
                result.append(c);
            }
        }
    }

    public static String removeInvalidXMLCharacters(String s) {

        StringBuilder out = new StringBuilder();
        int codePoint;
        // Advances by code point, so a surrogate pair is kept or dropped as a whole, and a lone
        // surrogate falls outside every kept range and is dropped.
        for (int i = 0; i < s.length(); i += Character.charCount(codePoint)) {
            codePoint = s.codePointAt(i);
            // Tab, LF, CR and these ranges are the characters XML 1.0 permits.
            if ((codePoint == 0x9) || // == '\t' == 0x9
                (codePoint == 0xA) || // == '\n' == 0xA
                (codePoint == 0xD) || // == '\r' == 0xD
                (codePoint >= 0x20 && codePoint <= 0xD7FF) ||
                    (codePoint >= 0xE000 && codePoint <= 0xFFFD) ||
                    (codePoint >= 0x10000 && codePoint <= 0x10FFFF)) {
                out.append(Character.toChars(codePoint));
            }
        }

        return out.toString();
    }

    /**
     * The target class is def's runtime class, so def must be non-null, and it is a boxed type
     * such as Integer, never a primitive.
     */
    public static <T> T convert(String input, T def) {
        return convert(input, (Class<T>) def.getClass(), def);
    }

    public static <T> T convert(String input, Class<T> inputType) {
        return convert(input, inputType, null);
    }

    /**
     * Null or blank input returns def; when def is null as well, int falls back to 0 and
     * primitives other than int and boolean throw IllegalArgumentException. Otherwise the trimmed
     * input is parsed: ints and longs use parseInt and parseLong, which throw
     * NumberFormatException on bad text, and any other type throws.
     */
    public static <T> T convert(String input, Class<T> type, T def) {
        if (input != null) {
            input = input.trim();
        }

        if (input == null || input.length() == 0) {
            if (def == null && type.isPrimitive()) {
                if (boolean.class.equals(type)) {
                    return null;
                }
                if (int.class.equals(type)) {
                    return (T) Integer.valueOf(0);
                }
                throw new IllegalArgumentException("Unsupport Type: " + type);
            }
            return def;
        }

        T result = null;
        if (Iterable.class.equals(type)) {
            // e.g. " a, ,b " becomes ["a", "b"], since the input is trimmed and blank entries are
            // dropped.
            result = (T) splitStripEmpty(input, ",");
        } else if (List.class.equals(type)) {
            result = (T) splitStripEmpty(input, ",");
        } else if (String.class.equals(type)) {
            result = (T) input;
        } else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            // Any text not starting with t, y or 1 converts to false.
            Boolean isTrue = isTrue(input);
            result = (T) isTrue;
        } else if (Integer.class.equals(type) || int.class.equals(type)) {
            Integer i = Integer.parseInt(input);
            result = (T) i;
        } else if (Long.class.equals(type) || long.class.equals(type)) {
            Long l = Long.parseLong(input);
            result = (T) l;
        } else {
            throw new IllegalArgumentException("Unsupported type \"" + type.getName() + "\"");
        }
        return result;
    }

    /**
     * Looks only at the first char after trimming and lowercasing, so "yes", "True" and "10" are
     * all true.
     */
    public static boolean isTrue(String input) {
        if (input == null) {
            return false;
        }
        input = input.trim().toLowerCase();
        if (input.length() == 0) {
            return false;
        }

        boolean isTrue = input.startsWith("t") || input.startsWith("y") || input.startsWith("1");
        return isTrue;
    }

    /**
     * Mirrors isTrue with f, n and 0; both answer false for null or blank, so text such as "maybe"
     * is neither true nor false.
     */
    public static boolean isFalse(String input) {
        if (input == null) {
            return false;
        }
        input = input.trim().toLowerCase();
        if (input.length() == 0) {
            return false;
        }

        boolean isFalse = input.startsWith("f") || input.startsWith("n") || input.startsWith("0");
        return isFalse;
    }

    public static String toFilename(String input) {
        return toFilePathSafe(input, false);
    }

    public static String toFilePath(String input) {
        return toFilePathSafe(input, true);
    }

    /**
     * Maps each char through toFilenameSafeChar, keeping '/' when allowPath is set, and writes any
     * run of underscores, produced or present, as one "_". e.g. toFilename("my file?.txt") gives
     * "my_file_.txt" and toFilePath("a b/c") gives "a_b/c".
     */
    protected static String toFilePathSafe(String input, boolean allowPath) {
        if (input == null) {
            return null;
        }
        input = input.trim();
        StringBuilder builder = new StringBuilder();
        char last = 0;
        char next;

        for (char c : input.toCharArray()) {
            if (allowPath && (c == '/')) {
                next = c;
            } else {
                next = toFilenameSafeChar(c);
            }
            if (next == '_') {
                if (last != '_') {
                    builder.append(next);
                }
            } else {
                builder.append(next);
            }
            last = next;
        }

        return builder.toString();
    }

    protected static char toFilenameSafeChar(char c) {
        // Only ASCII letters and digits, '.' and '-' pass; every other char, non-ASCII letters
        // included, becomes '_'.
        if (('0' <= c && c <= '9') || (('A' <= c) && (c <= 'Z')) || ('a' <= c && c <= 'z')) {
            return c;
        }
        if (c == '.' || c == '-') {
            return c;
        }
        // else all others, use "_"
        return '_';
    }

    /**
     * toFilenameExtension - for names and path, gets filename along with extension
     */
    public static String[] toFilenameExtension(String input) {
        // Keeps the part after the last "/", or the whole input when there is none, then breaks at
        // the last "."; with no dot the name is in result[0] and the extension is "". e.g.
        // "dir/a.tar.gz" gives ["a.tar", "gz"].
        input = tail(input, "/", -1, true);
        return breakOn(input, ".", -1, true);
    }

    public static String getExtension(String filename) {
        // The text after the last dot of the last path segment, or "" when there is none.
        return toFilenameExtension(filename)[1];
    }

    /**
     * Cuts at the last "." anywhere in the string; e.g. ("a.txt", "md") gives "a.md", an empty
     * newExt leaves "a", and an empty filename gives "".
     */
    public static String replaceExtension(String filename, String newExt) {
        if (isEmpty(filename)) {
            return "";
        }
        String nameWithoutExt = breakOn(filename, ".", -1, true)[0];

        if (isEmpty(newExt)) {
            return nameWithoutExt;
        }
        return nameWithoutExt + "." + newExt;
    }

    /**
     * A name ending in a dash and one to three digits; the name group is greedy, so "a-b-7" splits
     * into "a-b" and "7".
     */
    private final static Pattern NAME_NUMBER_PATTERN = Pattern.compile("^(.+)-([0-9]{1,3})$");

    public static String incrementFilename(String input) {
        try {
            // breakAt yields nulls when there is no dot, and a "/" after the last dot means that
            // dot belongs to a directory; either way the whole input is the name and there is no
            // extension.
            String[] filenameAndExt = breakAt(input, ".", -1);
            if (filenameAndExt[1] == null || filenameAndExt[1].contains("/")) {
                filenameAndExt[0] = input;
                filenameAndExt[1] = null;
            }

            Matcher matcher = NAME_NUMBER_PATTERN.matcher(filenameAndExt[0]);
            StringBuilder builder = new StringBuilder();

            // A trailing -N is bumped and otherwise -2 is appended; e.g. "report.pdf" gives
            // "report-2.pdf", "report-2.pdf" gives "report-3.pdf" and "dir.v1/file" gives
            // "dir.v1/file-2".
            if (matcher.find()) {
                String filename = matcher.group(1);
                int number = Integer.parseInt(matcher.group(2)) + 1;
                builder.append(filename)
                        .append("-")
                        .append(number);
            } else {
                builder.append(filenameAndExt[0])
                        .append("-")
                        .append(2);
            }
            if (filenameAndExt[1] != null) {
                builder.append(".").append(filenameAndExt[1]);
            }
            return builder.toString();
        } catch (NumberFormatException nfe) {
            throw new IllegalStateException(String.format("Error incrementing filename from input: %s", input), nfe);
        }
    }

    public static boolean contains(String source, String test) {
        if (source == null || test == null) {
            return false;
        }
        return source.contains(test);
    }

    /**
     * Linear scan comparing each char with the unboxed test; a null source or null test gives
     * false.
     */
    public static boolean contains(String source, Character test) {
        if (source == null || test == null) {
            return false;
        }
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == test) {
                return true;
            }
        }
        return false;
    }

    // object methods
    public static Date toDate(String format, String input) {
        // A new SimpleDateFormat is built per call, with its default lenient parsing; parse reads
        // from the start of input and may leave trailing text unread. A ParseException yields
        // null.
        if (input == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        try {
            return formatter.parse(input);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Text must be digits with an optional sign and no surrounding spaces; anything else,
     * including null, blank or out-of-range text, gives null.
     */
    public static Integer toInteger(String str) {
        if (StringUtil.isEmptyTrim(str)) {
            return null;
        } else {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    /**
     * Same rules, returning def instead of null.
     */
    public static int toInteger(String str, int def) {
        if (StringUtil.isEmptyTrim(str)) {
            return def;
        } else {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException ex) {
                return def;
            }
        }

    }

    public static int compare(String left, String right) {
        // A null left always gives -1.
        if (left == null) {
            return -1;
        }
        return left.compareTo(right);
    }

    /**
     * Null gives ""; arrays are converted by Iterables.toObjectArray and rendered with
     * Arrays.toString instead of their identity text.
     */
    public static String toString(Object obj) {
        if (obj == null) {
            return "";
        }
        if (obj.getClass().isArray()) {
            return Arrays.toString(Iterables.toObjectArray(obj));
        }
        return obj.toString();
    }

    public static String toStringOrNull(Object obj) {
        if (obj == null) {
            return null;
        }
        return obj.toString();
    }

    public static String toStringAndType(Object obj) {
        if (obj == null) {
            return "NULL";
        }
        // e.g. the string x gives "x" in quotes followed by <String>.
        return toStringDebug(obj) + "<" + obj.getClass().getSimpleName() + ">";
    }

    public static String toStringDebug(Object obj) {
        // The Call always answers null, so objects of no recognised type fall through to their own
        // toString.
        return toStringDebug(obj, new Call<Object, String>() {
            @Override
            public String call(Object input) throws Exception {
                return null;
            }
        });
    }

    /**
     * Each Class goes through toString(Object) and so Class.toString, giving text such as "class
     * java.lang.String" or "int", joined with ", ".
     */
    public static String toStringParameters(Class... paramTypes) {
        Object[] paramTypeNames = new Object[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            paramTypeNames[i] = StringUtil.toString(paramTypes[i]);
        }
        String paramStr = join(", ", paramTypeNames);
        return paramStr;
    }

    /**
     * Picks a rendering by type, in order: quoted text for CharSequence, <Class.name(params)> for
     * constructors and methods, <SimpleName> for classes, class name and message for throwables, a
     * formatted timestamp for dates, then arrays, iterables and maps rendered recursively with
     * commas and no spaces. Anything else is offered to converter first, and a non-null answer
     * wins.
     */
    public static String toStringDebug(Object obj, Call<Object, String> converter) {
        if (obj == null) {
            return "NULL";
        }
        if (obj instanceof CharSequence) {
            return String.format("\"%s\"", obj);
        }
        if (obj instanceof Constructor) {
            Constructor constructor = (Constructor) obj;
            return String.format("<%s.%s(%s)>", constructor.getDeclaringClass().getSimpleName(), constructor.getName(), toStringParameters(constructor.getParameterTypes()));
        }
        if (obj instanceof Method) {
            Method method = (Method) obj;
            return String.format("<%s.%s(%s)>", method.getDeclaringClass().getSimpleName(), method.getName(), toStringParameters(method.getParameterTypes()));
        }
        if (obj instanceof Class) {
            return "<" + ((Class) obj).getSimpleName() + ">";
        }
        if (obj instanceof Throwable) {
            String message = ((Throwable) obj).getMessage();
            return obj.getClass().getSimpleName() + (message == null ? "" : ": " + message);
        }

        if (obj instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            return format.format(obj);
        }

        // Arrays are tested before Iterables.isIterable, so they always take this branch.
        if (obj.getClass().isArray()) {
            boolean first = true;
            StringBuilder builder = new StringBuilder("[");
            for (Object item : Iterables.toObjectArray(obj)) {
                if (first) {
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(StringUtil.toStringDebug(item, converter));
            }
            builder.append("]");
            return builder.toString();
        } else

        if (Iterables.isIterable(obj)) {
            boolean first = true;
            StringBuilder builder = new StringBuilder("[");
            for (Object item : Iterables.iterate(obj)) {
                if (first) {
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(StringUtil.toStringDebug(item, converter));
            }
            builder.append("]");
            return builder.toString();
        } else

        if (obj instanceof Map) {
            boolean first = true;
            StringBuilder builder = new StringBuilder("{");
            // Keys and values are rendered recursively with the same converter; e.g. a map from
            // "a" to 1 renders as {"a":1} with the key quoted.
            for (Object entry : ((Map) obj).entrySet()) {
                Object key = ((Map.Entry) entry).getKey();
                Object value = ((Map.Entry) entry).getValue();
                if (first) {
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(StringUtil.toStringDebug(key, converter));
                builder.append(":");
                builder.append(StringUtil.toStringDebug(value, converter));
            }
            builder.append("}");
            return builder.toString();
        }

        // A converter that throws is treated as having no answer, and obj.toString() is used
        // instead.
        try {
            String result = converter.call(obj);
            if (result != null) {
                return result;
            }
        } catch (Exception ex) {
            System.out.println("error!");
        }
        return obj.toString();
    }

    public static String toStringVerbose(Object obj) {
        StringBuilder builder = new StringBuilder();
        toStringVerbose(builder, obj, 1);
        return builder.toString();
    }

    /**
     * Writes one line per leaf value and nests maps and collections with two spaces per depth
     * level: entries are indented by depth and the closing bracket by depth-1, each labelled with
     * its runtime simple class name. e.g. a list holding "x" at depth 1 gives "[", then "  "x"
     * (String)", then "] (ArrayList)". Arrays print on one line and VerboseToString items render
     * themselves.
     */
    public static void toStringVerbose(StringBuilder builder, Object item, int depth) {
        if (item == null) {
            builder.append("NULL\n");
        } else if (item instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) item;
            if (map.isEmpty()) {
                builder.append("{} (").append(map.getClass().getSimpleName()).append(") \n");
            } else {
                builder.append("{\n");
                for (Map.Entry entry : map.entrySet()) {
                    builder.append(StringUtil.repeat("  ", depth))
                            .append(StringUtil.toStringDebug(entry.getKey()))
                            .append(":");
                    toStringVerbose(builder, entry.getValue(), depth + 1);
                }
                builder.append(StringUtil.repeat("  ", depth - 1))
                        .append("}").append(" (").append(item.getClass().getSimpleName()).append(")\n");
            }
        } else if (item instanceof Collection) {
            Collection coll = (Collection) item;
            if (coll.isEmpty()) {
                builder.append("[] (").append(item.getClass().getSimpleName()).append(")\n");
            } else {
                builder.append("[\n");
                for (Object elem : coll) {
                    builder.append(StringUtil.repeat("  ", depth));
                    toStringVerbose(builder, elem, depth + 1);
                }
                builder.append(StringUtil.repeat("  ", depth - 1))
                        .append("]").append(" (").append(item.getClass().getSimpleName()).append(")\n");
            }
        } else if (item.getClass().isArray()) {
            builder.append(Arrays.toString(Iterables.toObjectArray(item))).append("\n");
        } else if (item instanceof VerboseToString) {
            ((VerboseToString) item).toStringVerbose(builder, depth);
        } else {
            builder.append(StringUtil.toStringDebug(item)).append(" (").append(item.getClass().getSimpleName()).append(")\n");
        }
    }

    public static String toStringMethodAndArgs(String... parts) {
        if (parts == null || parts.length == 0) {
            return "";
        }
        // The first part is the name and the rest are comma-joined in parentheses; e.g. ("f", "a",
        // "b") gives "f(a,b)".
        StringBuilder builder = new StringBuilder(parts[0]);
        builder.append("(");
        for (int i = 1; i < parts.length; i++) {
            builder.append(parts[i]);
            if (i + 1 < parts.length) {
                builder.append(",");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Re-indents bracketed text: each opening bracket, comma or semicolon ends its line, each
     * closing bracket sits on its own line one level shallower, and whitespace at the start of a
     * line is dropped. depth counts open brackets at two spaces per level. e.g. "f(a,b)" gives
     * "f(" then "  a," then "  b" then ")", each on its own line.
     */
    public static String prettyPrint(String input) {
        StringBuilder builder = new StringBuilder((int) (input.length() * 1.1));

        char c;
        int depth = 0;
        boolean isFirstChar = true;
        int pos = 0;
        while (pos < input.length()) {
            c = input.charAt(pos);
            switch (c) {
                case '\n':
                    builder.append(c);
                    builder.append(repeat("  ", depth));
                    isFirstChar = true;
                    break;

                case '[':
                case '{':
                case '(':
                    // isFirstChar means nothing has been written on the current line yet, so the
                    // indentation is still owed.
                    if (isFirstChar) {
                        builder.append(repeat("  ", depth));
                    }
                    builder.append(c).append("\n");
                    depth++;
                    isFirstChar = true;
                    break;

                case ']':
                case '}':
                case ')':
                    depth--;
                    if (!isFirstChar) {
                        builder.append("\n");
                    }
                    builder.append(repeat("  ", depth));
                    builder.append(c).append("\n");
                    isFirstChar = true;
                    break;

                case ',':
                case ';':
                    if (isFirstChar) {
                        builder.append(repeat("  ", depth));
                    }
                    builder.append(c).append("\n");
                    isFirstChar = true;
                    break;
                default:
                    if (!isFirstChar) {
                        builder.append(c);
                    } else if (!Character.isWhitespace(c)) {
                        builder.append(repeat("  ", depth));
                        builder.append(c);
                        isFirstChar = false;
                    }
                    break;
            }

            pos++;
        }

        return builder.toString();
    }

    public static String group(Matcher matcher, Enum e) {
        // Maps an enum constant to a capture group by ordinal, so the first constant reads group
        // 1; the enum's constant order must follow the pattern's group order.
        return matcher.group(e.ordinal() + 1);
    }

    /**
     * Lowercase hex only, in the 8-4-4-4-12 layout that UUID.toString produces; uppercase UUID
     * text does not match.
     */
    public static final Pattern UUID_PATTERN =
            Pattern.compile("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$");

    public static boolean isUuid(String str) {
        return UUID_PATTERN.matcher(str).matches();
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static String uuidCompact() {
        String uuid = uuid();
        // The 32 hex digits of a random UUID without dashes.
        return StringUtil.replaceSimple(uuid, "-", "");
    }

    public static String random(int size) {
        return random(36, size);
    }

    public static String random(int base, int size) {
        return RandomUtil.randomString(base, size);
    }

    public static String translate(String source, String originSet, String destSet) {
        String defValue = null;
        // A single-char destSet also stands in for every origin char past its position, so
        // translate("abc", "abc", "x") gives "xxx"; with a longer destSet, origin chars past its
        // end are removed.
        if (destSet.length() == 1) {
            defValue = destSet;
        }
        return translate(source, originSet, destSet, defValue);
    }

    /**
     * Maps chars by their position in originSet; chars not in originSet pass through. e.g.
     * translate("a+b/c", "=+/", "._-") gives "a_b-c". Origin chars with no partner in destSet get
     * outsideDefault, or are dropped when it is null.
     */
    public static String translate(String source, String originSet, String destSet, String outsideDefault) {
        if (source == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        char c;
        int point;
        for (int i = 0; i < source.length(); i++) {
            c = source.charAt(i);
            point = originSet.indexOf(c);
            if (point > -1) {
                if (destSet != null && point < destSet.length()) {
                    builder.append(destSet.charAt(point));
                } else if (outsideDefault != null) {
                    builder.append(outsideDefault);
                }
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * Keys are the lowercased strings and values the originals; when two inputs share a lowercase
     * form the later value wins while the key keeps its first insertion position. Null inputs are
     * skipped.
     */
    public static Map<String, String> toLowerCaseMap(Iterable<String> inputSet) {
        Map<String, String> data = new LinkedHashMap<>();
        for (String input : inputSet) {
            if (input == null) {
                continue;
            }
            data.put(input.toLowerCase(), input);
        }
        return data;
    }

    /**
     * Null input passes through as null.
     */
    public static String htmlEncode(String input) {
        // & must be replaced first. Doing it later would turn the & of "&lt;" into "&amp;lt;".
        input = replaceSimple(input, "&", "&amp;");
        input = replaceSimple(input, "<", "&lt;");
        input = replaceSimple(input, ">", "&gt;");
        return input;
    }

    public static String encodeMap(Map<?, ?> map) {
        return encodeMap('\\', '=', ';', map);
    }

    /**
     * Writes key, nameArgSeparator, value for each entry, with pairSeparator between entries; the
     * escape char and both separators are escaped inside keys and values so decodeMap can split
     * them back. Null keys or values are written as "". e.g. with the defaults, key a=b and value
     * c;d give a\=b=c\;d.
     */
    public static String encodeMap(char escapeChar, char nameArgSeparator, char pairSeparator, Map<?, ?> map) {
        String escapeChars = String.valueOf(new char[]{escapeChar, nameArgSeparator, pairSeparator});
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry entry : map.entrySet()) {
            if (!isFirst) {
                builder.append(pairSeparator);
            }
            String key = entry.getKey() == null ? "" : entry.getKey().toString();
            String value = entry.getValue() == null ? "" : entry.getValue().toString();
            builder.append(escape(key, escapeChar, escapeChars));
            builder.append(nameArgSeparator);
            builder.append(escape(value, escapeChar, escapeChars));
            isFirst = false;
        }
        return builder.toString();
    }

    public static Map<String, String> decodeMap(String input) {
        return decodeMap('\\', '=', ';', input);
    }

    public static Map<String, String> decodeMap(char escapeChar, char nameArgSeparator, char pairSeparator, String input) {
        // A TreeMap, so the entries come back sorted by key.
        Map<String, String> map = new TreeMap<String, String>();
        decodeMap(escapeChar, nameArgSeparator, pairSeparator, input, map);
        return map;
    }

    /**
     * Reads a key up to an unescaped nameArgSeparator, then a value up to an unescaped
     * pairSeparator; an escape char passes the next char through literally, and a lone escape char
     * at the end is kept. The last pair needs no trailing separator, and a repeated key keeps its
     * last value.
     */
    public static void decodeMap(char escapeChar, char nameArgSeparator, char pairSeparator,
                                 String input, Map<String, String> map) {
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        boolean inKey = true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (inKey) {
                if (c == escapeChar) {
                    if (i < input.length() - 1) {
                        i++;
                        key.append(input.charAt(i));
                    } else {
                        key.append(c);
                    }
                } else if (c == nameArgSeparator) {
                    // Once in the value, further nameArgSeparator chars are ordinary text, so
                    // "a=b=c" gives key a with value b=c.
                    inKey = false;
                } else {
                    key.append(c);
                }
            } else {
                // in value
                if (c == escapeChar) {
                    if (i < input.length() - 1) {
                        i++;
                        value.append(input.charAt(i));
                    } else {
                        value.append(c);
                    }
                } else if (c == pairSeparator) {
                    map.put(key.toString(), value.toString());
                    key = new StringBuilder();
                    value = new StringBuilder();
                    inKey = true;
                } else {
                    value.append(c);
                }
            }
        }

        // An empty final segment, as after a trailing ";", adds nothing, but "a=" still stores key
        // a with value "", and "abc" stores key abc with value "".
        if (key.length() > 0 || value.length() > 0) {
            map.put(key.toString(), value.toString());
        }
    }

    public static String hashMd5(String source) {
        return hash(source, "MD5");
    }

    /**
     * Digests the string's bytes in the platform default charset and writes each byte as two
     * lowercase hex digits, so MD5 gives 32 chars; an unknown algorithm name is rethrown as
     * FatalException.
     */
    public static String hash(String source, String algorithm) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new FatalException("Algorithm not found, " + algorithm, e);
        }

        byte[] bytes = source.getBytes();
        digest.update(bytes, 0, bytes.length);
        bytes = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hexString.append(String.format("%02x", 0xFF & bytes[i]));
        }
        return hexString.toString();
    }

    public static String hashShaB64(String input) {
        if (input == null) {
            return null;
        }
        // SHA-1 digest from commons-codec, Base64-encoded: 20 bytes give 28 chars ending in one
        // "=".
        return new String(Base64.encodeBase64(DigestUtils.sha(input)));
    }

    public static String hashShaW64(String input) {
        if (input == null) {
            return null;
        }
        // Same hash with "=", "+" and "/" mapped to ".", "_" and "-", leaving only letters, digits
        // and those three chars.
        return translate(hashShaB64(input), "=+/", "._-");
    }

    public static String encodeW64(String input) {
        // Same mapping over standard Base64 of the input's default-charset bytes; decodeW64
        // reverses the mapping before decoding.
        return translate(new String(Base64.encodeBase64(input.getBytes())), "=+/", "._-");
    }

    public static String decodeW64(String input) {
        input = translate(input, "._-", "=+/");
        return new String(Base64.decodeBase64(input.getBytes()));
    }

    public static String encrypt(String input, String password) {
        // A new JCEPasswordEncyptor is built from the password on every call; decrypt does the
        // same.
        BidirectionalEncryptor encryptor = new JCEPasswordEncyptor(password);
        return encryptor.encrypt(input);
    }

    public static String decrypt(String encryptedString, String password) {
        BidirectionalEncryptor encryptor = new JCEPasswordEncyptor(password);
        return encryptor.decrypt(encryptedString);
    }

    // url
    public static String ensureUrlEndsWith(String inputUrl, String endsWith) {

        // A trailing "/" is removed from the URL and a leading "/" from endsWith before both are
        // split into path parts.
        List<String> inputParts = split(chop(inputUrl, "/"), "/");
        List<String> endParts = split(chopFront(endsWith, "/"), "/");

        // find the largest point on which endsWith matches
        // e is the length of the longest run of trailing input parts equal to the leading endParts.
        int e = Math.min(inputParts.size(), endParts.size());
        while (e > 0 && !inputParts.subList(inputParts.size() - e, inputParts.size()).equals(endParts.subList(0, e))) {
            e--;
        }

        // append missing tail
        String tail = join(endParts.subList(e, endParts.size()), "/");

        // When endsWith is already fully present the tail is empty, and combine then returns the
        // trimmed URL without a trailing "/"; e.g. parts ending [..., "a", "b"] with endParts
        // ["b", "c"] give e = 1, so only "c" is appended.
        return StringUtil.combine(inputUrl, "/", tail);
    }

    public static String toASCII(String input) {
        return toASCII(input, null);
    }

    /**
     * Keeps printable ASCII, 0x20 to 0x7E; other chars become replacement when it is given or are
     * dropped, with offset counting the drops so later bytes shift left. e.g. "a\tb" gives "ab",
     * or "a?b" with '?' as replacement.
     */
    public static String toASCII(String input, Character replacement) {
        byte[] bytes = new byte[input.length()];
        int offset = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (0x1f < c && c < 0x7f) {
                bytes[i - offset] = (byte) c;
            } else if (replacement != null) {
                bytes[i - offset] = (byte) (char) replacement;
            } else {
                offset++;
            }
        }

        return new String(bytes, 0, bytes.length - offset, StandardCharsets.US_ASCII);
    }

    public static String urlEncode(String input) {
        if (input == null) {
            return null;
        }
        // URLEncoder uses form encoding: a space becomes "+" and non-ASCII chars become percent
        // escapes of their UTF-8 bytes.
        return URLEncoder.encode(input, StandardCharsets.UTF_8);
    }

    public static String urlDecode(String input) {
        if (input == null) {
            return null;
        }
        return URLDecoder.decode(input, StandardCharsets.UTF_8);
    }

    public static boolean startsWithLetter(String input) {
        if (input == null || input.length() == 0) {
            return false;
        }

        return Character.isLetter(input.charAt(0));
    }

    public static boolean startsWithIgnoreCase(String source, String head) {
        if (source == null) {
            return false;
        }
        // A source shorter than head is false; otherwise the first head.length() chars are
        // compared ignoring case.
        if (source.length() < head.length()) {
            return false;
        }

        // do eq ignore case
        String testRegion = source.substring(0, head.length());
        return testRegion.equalsIgnoreCase(head);
    }

    public static byte[] toBytes(String input) {
        if (input == null) {
            // Null gives an empty array rather than null.
            return new byte[0];
        }
        return input.getBytes(StandardCharsets.UTF_8);
    }

    public static String padZeros(int input, int size) {
        // Size 0 skips the format and returns the plain digits.
        if (size == 0) {
            return Integer.toString(input);
        }

        // Pads with leading zeros to at least size chars without cutting longer numbers: (7, 3)
        // gives "007", (1234, 2) gives "1234" and (-7, 3) gives "-07".
        return String.format("%0" + size + "d", input);
    }

    /**
     * An optional minus and digits only, with no plus sign and no length limit, so a match may
     * still be too large for an int.
     */
    private final static Pattern INTEGER_PATTERN = Pattern.compile("^-?[0-9]+$");

    public static boolean isInteger(String input) {
        if (input == null) {
            return false;
        }
        // Trims before matching, so " -12 " counts as an integer.
        input = input.trim();
        if (input.length() == 0) {
            return false;
        }
        return INTEGER_PATTERN.matcher(input).matches();
    }

    public static int countString(String input, String part) {
        int last = 0;
        int pos = 0;
        int count = 0;

        // Counts non-overlapping occurrences, resuming after each match; e.g. "aaaa" holds "aa"
        // twice.
        while ((pos = input.indexOf(part, last)) > -1) {
            last = pos + part.length();
            count++;
        }
        return count;
    }

    /**
     * Converts a string to a matching enum. Case insensitive.
     *
     */
    public static <T> T toEnum(String input, Class<T> type) {
        if (!type.isEnum()) {
            throw new IllegalArgumentException("Not an Enum: " + type.getName());
        }

        if (input == null) {
            return null;
        }
        input = input.trim();
        if (input.length() == 0) {
            return null;
        }

        // scan all for a match
        for (T e : type.getEnumConstants()) {
            // Matching uses each constant's toString rather than name(); null or blank input gives
            // null, and unknown text throws with the constants listed.
            if (e.toString().equalsIgnoreCase(input)) {
                return e;
            }
        }
        throw new IllegalArgumentException(
                String.format("Expected %s got \"%s\"",
                        toStringDebug(type.getEnumConstants()),
                        input));
    }

    public static <T extends Enum> T toEnum(String input, T defValue) {
        // The enum class comes from defValue; defValue replaces only a null result, meaning null
        // or blank input, while unknown text still throws.
        T value = toEnum(input, (Class<T>) defValue.getClass());
        if (value == null) {
            value = defValue;
        }
        return value;
    }

    public static Iterable<Character> iterate(final String input) {
        return new Iterable<Character>() {
            @Override
            public Iterator<Character> iterator() {
                // Each call to iterator() makes a fresh CharacterIterator, so the Iterable can be
                // walked more than once.
                return new CharacterIterator(input);
            }
        };
    }

    public static class CharacterIterator implements Iterator<Character> {
        private final String str;
        /**
         * Index of the char returned last, starting at -1 so the first next() reads index 0;
         * hasNext looks one char ahead.
         */
        int pos;

        public CharacterIterator(String str) {
            this.str = str;
            this.pos = -1;
        }

        @Override
        public boolean hasNext() {
            return pos + 1 < str.length();
        }

        @Override
        public Character next() {
            pos++;
            return str.charAt(pos);
        }

        @Override
        public void remove() {

        }

        @Override
        public String toString() {
            return str;
        }
    }

    /**
     * Null safe, case insensitive
     */
    public static final Comparator<String> NULL_SAFE_CASE_INSENSITIVE_ORDER
            = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            // Nulls sort before every string and equal each other; non-null strings compare
            // ignoring case.
            if (s1 == null && s2 == null) {
                return 0;
            }
            if (s1 == null || s2 == null) {
                return s1 == null ? -1 : 1;
            }
            return s1.compareToIgnoreCase(s2);
        }
    };

    // string fib
    public static String[] stringFib(String separator, Object... args) {
        // Builds cumulative prefixes: result[i] is args[0] through args[i] joined by separator;
        // e.g. ("/", "a", "b", "c") gives ["a", "a/b", "a/b/c"].
        String[] result = new String[args.length];

        StringBuilder current = null;
        int index = 0;
        for (Object arg : args) {
            if (current == null) {
                current = new StringBuilder(arg.toString());
            } else {
                current.append(separator).append(arg);
            }
            result[index++] = current.toString();
        }

        return result;
    }

    /**
     * Reference instant from which base62Version counts seconds.
     */
    static Date rushEpoch = new Date(1419794245000l);

    public static String base62Version() {
        // The seconds elapsed since rushEpoch, as computed by TimeDelta, are encoded in base 62 by
        // Base62.fromBase10.
        int seconds = TimeDelta.toNow(rushEpoch).getSecondsInt();
        return Base62.fromBase10(seconds);
    }

    /**
     * Case-sensitive counterpart of isOneOf; a null source is false.
     */
    public static boolean in(String source, String... list) {
        if (source == null) {
            return false;
        }
        for (String s : list) {
            if (source.equals(s)) {
                return true;
            }
        }
        return false;
    }

    public static String stripHtml(String htmlString) {
        if (htmlString == null) {
            return "";
        }
        // HtmlToText extracts the text; an IOException during parsing is logged at warn level and
        // "" is returned, as for null input.
        try {
            HtmlToText htmlStripper = new HtmlToText();
            htmlStripper.parse(new StringReader(htmlString));
            return htmlStripper.getText();

        } catch (IOException e) {
            log.warn("Error stripping HTML from: " + htmlString, e);
            return "";
        }
    }

    public static String stripBOM(String in) {
        if (in == null) {
            return null;
        }

        // When the string starts with U+FEFF, every U+FEFF in it is removed, not only the leading
        // one.
        if (in.startsWith("\uFEFF")) {
            return in.replace("\uFEFF", "");
        } else {
            return in;
        }
    }
}
