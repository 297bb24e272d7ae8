/*
 * STAND-IN for Amazon CloudSearch (see CloudSearchStandIn): parses the structured query syntax
 * of q and fq and matches it against the stored documents.
 *
 *   expr: (and expr...) | (or expr...) | (not expr) | (term [field=F] value) | (prefix [field=F] 'v')
 *       | (phrase [field=F] 'v') | (range field=F range) | matchall | (matchall) | F:value | F:range
 *       | value
 *   value: 'quoted, with \' and \\ escaped' | number;  range: [a,b] {a,b} [a,} {,b] ...
 * Options boost=N are read and ignored. Without a field a value is searched in the default fields
 * (q.options fields, else every text field). Text fields match case-insensitively on terms (all of
 * the value's terms, in any order; a phrase in order); literal fields match exactly; int, double
 * and date fields match by value. A document's score is the number of its matched text terms.
 */
package standin.cloudsearch;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A recursive-descent parser that walks text with the single cursor pos and builds a tree of Node
 * lambdas. parse runs it once per q or fq, and a read past the end becomes a syntax error. Leaf
 * nodes go through onFields, which looks up each field's type on the index and hands the values to
 * a ValueTest. compound adds up its children's scores or stops them early.
 */
class StructuredQuery {
    /** A parsed query: scores a document, 0 when it does not match. */
    interface Node {
        int score(Map<String, List<String>> fields, List<String> defaultFields);
    }

    private final String text;
    private final CloudSearchStandIn index;
    private int pos;

    private StructuredQuery(String text, CloudSearchStandIn index) {
        this.text = text;
        this.index = index;
    }

    static Node parse(String text, CloudSearchStandIn index) throws CloudSearchStandIn.ServiceError {
        StructuredQuery parser = new StructuredQuery(text, index);
        try {
            Node node = parser.expression();
            parser.skipSpace();
            if (parser.pos != text.length()) throw parser.error("unexpected text");
            return node;
        } catch (StringIndexOutOfBoundsException ex) {
            throw parser.error("unexpected end");
        }
    }

    private CloudSearchStandIn.ServiceError error(String what) {
        return new CloudSearchStandIn.ServiceError(400, "Syntax error in query: " + what + " at " + pos + " in " + text);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private String word() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.-".indexOf(text.charAt(pos)) >= 0)) pos++;
        return text.substring(start, pos);
    }

