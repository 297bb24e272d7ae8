/*
 * Builds and reads an immutable path of type/id string pairs, held as two parallel arrays where
 * index i is one pair. Each change returns a new ContextPath, so a shared instance such as NULL is
 * never altered. Paths come from slash-separated text through fromString, from mixed arguments
 * through the varargs constructor, or from ContextPathElement objects, which extend a path through
 * addContext. toString writes the text form that fromString reads back, and expandRanges turns ids
 * holding numeric "[n-m]" ranges into one path per combination.
 */
package welmevia.shared.util;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.collection.Pair;
import welmevia.shared.collection.Ranges;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Value;
import welmevia.shared.transform.ValueNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the path of data to a particular context.
 *
 * The context path is an immutable path that you add elements on to.  Each element is added using
 * a key/value pair.
 *
 * The console output is thus:
 *
 * ( key / value ) / ( key / value ) ...
 *
 * And it can easily be parsed back into it's elements using the method {@link #fromString(String)}.
 *
 *
 */

@Value
public class ContextPath implements ContextPathElement, Iterable<Pair<String, String>> {

    /**
     * Null or blank input gives NULL. Otherwise one leading and one trailing slash are dropped,
     * and the rest is split on "/" and read as alternating type and id. "/user/5/page/2/" becomes
     * "user/5/page/2", giving types [user, page] and ids [5, 2]. "user/5/page" has three parts and
     * throws TransformException.
     */
    public static @Value @NotNull ContextPath fromString(final String path) throws TransformException {
        if (path == null || path.trim().length() == 0) {
            return NULL;
        }
        String temp = path.trim();
        if (temp.startsWith("/")){
            temp = temp.substring(1);
        }
        if (temp.endsWith("/")){
            temp = temp.substring(0, temp.length()-1);
        }
        final List<String> parts = StringUtil.split(temp.trim(), "/");
        if (parts.size() % 2 > 0) {
            throw new TransformException("Path is malformed, must have even number of elements, \"" + temp + '"');
        }

        final Iterator<String> partsIt = parts.iterator();
        final int max = parts.size() / 2;
        final String[] types = new String[max];
        final String[] ids = new String[max];
        // Each step takes two parts, so the even-count check above guarantees next() never runs
        // out.
        for (int i = 0; i < max; i++) {
            types[i] = partsIt.next();
            ids[i] = partsIt.next();
        }
        return new ContextPath(types, ids);
    }

    public static ContextPath fromAny(final Object... values) {
        return fromAny(Arrays.asList(values));
    }

    /**
     * Only values implementing ContextPathElement are kept, in order; any other value, null
     * included, is skipped without error.
     */
    public static ContextPath fromAny(final List<Object> values) {
        ContextPath path = new ContextPath();
        for (final Object value : values) {
            if (value instanceof ContextPathElement) {
                path = path.add((ContextPathElement) value);
            }
        }
        return path;
    }

    public static ContextPath from(final ContextPathElement element) {
        return new ContextPath().add(element);
    }

    public static ContextPath fromPairs(final Object... pairs) {
        return new ContextPath(pairs);
    }

    /**
     * Shared empty path, returned by fromString for blank input.
     */
    @ValueNull
    public static final ContextPath NULL = new ContextPath();

    /**
     * Both arrays must keep the same length, since toData and toString index ids by the length of
     * types.
     */
    private final String[] types;
    private final String[] ids;

    ///empty path
    public ContextPath() {
        this.types = new String[0];
        this.ids = new String[0];
    }

