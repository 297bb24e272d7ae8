/*
 * Reads a string left to right through a single cursor, pos, handing out tokens that end at
 * boundary characters, predicates or strings. The takeTo overloads stop before the boundary and
 * leave it to getCurrentChar, skip or ifNextSkip, so callers choose whether to consume it. Three
 * settings shape token reading: an escape character that makes the next character literal,
 * trimming, and null for an empty token. The parseTo family turns a token into a new parser with
 * the same settings starting at its beginning, which lets nested grammars descend into bracketed
 * or delimited parts.
 */
package welmevia.shared.util;

import welmevia.shared.predicate.Predicate;

public class StringParser {
    private String source;
    private int pos = 0;
    private boolean trimTokens = false;
    private boolean nullWhenEmpty = false;
    /**
     * '\0' switches escaping off, since takeTo treats escapeChar as special only when it is above
     * zero.
     */
    private char escapeChar = '\0';

    public StringParser(String source){
        this.source = source;
    }

    /**
     * Copies source, position and all settings, so the copy advances independently of this parser.
     */
    public StringParser(StringParser parser){
        this.source = parser.source;
        this.pos = parser.pos;
        this.trimTokens = parser.trimTokens;
        this.nullWhenEmpty = parser.nullWhenEmpty;
        this.escapeChar = parser.escapeChar;
    }

    private StringParser reset(String sequence){
        this.source = sequence;
        this.pos = 0;
        return this;
    }

    public StringParser trimTokens(){
        this.trimTokens = true;
        return this;
    }

    /**
     * Also enables trimming, so a token of only spaces counts as empty.
     */
    public StringParser returnNullWhenEmpty(){
        this.trimTokens = true;
        this.nullWhenEmpty = true;
        return this;
    }

    public StringParser escapeChar(char escapeChar){
        this.escapeChar = escapeChar;
        return this;
    }

    public StringParser copy(){
        return new StringParser(this);
    }

    /**
     * A null source, which takeTo gives for an empty token when nullWhenEmpty is set, is read as
     * empty.
     */
    public StringParser copy(String source){
        // Settings carry over while the position starts at 0 on the new source.
        return new StringParser(this).reset(source == null ? "" : source);
    }


    public String takeTo(Predicate<Character> boundaryPredicate){
        return takeTo(boundaryPredicate,nullWhenEmpty);
    }
    /**
     * The escape char is dropped and the char after it is kept without being tested against the
     * boundary: with a backslash escape and boundary ']', the text a\]b]c gives "a]b" and leaves
     * pos on the second ']'. The boundary itself is not consumed, and an escape as the last char
     * is dropped. Trimming comes before the empty check, so "  " gives null when nullWhenEmpty is
     * set.
     */
    public String takeTo(Predicate<Character> boundaryPredicate, boolean nullWhenEmpty){
        StringBuilder buffer = new StringBuilder();
        boolean escaped = false;
        while(pos<source.length()){
            char c  = source.charAt(pos);
            if(escaped){
                escaped = false;
                buffer.append(c);
            } else if((escapeChar > 0) && (escapeChar == c)){
                escaped = true;
            } else if(boundaryPredicate.matches(c)){
                break;
            } else {
                buffer.append(c);
            }
            pos++;
        }
        String result = buffer.toString();
        if(trimTokens){
            result = result.trim();
        }
        if(nullWhenEmpty && result.length() == 0){
            result = null;
        }
        return result;
    }



    /**
     * Ignores escapes, trimming and null-for-empty. Stops at the earliest occurrence of any given
     * string and leaves pos on it, so with source k=v;x and strings ";" and "=" it returns "k";
     * when none occurs, the rest of the source is taken.
     */
    public String takeToAnyStr(String... strs){
        int min = Integer.MAX_VALUE;
        for(String str : strs) {
            int at = source.indexOf(str, pos);
            if ((at > -1) && (at < min)) {
                min = at;
            }
        }
        if(min == Integer.MAX_VALUE){
            min = source.length();
        }
        String result = source.substring(pos,min);
        pos = min;
        return result;
    }

