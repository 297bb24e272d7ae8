/*
 * Stand-in for android.syncml.pim.vcard.VCardParser (Android's vCard parser, not served by any
 * package registry). Written from the project's caller (vcard.AndriodVCardParser): a small vCard
 * 2.1 / 3.0 / 4.0 parser. It unfolds continued lines, reads each "[group.]NAME;params:value" line
 * of every BEGIN:VCARD ... END:VCARD block, splits the value into its ';'-separated parts, decodes
 * QUOTED-PRINTABLE parts in the given (or the property's CHARSET) charset, unescapes "\;", "\,",
 * "\\" and "\n", and reports every card and property to a VDataBuilder.
 */
package android.syncml.pim.vcard;

import android.syncml.pim.PropertyNode;
import android.syncml.pim.VDataBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VCardParser {

    /**
     * Parses every card of text into builder. Returns false when the text holds no complete card
     * or a card is left open at the end; a malformed line throws VCardException.
     */
    public boolean parse(String text, String charset, VDataBuilder builder) throws VCardException {
        boolean inCard = false;
        int cards = 0;
        for (String line : unfold(text)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            final int colon = indexOutsideQuotes(line, ':', 0);
            if (colon < 0) {
                throw new VCardException("Malformed vCard line: " + line);
            }
            final List<String> nameAndParams = splitOutsideQuotes(line.substring(0, colon), ';');
            String name = nameAndParams.get(0).trim();
            name = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
            final String value = line.substring(colon + 1);

            if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
                if (inCard) {
                    throw new VCardException("BEGIN:VCARD inside a card");
                }
                builder.startRecord();
                inCard = true;
                continue;
            }
            if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
                if (!inCard) {
                    throw new VCardException("END:VCARD without BEGIN:VCARD");
                }
                builder.endRecord();
                inCard = false;
                cards++;
                continue;
            }
            if (!inCard) {
                throw new VCardException("Property outside a card: " + line);
            }
            builder.addProperty(toProperty(name, nameAndParams.subList(1, nameAndParams.size()), value, charset));
        }
        return !inCard && cards > 0;
    }

    private static PropertyNode toProperty(String name, List<String> params, String value, String defaultCharset)
            throws VCardException {
        final PropertyNode node = new PropertyNode();
        node.propName = name;
        String encoding = null;
        String charset = defaultCharset;
        for (String param : params) {
            final int eq = param.indexOf('=');
            if (eq < 0) {
                // vCard 2.1 bare parameters: an encoding or a type
                final String bare = param.trim().toUpperCase(Locale.ROOT);
                if (bare.equals("QUOTED-PRINTABLE") || bare.equals("BASE64")
                        || bare.equals("8BIT") || bare.equals("7BIT")) {
                    encoding = bare;
                } else if (!bare.isEmpty()) {
                    node.paramMap_TYPE.add(bare);
                }
                continue;
            }
            final String key = param.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            final String paramValue = unquote(param.substring(eq + 1).trim());
            if (key.equals("TYPE")) {
                for (String type : splitOutsideQuotes(paramValue, ',')) {
                    if (!type.trim().isEmpty()) {
                        node.paramMap_TYPE.add(unquote(type.trim()).toUpperCase(Locale.ROOT));
                    }
                }
            } else if (key.equals("ENCODING")) {
                encoding = paramValue.toUpperCase(Locale.ROOT);
            } else if (key.equals("CHARSET")) {
                charset = paramValue;
            }
        }

        if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            node.propValue_vector.add(value.replaceAll("\\s", ""));
            return node;
        }
        final boolean quotedPrintable = "QUOTED-PRINTABLE".equals(encoding);
        for (String part : splitUnescaped(value)) {
            if (quotedPrintable) {
                part = decodeQuotedPrintable(part, charset);
            }
            node.propValue_vector.add(unescape(part));
        }
        return node;
    }

    /**
     * Joins folded lines (a line starting with a space or tab continues the one before, less that
     * character) and quoted-printable soft line breaks (a QUOTED-PRINTABLE line ending in '=').
     */
    private static List<String> unfold(String text) {
        final List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        for (String raw : text.split("\r\n|\r|\n", -1)) {
            if (current != null && isSoftBreak(current)) {
                current.setLength(current.length() - 1);
                current.append(raw);
            } else if (current != null && !raw.isEmpty() && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')) {
                current.append(raw, 1, raw.length());
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(raw);
            }
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static boolean isSoftBreak(StringBuilder line) {
        if (line.length() == 0 || line.charAt(line.length() - 1) != '=') {
            return false;
        }
        final String text = line.toString();
        final int colon = indexOutsideQuotes(text, ':', 0);
        return colon >= 0 && text.substring(0, colon).toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE");
    }

    private static int indexOutsideQuotes(String text, char wanted, int from) {
        boolean quoted = false;
        for (int i = from; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == wanted && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitOutsideQuotes(String text, char separator) {
        final List<String> parts = new ArrayList<String>();
        int start = 0;
        int at;
        while ((at = indexOutsideQuotes(text, separator, start)) >= 0) {
            parts.add(text.substring(start, at));
            start = at + 1;
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static String unquote(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /** Splits at every ';' not escaped by a backslash; escapes stay for unescape. */
    private static List<String> splitUnescaped(String value) {
        final List<String> parts = new ArrayList<String>();
        final StringBuilder part = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                part.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts;
    }

    private static String unescape(String value) {
        final StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                final char next = value.charAt(++i);
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String decodeQuotedPrintable(String value, String charset) throws VCardException {
        final Charset cs;
        try {
            cs = Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            throw new VCardException("Unknown charset: " + charset);
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); ) {
            final int c = value.codePointAt(i);
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                final byte[] raw = new String(Character.toChars(c)).getBytes(cs);
                bytes.write(raw, 0, raw.length);
                i += Character.charCount(c);
            }
        }
        return new String(bytes.toByteArray(), cs);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