    private Node expression() throws CloudSearchStandIn.ServiceError {
        skipSpace();
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            skipSpace();
            String op = word();
            String field = null;
            while (true) {
                skipSpace();
                int mark = pos;
                String option = word();
                if (!option.isEmpty() && pos < text.length() && text.charAt(pos) == '=') {
                    pos++;
                    String value = word();
                    if (option.equals("field")) field = checkField(value);
                    else if (!option.equals("boost")) throw error("unknown option " + option);
                } else {
                    pos = mark;
                    break;
                }
            }
            Node node;
            switch (op) {
                case "and":
                case "or":
                case "not":
                    List<Node> parts = new ArrayList<>();
                    while (text.charAt(pos) != ')') {
                        parts.add(expression());
                        skipSpace();
                    }
                    if (parts.isEmpty() || op.equals("not") && parts.size() != 1) throw error("wrong argument count for " + op);
                    node = compound(op, parts);
                    break;
                case "term":
                    node = term(field, value());
                    break;
                case "prefix":
                    node = prefix(field, value());
                    break;
                case "phrase":
                    node = phrase(field, value());
                    break;
                case "range":
                    if (field == null) throw error("range needs field=");
                    node = range(field, rangeBounds());
                    break;
                case "matchall":
                    node = (fields, defaults) -> 1;
                    break;
                // CloudSearch's structured near operator has no case here, so it ends in this
                // unknown-operator error.
                default:
                    throw error("unknown operator " + op);
            }
            skipSpace();
            if (text.charAt(pos) != ')') throw error("expected )");
            pos++;
            return node;
        }
        if (c == '\'' || c == '[' || c == '{') {
            if (c != '\'') throw error("a range needs a field");
            return term(null, value());
        }
        int mark = pos;
        String name = word();
        if (pos < text.length() && text.charAt(pos) == ':') {
            pos++;
            String field = checkField(name);
            char v = text.charAt(pos);
            return v == '[' || v == '{' ? range(field, rangeBounds()) : term(field, value());
        }
        if (name.equals("matchall")) return (fields, defaults) -> 1;
        pos = mark;
        return term(null, value());
    }

    private String checkField(String name) throws CloudSearchStandIn.ServiceError {
        if (index.typeOf(name) == null) throw error("unknown field " + name);
        return name;
    }

    /** A quoted string or a bare number. */
    private String value() throws CloudSearchStandIn.ServiceError {
        skipSpace();
        if (text.charAt(pos) != '\'') {
            String number = word();
            if (number.isEmpty()) throw error("expected a value");
            return number;
        }
        StringBuilder value = new StringBuilder();
        pos++;
        while (text.charAt(pos) != '\'') {
            if (text.charAt(pos) == '\\') pos++;
            value.append(text.charAt(pos++));
        }
        pos++;
        return value.toString();
    }

    /** [lower, upper, lowerInclusive, upperInclusive]; an open bound is null. */
    private Object[] rangeBounds() throws CloudSearchStandIn.ServiceError {
        skipSpace();
        boolean lowerInclusive = text.charAt(pos++) == '[';
        skipSpace();
        String lower = text.charAt(pos) == ',' ? null : value();
        skipSpace();
        if (text.charAt(pos++) != ',') throw error("expected ,");
        skipSpace();
        String upper = text.charAt(pos) == ']' || text.charAt(pos) == '}' ? null : value();
        skipSpace();
        char close = text.charAt(pos++);
        if (close != ']' && close != '}') throw error("expected ] or }");
        return new Object[] {lower, upper, lowerInclusive, close == ']'};
    }

    // ------------------------------------------------------------------ matching

    private static Node compound(String op, List<Node> parts) {
        return (fields, defaults) -> {
            int total = 0;
            for (Node part : parts) {
                int score = part.score(fields, defaults);
                if (op.equals("not")) return score > 0 ? 0 : 1;
                if (op.equals("and") && score == 0) return 0;
                total += score;
            }
            return total;
        };
    }

    private interface ValueTest {
        int score(String type, List<String> values);
    }

    /** Tries the field, or every default field, adding the scores. */
    private Node onFields(String field, ValueTest test) {
        return (fields, defaults) -> {
            int total = 0;
            for (String name : field != null ? Collections.singletonList(field) : defaults) {
                List<String> values = fields.get(name);
                if (values != null) total += test.score(index.typeOf(name).replace("-array", ""), values);
            }
            return total;
        };
    }

    private Node term(String field, String value) {
        return onFields(field, (type, values) -> {
            if (type.equals("text")) {
                List<String> words = tokens(values);
                int score = 0;
                for (String token : tokens(List.of(value))) {
                    int count = Collections.frequency(words, token);
                    if (count == 0) return 0;
                    score += count;
                }
                return score;
            }
            for (String one : values) {
                if (compare(type, one, value) == 0) return 1;
            }
            return 0;
        });
    }

    private Node prefix(String field, String value) {
        return onFields(field, (type, values) -> {
            List<String> words = type.equals("text") ? tokens(values) : values;
            String start = type.equals("text") ? value.toLowerCase(Locale.ROOT) : value;
            return (int) words.stream().filter(word -> word.startsWith(start)).count();
        });
    }

    private Node phrase(String field, String value) {
        return onFields(field, (type, values) -> {
            List<String> words = tokens(values);
            List<String> phrase = tokens(List.of(value));
            return Collections.indexOfSubList(words, phrase) >= 0 ? phrase.size() : 0;
        });
    }

    private Node range(String field, Object[] bounds) {
        return onFields(field, (type, values) -> {
            for (String one : values) {
                int low = bounds[0] == null ? 1 : compare(type, one, (String) bounds[0]);
                int high = bounds[1] == null ? -1 : compare(type, one, (String) bounds[1]);
                if ((low > 0 || low == 0 && (Boolean) bounds[2]) && (high < 0 || high == 0 && (Boolean) bounds[3])) return 1;
            }
            return 0;
        });
    }

    static List<String> tokens(List<String> values) {
        List<String> words = new ArrayList<>();
        for (String value : values) {
            // Splitting only on non-letters and non-digits and lowercasing does no stemming,
            // stopword or synonym handling. CloudSearch's analysis schemes do apply these to text
            // fields.
            for (String word : value.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty()) words.add(word);
            }
        }
        return words;
    }

    /** Compares two values of a field type; a missing value sorts last. */
    static int compare(String type, String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        try {
            switch (type.replace("-array", "")) {
                case "int":
                case "double":
                    return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
                case "date":
                    return OffsetDateTime.parse(a).toInstant().compareTo(OffsetDateTime.parse(b).toInstant());
                // CloudSearch treats a latlon range as a bounding box. Here latlon values are
                // compared only as strings, so a range over them is not a geographic test.
                case "latlon":
                    return Arrays.equals(a.split(","), b.split(",")) ? 0 : a.compareTo(b);
                default:
                    return a.compareTo(b);
            }
        } catch (RuntimeException ex) {
            return a.compareTo(b);
        }
    }
}