    public String takeTo(CharSequence boundaryChars){
        return takeTo(boundaryChars, nullWhenEmpty);
    }
    public String takeTo(final CharSequence boundaryChars, boolean nullWhenEmpty){
        return takeTo(new Predicate<Character>() {
            @Override
            public boolean matches(Character test) {
                for (char boundaryChar : new CharIterable(boundaryChars)) {
                    if (test == boundaryChar) {
                        return true;
                    }
                }
                return false;
            }
        },nullWhenEmpty);
    }

    /**
     * Returns "" without moving when the cursor is not on start. Depth counts nested start/end
     * pairs unless start equals end, so with brackets the text [a[b]c]d gives "a[b]c" and leaves
     * the cursor on 'd'. Escaped chars bypass the predicate and do not change the depth.
     */
    public String takeInDelimited(final char start, final char end) {
        if(getCurrentChar() != start){
            return "";
        }

        nextChar();
        String result = takeTo(new Predicate<Character>() {
            private int depth = 1;
            @Override
            public boolean matches(Character test) {
                if((test == start) && (start != end)){
                    depth++;
                } else if(test == end) {
                    depth--;
                    if(depth == 0){
                        return true;
                    }
                }
                return false;
            }
        });
        // The end char is consumed only when it was found, so an unclosed group returns the rest
        // of the source and leaves the cursor at its end.
        if(getCurrentChar() == end){
            nextChar();
        }
        return result;
    }

    public String requireTakeToAndSkip(char boundary){
        // On a missing boundary the cursor goes back to where it started, and the message shows
        // the text around pos via toString.
        int origPos = pos;
        String lead = takeTo(boundary);
        if(ifNextSkip(boundary)){
            return lead;
        }
        pos = origPos;
        throw new IllegalArgumentException(String.format("boundary '%s' not found in \"%s\"",boundary,this));
    }
    public String ifFoundTakeTo(char boundary){
        int origPos = pos;
        String lead = takeTo(boundary);
        // Unlike requireTakeToAndSkip, a found boundary is left unconsumed.
        if(isNext(boundary)){
            return lead;
        }
        pos = origPos;
        // must return "" or null
        return nullWhenEmpty ? null : "";
    }
    public String takeToAndSkip(char boundary){
        // Does not fail: a missing boundary just leaves the cursor at the source end.
        String lead = takeTo("" + boundary);
        ifNextSkip(boundary);
        return lead;
    }

    /**
     * Scans piece by piece, up to each occurrence of str's first char, until the whole of str
     * follows or input ends. str itself is not consumed. The pieces are taken untrimmed, and the
     * parser's trimming and null for empty apply to the whole result.
     */
    public String takeToString(CharSequence str) {
        if(str.length()==0){
            throw new IllegalArgumentException("String len is zero");
        }
        StringBuilder result = new StringBuilder();
        // Trimming is switched off while the pieces are read, so spaces around a non-matching
        // first char survive, and it is switched back on before returning.
        boolean trim = trimTokens;
        trimTokens = false;
        while(true){
            // With source a<b<!--c and str "<!--", the pieces "a" and "b" are joined with the
            // skipped '<' into "a<b", and pos stays on "<!--".
            result.append(takeTo(str.charAt(0), false));
            if(isNextString(str) || isEnd()){
                trimTokens = trim;
                String taken = trim ? result.toString().trim() : result.toString();
                return nullWhenEmpty && taken.length() == 0 ? null : taken;
            }
            result.append(nextChar());
        }
    }

    public String takeTo(char... boundaryChars){
        return takeTo(String.valueOf(boundaryChars));
    }

    public String takeTo(char boundaryChar, boolean nullWhenEmpty){
        return takeTo(String.valueOf(boundaryChar),nullWhenEmpty);
    }

