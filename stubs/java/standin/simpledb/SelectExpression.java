/*
 * STAND-IN for Amazon SimpleDB (see SimpleDbStandIn): parses and runs SimpleDB select
 * expressions over the in-memory items.
 *
 *   SELECT * | itemName() | count(*) | attr, attr... FROM domain
 *       [WHERE expr] [ORDER BY attr|itemName() [ASC|DESC]] [LIMIT n]
 *   expr: predicates joined by AND, OR, INTERSECTION, NOT, parentheses; predicates on attr,
 *       itemName() or every(attr): = != > >= < <= 'v', [NOT] LIKE 'v%', IS [NOT] NULL,
 *       BETWEEN 'a' AND 'b', [NOT] IN ('a', ...).
 * Names are plain (letters, digits, _ and $) or back-quoted; values are quoted with ' or ".
 * Values compare as text; a predicate on a multi-valued attribute holds if any value meets it
 * (every() if all do). As in SimpleDB, the sort attribute must appear in the WHERE clause.
 */
package standin.simpledb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns select text into a query object and runs it against in-memory items, each an item name
 * mapped to attributes holding sets of values. The Parser constructor splits the text into words,
 * back-quoted names, quoted values and operators, and parseSelect then walks those tokens by
 * recursive descent (OR over AND over NOT and parentheses over single predicates), so AND binds
 * tighter than OR, building each predicate as a lambda over one item. Attributes used by
 * predicates other than IS NULL are collected while parsing, and ORDER BY is rejected unless its
 * attribute is among them or is itemName(). matchingItems keeps the items the condition accepts,
 * in the map's own order, and sorts them only when ORDER BY was given, by the smallest value of
 * the sort attribute; resultSetKey joins the WHERE text, sort attribute and direction into one
 * string.
 */
class SelectExpression {
    final String domain;
    /** The attributes to return; null for all. */
    final Set<String> outputs;
    final boolean itemNameOnly;
    final boolean count;
    final Integer limit;
    private final Condition where;
    private final String whereText;
    private final String sortAttribute;
    private final boolean descending;

    private SelectExpression(String domain, Set<String> outputs, boolean itemNameOnly, boolean count, Integer limit,
            Condition where, String whereText, String sortAttribute, boolean descending) {
        this.domain = domain;
        this.outputs = outputs;
        this.itemNameOnly = itemNameOnly;
        this.count = count;
        this.limit = limit;
        this.where = where;
        this.whereText = whereText;
        this.sortAttribute = sortAttribute;
        this.descending = descending;
    }

    /** What decides the result set and its order: a paging token stays valid for it. */
    String resultSetKey() {
        return whereText + "|" + sortAttribute + "|" + descending;
    }

