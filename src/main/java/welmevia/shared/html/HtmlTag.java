/*
 * Tree of HTML elements rendered by toString: each node holds its tag name, attributes sorted by
 * name, and an ordered list of children that may be nested tags, strings or null. Adding a tag
 * child records this node as its parent, and addNamed also files it under a key for getNamed and
 * element lookups. Rendering recurses through each child's toString; attribute values are escaped,
 * while string children are written as given, which is what lets addSpace insert a literal entity.
 */
package welmevia.shared.html;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HtmlTag {
    private final List<Object> items = new LinkedList<>();
    /**
     * TreeMap keeps attributes in name order, so output does not depend on the order they were set
     * in; setting a name again replaces its value.
     */
    private final Map<String, Object> attributes = new TreeMap<>();
    private final Map<String, HtmlTag> namedItems = new TreeMap<>();
    private final String tag;
    /**
     * Controls what a null child renders as: "&nbsp;" when true, nothing when false.
     */
    private boolean padEmpty = true;
    private HtmlTag parent;

    public HtmlTag(String tag, Object... attributes) {
        this.tag = tag;
        // Attributes come as name, value pairs; an odd count throws IllegalArgumentException.
        if (attributes.length % 2 != 0)
            throw new IllegalArgumentException("Must be even attribute count");
        for (int i = 0; i < attributes.length - 1; i += 2) {
            attribute(attributes[i].toString(), attributes[i + 1]);
        }
    }

    public HtmlTag parent() {
        return parent;
    }

    public HtmlTag padEmpty(boolean padEmpty) {
        this.padEmpty = padEmpty;
        return this;
    }

    public HtmlTag attribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    public HtmlTag setClass(String cssClass) {
        return attribute("class", cssClass);
    }

    public HtmlTag setStyle(String value) {
        return attribute("style", value);
    }

    public HtmlTag setId(String value) {
        return attribute("id", value);
    }

    public HtmlTag setName(String value) {
        return attribute("name", value);
    }

    public HtmlTag newTag(String tag, Object... body) {
        HtmlTag newTag = new HtmlTag(tag);
        for (Object part : body) {
            newTag.add(part);
        }
        add(newTag);
        return newTag;
    }

    /**
     * Adds the child but returns this node, so calls chain on the parent:
     * tr.inlineTag("th","A").inlineTag("th","B") gives two sibling cells.
     */
    public HtmlTag inlineTag(String tag, Object... body) {
        newTag(tag, body);
        return this;
    }

    public HtmlTag br() {
        HtmlTag newTag = new HtmlTag("br");
        add(newTag);
        return this;
    }

    public HtmlTag newLink(String url, Object... params) {
        if (url.length() == 0)
            url = "?";
        StringBuilder builder = new StringBuilder(url);
        if (params.length % 2 != 0)
            throw new IllegalArgumentException("Must be even params count");
        for (int i = 0; i < params.length - 1; i += 2) {
            builder.append(params[i]).append("=").append(params[i + 1]).append("&");
        }
        HtmlTag tag = new HtmlTag("a").attribute("href", builder);
        add(tag);
        return tag;
    }

    /**
     * Unlike newLink, returns this node; the nested items become the link's children.
     */
    public HtmlTag link(String url, Object... nested) {
        HtmlTag tag = newLink(url);
        tag.add(nested);
        return this;
    }

    public HtmlTag addSpace() {
        return add("&nbsp;");
    }

    public HtmlTag add(Object... newItems) {
        for (Object item : newItems) {
            // A tag added to a second parent has its parent field repointed but stays in the first
            // parent's list as well.
            if (item instanceof HtmlTag) {
                ((HtmlTag)item).parent = this;
            }
            items.add(item);
        }
        return this;
    }

    public HtmlTag addNamed(String name, HtmlTag tag) {
        add(tag);
        // Reusing a name replaces only the lookup entry; the earlier tag stays among the children.
        namedItems.put(name, tag);
        return this;
    }

    public HtmlTag getNamed(String name) {
        return namedItems.get(name);
    }

    /**
     * Get-or-create keyed by the tag name, so element("head") called twice returns the same child.
     */
    public HtmlTag element(String tag) {
        HtmlTag elem = getNamed(tag);
        if (elem==null) {
            elem = new HtmlTag(tag);
            addNamed(tag, elem);
        }
        return elem;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<").append(tag);
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // A null attribute value renders as a bare name, e.g. attribute("checked", null) gives
            // " checked".
            if (entry.getValue() == null) {
                builder.append(" ").append(entry.getKey());
            } else {
                builder.append(" ").append(entry.getKey()).append("=\"")
                        .append(escapeAttribute(entry.getValue().toString())).append("\"");
            }
        }
        // No children gives a self-closing tag such as "<br/>"; one child stays on the same line;
        // several are each written on their own line, and the closing tag is followed by a
        // newline.
        if (items.isEmpty()) {
            builder.append("/>");
        } else if (items.size()==1) {
            // A single null item gives "<td>&nbsp;</td>" when padding is on, and "<td></td>" when
            // it is off.
            if (items.get(0)==null) {
                if (padEmpty)
                    builder.append(">&nbsp;</").append(tag).append(">");
                else
                    builder.append("></").append(tag).append(">");
            } else {
                builder.append(">").append(items.get(0)).append("</").append(tag).append(">");
            }
        } else {
            builder.append(">\n");
            for (Object item : items) {
                if (item == null) {
                    if (padEmpty)
                        builder.append("&nbsp;");
                } else {
                    builder.append(item);
                }
                builder.append("\n");
            }
            builder.append("</").append(tag).append(">\n");
        }
        return builder.toString();
    }

    private static String escapeAttribute(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
