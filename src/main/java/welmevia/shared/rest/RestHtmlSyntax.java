/*
 * Wraps another serializer syntax so a model is rendered as an HTML page for browsing a REST
 * service: an upper block built from the model, then the nested syntax's own output, HTML-escaped
 * inside a pre block. Maps become posting forms with a text input per plain value, lists become
 * one table per map item or one line per other item, and a single value becomes a link. Keys
 * starting with "rest." are treated as service metadata, not editable fields, and the resources
 * entry is rendered as links. Deserialization is passed straight to the nested syntax, so only
 * output differs.
 */
package welmevia.shared.rest;

import welmevia.shared.io.MimeType;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModelMap;
import welmevia.shared.rest.RestConstants.PropertyKey;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.util.regex.Pattern;

/**
 * Assigns special processing to model output to make it more like a "web service"
 * than a generic model.
 */
public class RestHtmlSyntax implements SerializerSyntax {
    public static final String NAME = "rest";
    /**
     * Marks a parameter description as not editable; word boundaries mean "readonly id" matches in
     * any case, while "ReadOnlyness" does not because a word character follows.
     */
    public static final Pattern INPUT_PATTERN = Pattern.compile("\\bReadOnly\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Produces the raw text shown under the HTML view and does all parsing for this syntax.
     */
    private final SerializerSyntax nested;

    public RestHtmlSyntax(SerializerSyntax nested) {
        this.nested = nested;
    }

    @Override
    public String getShortName() {
        return NAME;
    }

    @Override
    public String serialize(SModel model) {
        // A null model yields an empty string rather than an empty page.
        if (SModel.isNull(model)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<html><body>");

        builder.append("<div style=\"display: inline-block;\">");
        if (model instanceof SModelMap) {
            SModelMap map = (SModelMap)model;

            // A map with a parameters entry is treated as a documented endpoint: its documentation
            // text first, then one form row per parameter showing that parameter's description.
            if (map.hasKey(PropertyKey.PARAMETERS)) {
                String docs = map.get(PropertyKey.DOC).getStringValue();
                if (StringUtil.isNotEmptyTrim(docs)) {
                    builder.append("<h2>Documentation</h2><p>").append(encode(docs)).append("</p>");
                }

                builder.append("<form method=\"post\">");

                // The parameters entry must be a map; any other model type makes this cast throw
                // ClassCastException.
                SModelMap paramMap = (SModelMap)map.get(PropertyKey.PARAMETERS);

                printResouceName(builder, paramMap);

                builder.append("<table  border=\"0\">");
                for (SModelMap.Entry entry : paramMap.entries()) {
                    // The resources entry is printed as links and skips the input logic below.
                    if (PropertyKey.RESOURCES.equals(entry.getKey())) {
                        builder.append("<tr><td align=\"right\" valign=\"top\">Resources</td><td>");
                        printResources(builder, entry.getModel());
                        builder.append("</td></tr>");
                        continue;
                    }

                    String itemStr = entry.getModel().getStringValue();
                    // Metadata keys and ReadOnly parameters get an empty middle cell instead of an
                    // input, so they are shown but not submitted. For example key "limit" with
                    // description "Max rows" gets an input, while key "id" with "ReadOnly id" does
                    // not.
                    if (entry.getKey().startsWith("rest.") || INPUT_PATTERN.matcher(itemStr).find()) {
                        builder.append(String.format("<tr><td align=\"right\" valign=\"top\">%1$s</td><td></td><td>%2$s</td></tr>", encode(entry.getKey()), encode(itemStr)));
                    } else {
                        builder.append(String.format("<tr><td align=\"right\" valign=\"top\">%1$s</td><td><input type=\"text\" name=\"%1$s\"/></td><td>%2$s</td></tr>", encode(entry.getKey()), encode(itemStr)));
                    }
                }
                builder.append("</table>");
                builder.append("<input type=\"submit\"/></form>");
            } else {
                // Without a parameters entry the map itself is the editable resource: plain
                // non-metadata values become prefilled inputs, everything else is dumped as
                // indented text.
                builder.append("<form method=\"post\">");

                printResouceName(builder, map);

                builder.append("<table  border=\"0\">");
                for (SModelMap.Entry entry : map.entries()) {
                    if (PropertyKey.RESOURCES.equals(entry.getKey())) {
                        builder.append("<tr><td align=\"right\" valign=\"top\">Resources</td><td>");
                        printResources(builder, entry.getModel());
                        builder.append("</td></tr>");
                    } else if (!entry.getKey().startsWith("rest.") && entry.getModel().isValue()) {
                        String value = entry.getModel().getStringValue();
                        value = StringUtil.ifEmpty(value, "");
                        // Double quotes in the value become single quotes before encoding, so a
                        // value a"b" is prefilled as a'b'.
                        builder.append(String.format("<tr><td align=\"right\" valign=\"top\">%1$s</td><td><input type=\"text\" name=\"%1$s\"/ value=\"%2$s\"></td></tr>", encode(entry.getKey()), encode(value.replaceAll("\"", "'"))));
                    } else {
                        // Metadata keys and nested maps or lists land here and are shown read-only
                        // through the text dump.
                        builder.append(String.format("<tr><td align=\"right\" valign=\"top\">%1$s</td><td>", encode(entry.getKey())));
                        printAsData(builder, entry.getModel());
                        builder.append("</td></tr>");
                    }
                }
                builder.append("</table>");

                builder.append("<input type=\"submit\"/></form>");
            }
        } else if (model instanceof SModelList) {
            // Lists are shown read-only: no form is emitted, and metadata keys other than
            // resources are dropped entirely.
            for (SModel item : (SModelList)model) {
                if (item instanceof SModelMap) {
                    SModelMap map = (SModelMap)item;

                    printResouceName(builder, map);

                    builder.append("<table  border=\"0\">");
                    for (SModelMap.Entry entry : map.entries()) {
                        if (PropertyKey.RESOURCES.equals(entry.getKey())) {
                            builder.append("<tr><td align=\"right\" valign=\"top\">Resources</td><td>");
                            printResources(builder, entry.getModel());
                            builder.append("</td></tr>");
                        } else if (!entry.getKey().startsWith("rest.")) {
                            if (entry.getModel().isValue()) {
                                String value = entry.getModel().getStringValue();
                                value = StringUtil.ifEmpty(value, "");
                                builder.append(String.format("<tr><td align=\"right\" valign=\"top\">%1$s</td><td>%2$s</td></tr>", encode(entry.getKey()), encode(value)));
                            } else {
                                builder.append(String.format("<tr><td align=\"right\" valign=\"top\">%1$s</td><td>", encode(entry.getKey())));
                                printAsData(builder, entry.getModel());
                                builder.append("</td></tr>");
                            }
                        }
                    }
                    builder.append("</table>");
                } else {
                    // Items that are not maps print as a single line from their string form.
                    builder.append("- ").append(encode(String.valueOf(item))).append("<br/>");
                }
            }
        } else if (model.isValue()) {
            // A lone value is treated as a URL and becomes a link pointing at its own text.
            builder.append(String.format("<a href=\"%1$s\">%1$s</a>", encode(model.getStringValue())));
        } else {
            throw new IllegalStateException("Unexpected element of type " + model.getClass().getSimpleName());
        }

        builder.append("</div>");

        // The second block shows the nested syntax's serialization; encoding it keeps any markup
        // in that output from being interpreted by the browser.
        builder.append("<div style=\"display:block;margin-top: 20px; vertical-align:top;overflow-x:scroll;background:#FFFFCC; box-shadow: 10px 10px 5px #aaa;\"><pre>");

        builder.append(StringUtil.htmlEncode(nested.serialize(model)));

        builder.append("</pre></div>");

        builder.append("</body></html>");

        return builder.toString();
    }

    /**
     * Adds a heading from the resource-name entry only when that value is non-empty.
     */
    private void printResouceName(StringBuilder builder, SModelMap map) {
        String resourceName = map.get(PropertyKey.RESOURCE_NAME).getStringValue();
        if (StringUtil.isNotEmpty(resourceName)) {
            builder.append("<h2>").append(encode(resourceName)).append("</h2>");
        }
    }

    private void printAsData(StringBuilder builder, SModel model) {
        builder.append("<pre>");
        _printAsData(builder, 0, model);
        builder.append("</pre>");
    }

    /**
     * Recursively writes maps and lists as "key:" lines indented two spaces per depth, with list
     * items numbered from 1. For example map {a:1, b:[x]} at depth 0 gives "a:" with its debug
     * value, then "b:" on its own line and "  1:" with x's debug value beneath it.
     */
    private void _printAsData(StringBuilder builder, int depth, SModel model) {
        if (model instanceof SModelMap) {
            for (SModelMap.Entry entry : ((SModelMap)model).entries()) {
                if (PropertyKey.RESOURCES.equals(entry.getKey())) {
                    builder.append(StringUtil.repeat("  ", depth)).append(encode(entry.getKey())).append(":");
                    // Resource links are indented one level deeper and end in br tags instead of
                    // newlines.
                    printResources(builder, depth+1, entry.getModel());
                } else {
                    builder.append(StringUtil.repeat("  ", depth)).append(encode(entry.getKey())).append(":");
                    if (entry.getModel().isValue()) {
                        String value = StringUtil.toStringDebug(entry.getModel().toRaw());
                        builder.append(encode(value)).append("\n");
                    } else {
                        builder.append("\n");
                        _printAsData(builder, depth+1, entry.getModel());
                    }
                }
            }
        } else if (model instanceof SModelList) {
            int i = 0;
            for (SModel item : (SModelList)model) {
                i++;
                builder.append(StringUtil.repeat("  ", depth)).append(i).append(":");
                if (item.isValue()) {
                    String value = StringUtil.toStringDebug(item.toRaw());
                    builder.append(encode(value)).append("\n");
                } else {
                    builder.append("\n");
                    _printAsData(builder, depth+1, item);
                }
            }
        } else if (model.isValue()) {
            String value = StringUtil.toStringDebug(model.toRaw());
            builder.append(encode(value)).append("\n");
        } else {
            // Reached only for a model that is neither map, list nor value.
            throw new IllegalStateException("Unexpected element of type " + model.getClass().getSimpleName());
        }
    }

    /**
     * Renders a map as one form with a field set per entry, a list as its items separated by
     * horizontal rules (recursing per item), and a value as a link; null models add nothing.
     */
    private void serializeItem(StringBuilder builder, SModel model) {
        if (model == null || model.isNull()) {
            return;
        }

        if (model instanceof SModelMap) {
            builder.append("<form method=\"post\">");
            for (SModelMap.Entry entry : ((SModelMap)model).entries()) {
                serializeInForm(builder, entry.getKey(), entry.getModel());
            }
            builder.append("<input type=\"submit\"/></form>");
        } else if (model instanceof SModelList) {
            SModelList list = (SModelList)model;
            for (SModel innerModel : list) {
                builder.append("<hr/>");
                serializeItem(builder, innerModel);
            }
        } else if (model.isValue()) {
            builder.append(String.format("<a href=\"%1$s\">%1$s</a>", encode(model.getStringValue())));
        }
    }

    private void printResources(StringBuilder builder, SModel model) {
        printResources(builder, 0, model);
    }

    /**
     * Each resources entry becomes a link whose target is the entry's value and whose text is its
     * key; a model that is not a map makes the cast throw ClassCastException.
     */
    private void printResources(StringBuilder builder, int depth, SModel model) {
        for (SModelMap.Entry entry : ((SModelMap)model).entries()) {
            String value = entry.getModel().getStringValue();
            builder.append(StringUtil.repeat("  ", depth));
            builder.append(String.format("<a href=\"%s\">%s</a><br/>", encode(value), encode(entry.getKey())));
        }
    }

    /**
     * Flattens nested maps and lists into flat form fields: a map key becomes a bold heading and
     * its children keep their own keys, while list items get indexed names. For example key "tags"
     * holding [a, b] yields inputs named tags[0] and tags[1].
     */
    private void serializeInForm(StringBuilder builder, String key, SModel model) {
        if (PropertyKey.RESOURCES.equals(key)) {
            for (SModelMap.Entry entry : ((SModelMap)model).entries()) {
                String value = entry.getModel().getStringValue();
                builder.append(String.format("<a href=\"%s\">%s</a><br/>", encode(value), encode(entry.getKey())));
            }
        } else if (model instanceof SModelMap) {
            builder.append(String.format("<b>%s</b><br/>", encode(key)));
            for (SModelMap.Entry entry : ((SModelMap)model).entries()) {
                serializeInForm(builder, entry.getKey(), entry.getModel());
            }
        } else if (model instanceof SModelList) {
            int i = 0;
            for (SModel innerModel : (SModelList)model) {
                serializeInForm(builder, key + "[" + i + "]", innerModel);
                i++;
            }
        } else if (model.isValue()) {
            // This prefix test has no dot, so any key beginning with "rest" is shown as plain text
            // rather than an input.
            if (key.startsWith("rest")) {
                builder.append(String.format("<b>%s:</b>%s<br/>", encode(key), encode(model.getStringValue())));
            } else {
                builder.append(String.format("<label for=\"%1$s\">%1$s</label><input type=\"text\" name=\"%1$s\" value=\"%2$s\"/><br/>", encode(key), encode(model.getStringValue())));
            }
        } else {
            throw new IllegalStateException("Cannot handle type: " + model.getClass().getSimpleName());
        }
    }

    /**
     * String.valueOf turns a null into the text "null"; quotes are then replaced by entities so
     * the result can sit inside a quoted attribute value.
     */
    private static String encode(String text) {
        return StringUtil.htmlEncode(String.valueOf(text)).replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public SModel deserialize(String input) throws TransformException {
        // Parsing is unchanged by this wrapper.
        return nested.deserialize(input);
    }

    @Override
    public MimeType getMimeType() {
        // The result is labelled as HTML whatever type the nested syntax produces.
        return MimeType.TEXT_HTML;
    }

}