    /**
     * A ContextPathElement is added at once. Any other value is held as a type until the next
     * non-element value arrives as its id, so ("user", 5, "page", 2) gives user/5 then page/2, and
     * an element placed between a type and its id is added before that pair. An unpaired last
     * value throws IllegalArgumentException, and a null array gives an empty path.
     */
    public ContextPath(final Object... args) {
        ContextPath temp = new ContextPath();
        Object lastArg = null;
        boolean continued = false;
        for (final Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof ContextPathElement) {
                temp = temp.add((ContextPathElement) arg);
            } else if (continued) {
                temp = temp.add(lastArg.toString(), arg);
                continued = false;
            } else {
                lastArg = arg;
                continued = true;
            }
        }
        if (continued) {
            throw new IllegalArgumentException("Left over argument [" + Arrays.toString(args) + "]");
        }
        this.types = temp.types;
        this.ids = temp.ids;
    }

    /**
     * Keeps the given arrays as they are, so callers must pass arrays of equal length and leave
     * them unchanged.
     */
    public ContextPath(String[] types, String[] ids) {
        this.types = types;
        this.ids = ids;
    }

    /**
     * Puts the given path's arrays ahead of this one's, so these pairs follow the path being
     * extended. Because add(element) calls element.addContext(this), a.add(b) for two paths yields
     * a's pairs followed by b's.
     */
    @Override
    public @NotNull ContextPath addContext(ContextPath path) {
        final String[] newTypes = ArrayUtil.concat(path.types, types);
        final String[] newIds = ArrayUtil.concat(path.ids, ids);
        return new ContextPath(newTypes, newIds);
    }

    /**
     * The id is stored as its toString() text, so add("page", 2) records "2".
     */
    public @NotNull ContextPath add(final String type, final Object id) {
        AssertUtil.assertNotNull(type, "Type must not be null");
        AssertUtil.assertNotNull(id, "Id must not be null");
        final String[] newTypes = ArrayUtil.append(types, type);
        final String[] newIds = ArrayUtil.append(ids, id.toString());
        return new ContextPath(newTypes, newIds);
    }

    /**
     * The element decides how it extends this path; when NullUtil.isNull reports it as null, this
     * same instance is returned.
     */
    public @NotNull ContextPath add(final ContextPathElement element) {
        if (NullUtil.isNull(element)) {
            return this;
        }
        return element.addContext(this);
    }

    public boolean isEmpty() {
        return types.length == 0;
    }

    public @NotNull Iterator<Pair<String, String>> iterator() {
        return toData().iterator();
    }

    /**
     * Builds a new list on each call, so changing the list or its iterator leaves the path
     * untouched.
     */
    public @NotNull List<Pair<String, String>> toData() {
        List<Pair<String, String>> data = new ArrayList<>(types.length);
        for (int i = 0; i < types.length; i++) {
            final Pair<String, String> keyValue = Pair.newInstance(types[i], ids[i]);
            data.add(keyValue);
        }
        return data;
    }

    /**
     * The first matching pair wins when a type repeats; null when none matches.
     */
    public String getIdString(final String type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                return ids[i];
            }
        }
        return null;
    }

    public Integer getIdInteger(final String type) {
        final String str = getIdString(type);
        if (str == null) {
            return null;
        }
        // Throws NumberFormatException for a non-integer id such as "[1-3]".
        return Integer.parseInt(str);
    }

    /**
     * Pairs are joined by "/" with no outer slashes, e.g. "user/5/page/2"; an empty path gives "".
     */
    public @Value String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                builder.append("/");
            }
            builder.append(types[i]).append("/").append(ids[i]);
        }
        return  builder.toString();
    }

    ////Ranges

    public boolean containsRange() {
        for (final String id : ids) {
            if (id.contains("[")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A TransformException from reparsing an expanded string is rethrown as RuntimeException.
     */
    public ContextPath[] expandRanges() {
        final List<String> strList = expendRange(toString());
        final ContextPath[] paths = new ContextPath[strList.size()];
        int i = 0;
        try {
            for (final String str : strList) {
                paths[i] = ContextPath.fromString(str);
                i++;
            }
            return paths;
        } catch (TransformException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Pattern RANGE_PATTERN = Pattern.compile("\\[([0-9]+)\\-([0-9]+)\\]");

    /**
     * Builds the cross product of all ranges in input order, starting from one empty prefix. Each
     * match extends every partial result with the literal text since the previous match plus each
     * value from Ranges.series. "page/[1-2]/item/[3-4]", with series 1,2 and 3,4, gives
     * page/1/item/3, page/1/item/4, page/2/item/3, page/2/item/4. Input without a match comes back
     * as a one-element list holding it unchanged.
     */
    static public List<String> expendRange(final String input) {
        final Matcher matcher = RANGE_PATTERN.matcher(input);
        List<String> results = new LinkedList<>();
        results.add("");
        int lastEnd = 0;
        while (matcher.find()) {
            final int startV = Integer.parseInt(matcher.group(1));
            final int endV = Integer.parseInt(matcher.group(2));
            final List<String> values =
                new ArrayList<>((Math.abs(endV - startV) + 1) * results.size());
            for (String result : results) {
                for (Integer v : Ranges.series(startV, endV)) {
                    values.add(result + input.substring(lastEnd, matcher.start()) + v);
                }
            }
            results = values;
            lastEnd = matcher.end();
        }
        // Adds the text after the last match to every result; skipped when the input ends with a
        // range.
        if (lastEnd < input.length()) {
            final List<String> temp = new ArrayList<>(results.size());
            for (String result : results) {
                temp.add(result + input.substring(lastEnd));
            }
            results = temp;
        }
        return results;
    }

    /**
     * For " a / 1 / " the replace gives " a/1/", the trailing slash is dropped, and trim leaves
     * "a/1".
     */
    public static String cleanInput(String contextPathString) {
        contextPathString = contextPathString.replaceAll("\\s*/\\s*", "/");
        if (contextPathString.startsWith("/")) {
            contextPathString = contextPathString.substring(1);
        }
        if (contextPathString.endsWith("/")) {
            contextPathString = contextPathString.substring(0, contextPathString.length() - 1);
        }
        contextPathString = contextPathString.trim();
        return contextPathString;
    }
}
