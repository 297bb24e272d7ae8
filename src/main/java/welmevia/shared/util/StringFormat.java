/*
 * Converts between a flat map of named values and one delimited string, following a tree of nodes
 * built from a small pattern language. simple() has JoinerSyntax parse a pattern such as "a['-'b]"
 * into Joiner and Var nodes. toString asks each Var for its escaped value and lets each Joiner
 * decide where its separator goes, while fromStringToMap splits the input at each Joiner's
 * separator and stores the pieces under Var names. Every call reads the shared Config of escape
 * character, trimming and empty-as-null through a fresh NodeContext. Each child learns from its
 * parent, via setParent, which separators its own text must escape.
 */
package welmevia.shared.util;

import welmevia.shared.predicate.Predicate;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringFormat {

    /**
     * The same Config object is handed to every NodeContext created later, so putEscapeChar or
     * putEmptyAsNull called after construction still affects the next toString or fromStringToMap
     * call.
     */
    private Config config = new Config();
    private final Node root;
    /**
     * Holds every Delimiter value and Joiner separator found in the tree, gathered once by the
     * constructor through buildDelimiterSet; duplicates collapse.
     */
    private final Set<String> delimiters = new HashSet<String>();

    public StringFormat(Node root){
        this.root = root;
        root.buildDelimiterSet(delimiters);
    }

    public StringFormat putEscapeChar(char escapeChar){
        config.escapeChar = escapeChar;
        return this;
    }

    /**
     * Also turns trimming on, so a value made only of spaces counts as empty;
     * NodeContext.normalize applies both settings when reading and when writing.
     */
    public StringFormat putEmptyAsNull() {
        config.emptyAsNull = true;
        config.trim= true;
        return this;
    }

    /**
     * Each call gets its own context and map; a Var whose text ends up null puts no key, so with
     * putEmptyAsNull an empty field is absent from the map instead of mapped to "".
     */
    public Map<String, String> fromStringToMap(String input){
        NodeContext context = new NodeContext(config);
        Map<String,String> data = new HashMap<String,String>();
        root.fromString(context, input, data);
        return data;
    }

    /**
     * Can return null: the root's output is normalized, so with putEmptyAsNull a result with every
     * value missing comes back as null rather than "".
     */
    public String toString(Map<String, ?> data){
        NodeContext context = new NodeContext(config);
        return root.toString(context, data);
    }


    public static StringFormat simple(String desc){
        // The pattern parser trims tokens, gives null for empty ones and treats a backslash as
        // escape, so a backslash lets a quote or bracket stand inside a name or separator.
        StringParser parser = new StringParser(desc).returnNullWhenEmpty().escapeChar('\\');
        Syntax syntax = new JoinerSyntax();
        Node root = syntax.parse(parser);
        StringFormat serializer = new StringFormat(root);
        return serializer;
    }

    public static class Config {
        /**
         * The value '\0' switches escaping off, and serialize then returns values unchanged.
         */
        private char escapeChar = '\0';
        private boolean emptyAsNull = false;
        private boolean trim = false;
    }

    public static class NodeContext {

        private Config config;

        public NodeContext(Config config){
            this.config = config;
        }

        /**
         * Trim runs first, then the empty check; with putEmptyAsNull, "  " becomes "" and then
         * null.
         */
        public String normalize(String value){
            if(value == null) {
                return null;
            }
            if (config.trim) {
                value = value.trim();
            }
            //do not move emptyAsNull check to start as trim might make it empty,
            //this nullCheck must be done after trim check
            if(config.emptyAsNull && value.length() == 0){
                return null;
            }
            return value;
        }

        /**
         * Escapes by putting escapeChar in front: an escape char in the value is doubled, and one
         * more is added before a character for each delimiter the iterator reports as matching
         * there, so with a backslash escape the value a\b is written a\\b. A null object or a
         * value that normalizes to null gives null, so the enclosing Joiner can leave the field
         * and its separator out.
         */
        public String serialize(Object obj, final Set<String> delimiters){
            if(obj == null){
                return null;
            }
            String value = obj.toString();
            value = normalize(value);
            if(value == null){
                return null;
            }
            if(config.escapeChar == '\0'){
                return value;
            }
            StringBuilder builder = new StringBuilder(value.length());
            CharIterator it = new CharIterator(value);
            while(it.hasNext()){
                final char c = it.next();
                if(c == config.escapeChar){
                    builder.append(config.escapeChar);
                }
                for(String delimiter : delimiters){
                    if(it.matches(delimiter)){
                        builder.append(config.escapeChar);
                    }
                }
                builder.append(c);
            }
            return builder.toString();
        }

        /**
         * Normalizing comes before StringUtil.unescape, so trimming and the empty-as-null decision
         * work on the raw, still escaped text.
         */
        public String deserialize(String value){
            value = normalize(value);
            value = StringUtil.unescape(value, config.escapeChar);
            return value;
        }


    }

    public static abstract class Node {
        /**
         * Set only by an enclosing Joiner's constructor; the root keeps a null parent and
         * therefore escapes no external delimiters.
         */
        private Node parent;
        private Object nestedId;
        public abstract String toString(NodeContext context, Map<String, ?> data);
        public abstract void fromString(NodeContext context, String input, Map<String,String> data);
        public abstract void buildDelimiterSet(final Set<String> delimiters);
        /**
         * Answers which delimiters the child registered under id must escape in its own text.
         */
        public abstract Set<String> getDelimitersForNested(Object id);

        public void setParent(Node parent, Object nestedId){
            this.parent = parent;
            this.nestedId = nestedId;
        }

        /**
         * Each Joiner adds its own separator where needed to the set it gets from its ancestors,
         * so a deeply nested Var gathers the separators of all ancestors that list one for its
         * side.
         */
        public Set<String> getExternalDelimiters(){
            if(parent == null){
                return Collections.emptySet();
            }
            return parent.getDelimitersForNested(nestedId);
        }
    }

    public static class Var extends Node{

        private String name;

        public Var(String name){
            this.name = name;
        }

        @Override
        public String toString(NodeContext context, Map<String, ?> data) {
            // A missing key and a null value both serialize to null, which the parent Joiner
            // treats as an absent side.
            Object obj = data.get(name);
            String value = context.serialize(obj,  getExternalDelimiters());
            return value;
        }

        @Override
        public void fromString(NodeContext context, String input, Map<String,String> data) {
            // Text that comes out of deserialize as null adds no key, so an empty field reads back
            // as absent rather than as "".
            input = context.deserialize(input);
            if(input == null){
                return;
            }
            data.put(name,input);
        }

        @Override
        public void buildDelimiterSet(final Set<String> delimiters) {
        }

        @Override
        public Set<String> getDelimitersForNested(Object id) {
            // var has no nested
            return Collections.emptySet();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Fixed literal text: written out as is, ignored when reading, and its text goes into the
     * delimiter set built by the constructor.
     */
    public static class Delimiter extends Node {

        private final String value;

        public Delimiter(String value){
            this.value = value;
        }

        @Override
        public String toString(NodeContext context, Map<String, ?> data) {
            return value;
        }

        @Override
        public void fromString(NodeContext context, String input, Map<String,String> data) {
            // do nothing
        }

        public String getDelimiterValue(){
            return value;
        }

        @Override
        public Set<String> getDelimitersForNested(Object id) {
            // delimiter has no nested
            return Collections.emptySet();
        }

        @Override
        public void buildDelimiterSet(final Set<String> delimiters) {
            delimiters.add(value);
        }

        @Override
        public String toString() {
            return "'" + value + "'";
        }
    }

    public static class Joiner extends Node {

        /**
         * Passed to setParent as the nested id, so getDelimitersForNested can tell which side is
         * asking.
         */
        private static final String LEFT_ID = "left";
        private static final String RIGHT_ID = "right";

        private final Node left;
        private final String separator;
        private final Node right;
        // should left or right, if one is missing, be splitted with separator
        private final boolean isLeftDefault;

        /**
         * rightDefault is stored inverted, so JoinerSyntax's bracket-first form, which passes
         * true, makes the right side the default.
         */
        public Joiner(Node left, String separator, Node right, boolean rightDefault){
            this(left, !rightDefault, separator, right);
        }

        /**
         * leftDefault true means a lone left is written bare and a lone right gets a leading
         * separator; false means a lone right is written bare and a lone left gets a trailing
         * separator. The default side is also the one that receives input with no separator in it.
         */
        public Joiner(Node left, boolean leftDefault, String separator, Node right){
            this.left = left;
            this.separator = separator;
            this.right = right;
            this.isLeftDefault = leftDefault;
            // The children need their parent set before any toString, since that is how each one
            // computes the set of delimiters it must escape.
            left.setParent(this,LEFT_ID);
            right.setParent(this,RIGHT_ID);
        }

        @Override
        public String toString(NodeContext context, Map<String, ?> data) {
            String leftStr = left.toString(context, data);
            String rightStr = right.toString(context, data);
            StringBuilder builder = new StringBuilder();

            // With separator "-" and isLeftDefault true: left "a" and right "b" give "a-b", only
            // left gives "a", only right gives "-b", both null give "". With isLeftDefault false,
            // only left gives "a-" and only right gives "b".
            if(leftStr != null) {
                builder.append(leftStr);
                if(rightStr != null){
                    builder.append(separator);
                    builder.append(rightStr);
                } else {
                    if(!isLeftDefault){
                        builder.append(separator);
                    }
                }
            } else {
                if(rightStr != null) {
                    if(isLeftDefault){
                        builder.append(separator);
                    }
                    builder.append(rightStr);
                }
            }
            String result = builder.toString();
            // An empty join can become null here, which lets an outer Joiner drop this whole group
            // together with its own separator.
            result = context.normalize(result);
            return result;
        }

        @Override
        public void fromString(NodeContext context, String input, Map<String,String> data) {
            String[] parts = StringUtil.breakAt(input, separator, context.config.escapeChar);
            // When breakAt leaves parts[0] null, the whole input goes to the default side,
            // mirroring toString, which writes a lone default side without the separator; with
            // isLeftDefault true, input "a" fills left.
            if(parts[0] == null) {
                if (isLeftDefault) {
                    parts[0] = input;
                } else {
                    parts[1] = input;
                }
            }
            // Both sides are called even when their part is null, so nested Joiners and Vars
            // decide for themselves what an absent part means.
            left.fromString(context, parts[0],data);
            right.fromString(context, parts[1],data);
        }

        @Override
        public void buildDelimiterSet(final Set<String> delimiters) {
            // Collects left subtree, own separator, then right subtree into the caller's set.
            left.buildDelimiterSet(delimiters);
            delimiters.add(separator);
            right.buildDelimiterSet(delimiters);
        }

        @Override
        public Set<String> getDelimitersForNested(Object id) {
            // Left text must escape this separator or it would split too early. The right side
            // also escapes it when it may be written alone as the default side.
            if(LEFT_ID.equals(id)){
                Set<String> delimiters = new HashSet<String>(getExternalDelimiters());
                delimiters.add(separator);
                return delimiters;
            } else if(RIGHT_ID.equals(id)){
                if(!isLeftDefault){
                    Set<String> delimiters = new HashSet<String>(getExternalDelimiters());
                    delimiters.add(separator);
                    return delimiters;
                }
                return getExternalDelimiters();
            } else {
                // The constructor registers children only under LEFT_ID and RIGHT_ID, so any other
                // id is rejected.
                throw new IllegalStateException("Unknown nestedId: " + StringUtil.toStringDebug(id));
            }
        }

        @Override
        public String toString() {
            // Debug form mirrors the pattern syntax, with the non-default side inside the
            // brackets: a['-'b] when left is default, [a'-']b when right is.
            if(isLeftDefault){
                return String.format("%s['%s'%s]", left, separator, right);
            } else {
                return String.format("[%s'%s']%s", left, separator, right);
            }
        }
    }


    private static Node parseNode(StringParser input){
        List<Node> nodes = new LinkedList<Node>();
        while(!input.isEnd()){
            char c = input.getCurrentChar();
            if(c == '['){
                Node node = parseNode(input.parseInDelimited('[',']'));
                nodes.add(node);
            } else if(Character.isLetter(c)){
                String name = input.takeTo(new Predicate<Character>() {
                    @Override
                    public boolean matches(Character test) {
                        return !Character.isLetter(test);
                    }
                });
                Node node = new Var(name);
                nodes.add(node);
            } else if(c == '\''){
                input.takeInDelimited('\'','\'');
            } else {
                char l= input.nextChar();
                String.valueOf(l);
            }
        }
        return null;
    }

    private static abstract class Syntax {
        public abstract Node parse(StringParser input);
    }

    public static class JoinerSyntax extends Syntax {

        private Syntax varSyntax = new VarSyntax();

        /**
         * Recursive descent over two forms. A pattern starting with '[' is [left'sep']right, where
         * right is the default side; otherwise it is left['sep'right], where left is the default
         * side. A side that starts with '[' is parsed recursively as a Joiner.
         */
        @Override
        public Node parse(StringParser parser) {
            final char c = parser.getCurrentChar();
            if(c == '['){
                parser.nextChar();
                final Node left;
                if(parser.getCurrentChar() == '[') {
                    left = parse(parser);
                } else {
                    // Names in this form run over letters, '.', '-' and '_' and stop at the first
                    // other character, normally the separator's opening quote.
                    left = varSyntax.parse(parser.parseTo(new Predicate<Character>() {
                        @Override
                        public boolean matches(Character test) {
                            return !Character.isLetter(test) && !StringUtil.contains(".-_", test);
                        }
                    }));
                }

                final char s = parser.getCurrentChar();
                final String separator;
                // A quoted separator runs to the closing quote, which is then skipped; an unquoted
                // one runs up to ']'.
                if(s == '\''){
                    parser.nextChar();
                    separator = parser.takeTo('\'');
                    parser.nextChar();
                } else {
                    separator = parser.takeTo(']');
                }

                // Skips the ']' that closes the bracketed half.
                parser.nextChar();

                final Node right;
                if(parser.getCurrentChar() == '['){
                    right = parse(parser);
                } else {
                    right = varSyntax.parse(parser.parseTo(']'));
                }

                return new Joiner(left,separator,right,true);
            } else {
                // Everything before '[' becomes the left Var's name.
                final Node left = varSyntax.parse(parser.parseTo('['));
                parser.nextChar();
                final char s = parser.getCurrentChar();
                final String separator;
                if(s == '\''){
                    parser.nextChar();
                    separator = parser.takeTo('\'');
                    parser.nextChar();
                } else {
                    // An unquoted separator is every character up to the next letter, so a['-'b]
                    // and a[-b] both give the separator "-".
                    separator = parser.takeTo(new Predicate<Character>() {
                        @Override
                        public boolean matches(Character test) {
                            return Character.isLetter(test);
                        }
                    });
                }

                final Node right;
                if(parser.getCurrentChar() == '['){
                    right = parse(parser);
                } else {
                    right = varSyntax.parse(parser.parseTo(']'));
                }
                // Consumes the closing ']' of left['sep'right].
                parser.nextChar();

                return new Joiner(left,true,separator,right);
            }
        }
    }

    private static class VarSyntax extends Syntax {
        @Override
        public Node parse(StringParser parser) {
            // The sub-parser from parseTo starts at the beginning of its own token, so the rest of
            // it is the whole name.
            String name = parser.getRest();
            return new Var(name);
        }
    }

}
