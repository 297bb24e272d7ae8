/*
 * Builds a POST form that submits to "?" and lays its controls out in a table with class "table".
 * Each labelled add method appends a tr with the label in the first td and the control in the
 * second, in call order. addHidden puts a bare input straight into the table, and addButtons adds
 * a row whose single cell spans both columns. addCheckBoxes returns a CheckBoxBuilder bound to one
 * row's second cell, so several checkboxes share that row.
 */
package welmevia.shared.html;

public class HtmlFormTable extends HtmlTag {
    /**
     * The table every row goes into; created in the constructor and appended to the form there.
     */
    private final HtmlTag table;

    public HtmlFormTable() {
        super("form");
        attribute("method", "post").attribute("action", "?");
        table = newTag("table").setClass("table");
    }

    public HtmlFormTable(String name) {
        this();
        setName(name);
    }

    public HtmlTag addTextarea(String label, String name, Object value, int rows, int cols) {
        // Padding off: a null value renders as "<textarea ...></textarea>" instead of holding
        // "&nbsp;" as its text.
        HtmlTag input = new HtmlTag("textarea").padEmpty(false);
        input.setName(name);
        input.attribute("rows", rows);
        input.attribute("cols", cols);
        // The value becomes the textarea's text and string children are written into the markup as
        // given, so &, < and > are escaped here; "a<b" is stored as "a&lt;b".
        input.add(value == null ? null : escapeText(value.toString()));
        HtmlTag row = table.newTag("tr");
        row.attribute("valign", "top");
        row.newTag("td").newTag("label").add(label);
        row.newTag("td").add(input);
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

    public void addDropDown(String label, String name, Object selectedValue, Object... options) {
        HtmlTag selectTag = new HtmlTag("select");
        selectTag.setName(name);
        selectTag.attribute("size", 1);
        for (Object optionObj : options) {
            // Each option's toString is both the shown text and what is compared against
            // selectedValue; a null entry throws NullPointerException here.
            String option = optionObj.toString();
            HtmlTag optionTag = selectTag.newTag("option", option);
            if (selectedValue != null) {
                // Comparison is by string form, so selectedValue 3 matches option "3"; every
                // matching option is marked selected.
                if (option.equals(selectedValue.toString()))
                    optionTag.attribute("selected", "true");
            }
        }
        selectTag.setClass("form-control");
        HtmlTag row = table.newTag("tr");
        row.attribute("valign", "top");
        row.newTag("td").newTag("label").add(label);
        row.newTag("td").add(selectTag);
    }

    public HtmlTag addHidden(String name, Object value) {
        HtmlTag input = new HtmlTag("input");
        input.setName(name);
        input.attribute("type", "hidden");
        if (value!=null)
            input.attribute("value", value);
        table.add(input);
        return input;
    }

    /**
     * Inner class, so each builder belongs to a form instance; it holds one td and appends its
     * checkboxes to it.
     */
    public class CheckBoxBuilder {
        final HtmlTag td;

        public CheckBoxBuilder(HtmlTag td) {
            this.td = td;
        }

        public CheckBoxBuilder option(String name, boolean checked) {
            return option(name, name, checked);
        }

        public CheckBoxBuilder option(String name, String label, boolean isSet) {
            HtmlTag input = new HtmlTag("input");
            input.setName(name);
            input.attribute("type", "checkbox");
            if (isSet)
                input.attribute("checked", "true");
            // Each checkbox is a span with the label first and then the input, followed by a
            // non-breaking space that separates it from the next one.
            td.newTag("span").add(label).add(input);
            td.addSpace();
            return this;
        }
    }

    public CheckBoxBuilder addCheckBoxes(String label) {
        HtmlTag row = table.newTag("tr");
        row.attribute("valign", "top");
        row.newTag("td").newTag("label").add(label);
        HtmlTag td = row.newTag("td");
        return new CheckBoxBuilder(td);
    }

    public HtmlTag addInputText(String label, String name, Object value, int size) {
        return addInput("text", label, name, value, size).setClass("form-control");
    }

    public HtmlTag addInput(String type, String label, String name, Object value, int size) {
        HtmlTag input = new HtmlTag("input");
        input.setName(name);
        input.attribute("type", type);
        if (value!=null)
            input.attribute("value", value);
        input.attribute("size", size);
        input.setClass("form-control");
        HtmlTag row = table.newTag("tr");
        row.attribute("valign", "top");
        row.newTag("td").newTag("label").add(label);
        row.newTag("td").add(input);
        return input;
    }

    public void addButtons(String... nameValuePairs) {
        HtmlTag cell = table.newTag("tr").newTag("td").attribute("colspan", 2)
                .attribute("align", "center");
        // An odd count throws IllegalArgumentException; names sit at even indexes with their
        // values right after, so ("save","Save","cancel","Cancel") gives two submit inputs.
        if (nameValuePairs.length % 2 > 0)
            throw new IllegalArgumentException("Must be in pairs");
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            String name = nameValuePairs[i];
            String value = nameValuePairs[i + 1];
            cell.newTag("input").attribute("type", "submit").attribute("name", name)
                    .attribute("value", value).setClass("btn btn-default");
        }
    }
}