    List<String> matchingItems(Map<String, Map<String, Set<String>>> items) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Map<String, Set<String>>> item : items.entrySet()) {
            if (where == null || where.test(item.getKey(), item.getValue())) {
                names.add(item.getKey());
            }
        }
        if (sortAttribute != null) {
            Comparator<String> order = Comparator.comparing(name -> sortValue(name, items.get(name)));
            names.sort(descending ? order.reversed() : order);
        }
        return names;
    }

    private String sortValue(String itemName, Map<String, Set<String>> attributes) {
        List<String> values = values(itemName, attributes, sortAttribute);
        return values.isEmpty() ? "" : Collections.min(values);
    }

    private static final String ITEM_NAME = "itemName()";

    private static List<String> values(String itemName, Map<String, Set<String>> attributes, String attribute) {
        if (ITEM_NAME.equals(attribute)) {
            return Collections.singletonList(itemName);
        }
        Set<String> values = attributes.get(attribute);
        return values == null ? Collections.emptyList() : new ArrayList<>(values);
    }

    // ---- conditions

    interface Condition {
        boolean test(String itemName, Map<String, Set<String>> attributes);
    }

    interface ValueTest {
        boolean test(String value);
    }

    /** A predicate on one attribute: any value (or, with every(), all values) passes the test. */
    private static Condition anyOrEvery(String attribute, boolean every, ValueTest test) {
        return (itemName, attributes) -> {
            List<String> values = values(itemName, attributes, attribute);
            if (values.isEmpty()) {
                return false;
            }
            for (String value : values) {
                boolean passes = test.test(value);
                if (every && !passes) {
                    return false;
                }
                if (!every && passes) {
                    return true;
                }
            }
            return every;
        };
    }

    // ---- parser

    static SelectExpression parse(String text) throws SimpleDbStandIn.SdbError {
        return new Parser(text).parseSelect();
    }

    private static final class Token {
        final char kind; // w: word, n: back-quoted name, s: string, o: operator or punctuation
        final String text;
        final int start;

        Token(char kind, String text, int start) {
            this.kind = kind;
            this.text = text;
            this.start = start;
        }

        boolean is(String word) {
            return (kind == 'w' || kind == 'o') && text.equalsIgnoreCase(word);
        }
    }

    private static final class Parser {
        private final String source;
        private final List<Token> tokens = new ArrayList<>();
        private int pos = 0;
        private final Set<String> whereAttributes = new LinkedHashSet<>();

        Parser(String source) throws SimpleDbStandIn.SdbError {
            this.source = source;
            tokenize();
        }

        private SimpleDbStandIn.SdbError invalid(String why) {
            return new SimpleDbStandIn.SdbError(400, "InvalidQueryExpression",
                    "The specified query expression syntax is not valid: " + why);
        }

        private void tokenize() throws SimpleDbStandIn.SdbError {
            int i = 0;
            while (i < source.length()) {
                char c = source.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int start = i;
                    while (i < source.length() && (Character.isLetterOrDigit(source.charAt(i))
                            || source.charAt(i) == '_' || source.charAt(i) == '$')) {
                        i++;
                    }
                    tokens.add(new Token('w', source.substring(start, i), start));
                } else if (Character.isDigit(c)) {
                    int start = i;
                    while (i < source.length() && Character.isDigit(source.charAt(i))) {
                        i++;
                    }
                    tokens.add(new Token('w', source.substring(start, i), start));
                } else if (c == '`' || c == '\'' || c == '"') {
                    int start = i;
                    StringBuilder text = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= source.length()) {
                            throw invalid("unterminated quote at " + start);
                        }
                        char d = source.charAt(i);
                        if (d == c) {
                            if (i + 1 < source.length() && source.charAt(i + 1) == c) {
                                text.append(c);
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        text.append(d);
                        i++;
                    }
                    tokens.add(new Token(c == '`' ? 'n' : 's', text.toString(), start));
                } else if (source.startsWith("!=", i) || source.startsWith("<>", i)
                        || source.startsWith(">=", i) || source.startsWith("<=", i)) {
                    tokens.add(new Token('o', source.startsWith("<>", i) ? "!=" : source.substring(i, i + 2), i));
                    i += 2;
                } else if ("=<>(),*".indexOf(c) >= 0) {
                    tokens.add(new Token('o', String.valueOf(c), i));
                    i++;
                } else {
                    throw invalid("unexpected '" + c + "' at " + i);
                }
            }
        }

        private Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean peekIs(String word) {
            Token token = peek();
            return token != null && token.is(word);
        }

        private boolean accept(String word) {
            if (peekIs(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) throws SimpleDbStandIn.SdbError {
            if (!accept(word)) {
                Token token = peek();
                throw invalid("expected " + word + (token == null ? " at end" : " at " + token.start));
            }
        }

        private String name() throws SimpleDbStandIn.SdbError {
            Token token = peek();
            if (token == null || (token.kind != 'w' && token.kind != 'n')) {
                throw invalid(token == null ? "name missing at end" : "name expected at " + token.start);
            }
            pos++;
            return token.text;
        }

        private String string() throws SimpleDbStandIn.SdbError {
            Token token = peek();
            if (token == null || token.kind != 's') {
                throw invalid(token == null ? "quoted value missing at end" : "quoted value expected at " + token.start);
            }
            pos++;
            return token.text;
        }

        /** An attribute reference: name or itemName(). */
        private String attribute() throws SimpleDbStandIn.SdbError {
            if (peekIs("itemName") && pos + 1 < tokens.size() && tokens.get(pos + 1).is("(")) {
                pos++;
                expect("(");
                expect(")");
                return ITEM_NAME;
            }
            return name();
        }

        SelectExpression parseSelect() throws SimpleDbStandIn.SdbError {
            expect("select");
            Set<String> outputs = null;
            boolean itemNameOnly = false;
            boolean count = false;
            if (accept("*")) {
                // all attributes
            } else if (peekIs("count") && pos + 1 < tokens.size() && tokens.get(pos + 1).is("(")) {
                pos++;
                expect("(");
                expect("*");
                expect(")");
                count = true;
            } else {
                outputs = new LinkedHashSet<>();
                do {
                    String attribute = attribute();
                    if (ITEM_NAME.equals(attribute)) {
                        itemNameOnly = true;
                    } else {
                        outputs.add(attribute);
                    }
                } while (accept(","));
                if (itemNameOnly && !outputs.isEmpty()) {
                    throw invalid("itemName() cannot be selected together with attributes");
                }
            }
            expect("from");
            String domain = name();

            Condition where = null;
            String whereText = "";
            if (accept("where")) {
                int start = peek() == null ? source.length() : peek().start;
                where = orExpression();
                int end = peek() == null ? source.length() : peek().start;
                whereText = source.substring(start, end).trim();
            }
            String sortAttribute = null;
            boolean descending = false;
            if (accept("order")) {
                expect("by");
                sortAttribute = attribute();
                if (accept("desc")) {
                    descending = true;
                } else {
                    accept("asc");
                }
                if (!ITEM_NAME.equals(sortAttribute) && !whereAttributes.contains(sortAttribute)) {
                    throw new SimpleDbStandIn.SdbError(400, "InvalidSortExpression",
                            "The sort attribute must be present in at least one of the predicates, and the predicate cannot contain the is null operator.");
                }
            }
            Integer limit = null;
            if (accept("limit")) {
                Token token = peek();
                if (token == null || !token.text.matches("\\d+")) {
                    throw invalid("LIMIT needs a number");
                }
                pos++;
                limit = Integer.parseInt(token.text);
                if (limit < 1 || limit > 2500) {
                    throw new SimpleDbStandIn.SdbError(400, "InvalidParameterValue",
                            "Value (" + limit + ") for parameter Limit is invalid. It must be between 1 and 2500.");
                }
            }
            if (peek() != null) {
                throw invalid("unexpected '" + peek().text + "' at " + peek().start);
            }
            return new SelectExpression(domain, outputs, itemNameOnly, count, limit, where, whereText,
                    sortAttribute, descending);
        }

        private Condition orExpression() throws SimpleDbStandIn.SdbError {
            Condition left = andExpression();
            while (accept("or")) {
                Condition a = left;
                Condition b = andExpression();
                left = (item, attributes) -> a.test(item, attributes) || b.test(item, attributes);
            }
            return left;
        }

        private Condition andExpression() throws SimpleDbStandIn.SdbError {
            Condition left = notExpression();
            while (accept("and") || accept("intersection")) {
                Condition a = left;
                Condition b = notExpression();
                left = (item, attributes) -> a.test(item, attributes) && b.test(item, attributes);
            }
            return left;
        }

        private Condition notExpression() throws SimpleDbStandIn.SdbError {
            if (accept("not")) {
                Condition inner = notExpression();
                return (item, attributes) -> !inner.test(item, attributes);
            }
            if (accept("(")) {
                Condition inner = orExpression();
                expect(")");
                return inner;
            }
            return predicate();
        }

        private Condition predicate() throws SimpleDbStandIn.SdbError {
            boolean every = false;
            String attribute;
            if (peekIs("every") && pos + 1 < tokens.size() && tokens.get(pos + 1).is("(")) {
                pos++;
                expect("(");
                attribute = attribute();
                expect(")");
                every = true;
            } else {
                attribute = attribute();
            }
            Token op = peek();
            if (op == null) {
                throw invalid("comparison missing at end");
            }
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                if (!not) {
                    return (item, attributes) -> values(item, attributes, attribute).isEmpty();
                }
                whereAttributes.add(attribute);
                return (item, attributes) -> !values(item, attributes, attribute).isEmpty();
            }
            whereAttributes.add(attribute);
            boolean not = accept("not");
            if (accept("like")) {
                Pattern pattern = likePattern(string());
                return anyOrEvery(attribute, every, value -> pattern.matcher(value).matches() != not);
            }
            if (accept("in")) {
                expect("(");
                Set<String> set = new LinkedHashSet<>();
                do {
                    set.add(string());
                } while (accept(","));
                expect(")");
                return anyOrEvery(attribute, every, value -> set.contains(value) != not);
            }
            if (not) {
                throw invalid("LIKE or IN expected after NOT at " + op.start);
            }
            if (accept("between")) {
                String low = string();
                expect("and");
                String high = string();
                return anyOrEvery(attribute, every, value -> value.compareTo(low) >= 0 && value.compareTo(high) <= 0);
            }
            String operator = op.text;
            if (op.kind != 'o' || !Set.of("=", "!=", ">", ">=", "<", "<=").contains(operator)) {
                throw invalid("comparison expected at " + op.start);
            }
            pos++;
            String operand = string();
            switch (operator) {
                case "=":
                    return anyOrEvery(attribute, every, value -> value.equals(operand));
                case "!=":
                    return anyOrEvery(attribute, every, value -> !value.equals(operand));
                case ">":
                    return anyOrEvery(attribute, every, value -> value.compareTo(operand) > 0);
                case ">=":
                    return anyOrEvery(attribute, every, value -> value.compareTo(operand) >= 0);
                case "<":
                    return anyOrEvery(attribute, every, value -> value.compareTo(operand) < 0);
                default:
                    return anyOrEvery(attribute, every, value -> value.compareTo(operand) <= 0);
            }
        }

        /** LIKE: % stands for any run of characters; everything else is literal. */
        private static Pattern likePattern(String like) {
            StringBuilder regex = new StringBuilder();
            String[] parts = like.split("%", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    regex.append(".*");
                }
                regex.append(Pattern.quote(parts[i]));
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL);
        }
    }
}