    /**
     * Leaves this parser on the boundary and returns a new parser over just the token, which
     * takeTo has already trimmed or turned to null.
     */
    public StringParser parseTo(Predicate<Character> boundaryPredicate){
        String result = takeTo(boundaryPredicate);
        return copy(result);
    }

    public StringParser parseTo(CharSequence boundaryChars){
        String result = takeTo(boundaryChars);
        // do not trim any more as takeTo has performed this operation
        return copy(result);
    }

    public StringParser parseTo(char... boundaryChars){
        String result = takeTo(boundaryChars);
        return copy(result);
    }

    public StringParser parseInDelimited(char start, char end){
        String result = takeInDelimited(start,end);
        return copy(result);
    }

    public boolean isEnd(){
        return pos>=source.length();
    }

    public boolean hasMore() {
        return !isEnd();
    }

    /**
     * Does not advance the cursor.
     */
    public String getRest(){
        StringBuilder builder = new StringBuilder();
        builder.append(source.subSequence(pos,source.length()));
        return builder.toString();
    }

    public char getCurrentChar(){
        return getChar(pos);
    }
    /**
     * Out of range, including negative indexes, yields 0, which callers use as an end marker;
     * nextChar likewise returns 0 at the end without moving.
     */
    public char getChar(int pos) {
        if(pos<0 || pos>=source.length()){
            return 0;
        }
        return source.charAt(pos);
    }

    public char removeCurrentChar(){
        return nextChar();
    }

    public char nextChar(){
        if(isEnd()){
            return 0;
        }
        char c  = source.charAt(pos);
        pos++;
        return c;
    }

    public boolean isCurrent(char test){
        return getCurrentChar() == test;
    }

    /**
     * Goes through isNextString, so at the end it is false even for '\0', whereas isCurrent('\0')
     * is true there because getCurrentChar returns 0.
     */
    public boolean isNext(char test){
        return isNextString(String.valueOf(test));
    }

    public boolean isCurrent(CharSequence test) {
        for (int i = 0; i < test.length(); i++) {
            if (pos + i >= source.length()) {
                return false;
            }
            if (test.charAt(i) != source.charAt(pos + i)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Like isCurrent(CharSequence), checks whether the source at pos starts with test; an empty
     * test matches everywhere.
     */
    public boolean isNextString(CharSequence test) {
        for (int i = 0; i < test.length(); i++) {

            if (pos + i == source.length()) {
                return false;
            }
            if (test.charAt(i) != source.charAt(pos+i)) {
                return false;
            }
        }
        return true;
    }

    public boolean ifNextSkip(char test) {
        return ifNextStringSkip(String.valueOf(test));
    }

    public boolean ifNextStringSkip(CharSequence test) {
        if (isNextString(test)) {
            pos += test.length();
            return true;
        }
        return false;
    }

    public StringParser skipWhiteSpace() {
        while(!isEnd() && Character.isWhitespace(getCurrentChar())){
            nextChar();
        }
        return this;
    }

    public StringParser skip(char c){
        if(isEnd()){
            return this;
        }
        if(c==getCurrentChar()){
            nextChar();
        }
        return this;
    }

    /**
     * Clamps the cursor to the source end.
     */
    public StringParser skip(int len){
        pos += len;
        if(pos>source.length()){
            pos = source.length();
        }
        return this;
    }

    /**
     * Debug view of up to five chars on either side of pos, with the current one in brackets: for
     * abcdef at pos 2 it prints ab[c]def. Positions outside the source are left out, and so would
     * be any '\0' char inside it.
     */
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        for(int i=-5;i<6;i++){
            int index = pos + i;
            char c = getChar(index);
            if(c>0) {
                if (index == pos) {
                    builder.append('[').append(c).append(']');
                } else {
                    builder.append(c);
                }
            }
        }
        return builder.toString();
    }

}
