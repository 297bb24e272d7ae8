/*
 * Builds a POST form that submits to "?" and appends each control directly as a child of the form,
 * in call order, with no table or label element around it. Textarea text is escaped for the
 * markup, and addButtons emits one submit input per name/value pair.
 */
package welmevia.shared.html;

public class HtmlFormTag extends HtmlTag {
    public HtmlFormTag() {
        super("form");
        attribute("method", "post").attribute("action", "?");
    }

    public HtmlFormTag(String name) {
        this();
        setName(name);
    }

    public HtmlTag addTextarea(String label, String name, Object value, int rows, int cols) {
        // Padding off, so a null value gives an open and close textarea tag pair rather than
        // "&nbsp;" as text.
        HtmlTag input = new HtmlTag("textarea").padEmpty(false);
        input.setName(name);
        input.attribute("rows", rows);
        input.attribute("cols", cols);
        // Escapes &, < and > because the text is written into the markup unchanged; "x & y"
        // becomes "x &amp; y".
        input.add(value == null ? null : escapeText(value.toString()));
        add(input);
        return input;
    }

    private static String escapeText(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public HtmlTag addInputText(String label, String name, Object value, int size) {
        return addInput("text", label, name, value, size);
    }

    public HtmlTag addInput(String type, String label, String name, Object value, int size) {
        HtmlTag input = new HtmlTag("input");
        input.setName(name);
        input.attribute("type", type);
        if (value != null)
            input.attribute("value", value);
        input.attribute("size", size);
        add(input);
        return input;
    }

    public void addButtons(String... nameValuePairs) {
        // An odd count throws before any input is added.
        if (nameValuePairs.length % 2 > 0)
            throw new IllegalArgumentException("Must be in pairs");
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            String name = nameValuePairs[i];
            String value = nameValuePairs[i + 1];
            newTag("input").attribute("type", "submit").attribute("name", name)
                    .attribute("value", value);
        }
    }
}
