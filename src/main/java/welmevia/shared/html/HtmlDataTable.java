/*
 * Builds an HTML table one cell at a time, wrapping cells into rows by the column count that the
 * header calls record. Header methods add th cells to a single header row and raise headerCount.
 * cell() appends td cells to the current row and opens a fresh tr once cellCount reaches
 * headerCount. setColumnCountNoHeaders sets that count without any header row.
 */
package welmevia.shared.html;

public class HtmlDataTable extends HtmlTag {
    private HtmlTag currentRow;
    private HtmlTag header;
    /**
     * Number of columns; cell() uses it as the row width.
     */
    private int headerCount = 0;
    private int cellCount = 0;

    public HtmlDataTable(Object... attributes) {
        super("table", attributes);
    }

    /**
     * Resets headerCount to 0, so a new header row restarts the column count.
     */
    public HtmlTag newHeaderRow() {
        headerCount = 0;
        header = new HtmlTag("tr");
        add(header);
        return header;
    }

    public HtmlDataTable header(String... names) {
        if (header == null)
            newHeaderRow();
        for (String name : names) {
            headerCount++;
            header.inlineTag("th", name);
        }
        return this;
    }

    public HtmlTag addHeader(String body) {
        if (header==null)
            newHeaderRow();
        headerCount++;
        if (body==null)
            return header.newTag("th");
        return header.newTag("th", body);
    }

    public HtmlTag addHeader() {
        return addHeader(null);
    }

    /**
     * Nulls header, so a later header() or addHeader() call opens a new header row and resets this
     * count to 0.
     */
    public HtmlDataTable setColumnCountNoHeaders(int columns) {
        header = null;
        headerCount = columns;
        return this;
    }

    public HtmlDataTable headers(Iterable<?> names) {
        for (Object name : names) {
            // A null name becomes "&nbsp;" so the header cell is not empty.
            header(name == null ? "&nbsp;" : name.toString());
        }
        return this;
    }

    public HtmlTag newRow(String cssClass) {
        cellCount = 0;
        currentRow = new HtmlTag("tr");
        currentRow.setClass(cssClass);
        add(currentRow);
        return currentRow;
    }

    public HtmlTag newRow() {
        cellCount = 0;
        currentRow = new HtmlTag("tr");
        add(currentRow);
        return currentRow;
    }

    public HtmlTag cell(Object... items) {
        if (currentRow == null)
            newRow();
        // Example: after header("A","B","C") headerCount is 3, so the fourth cell finds cellCount
        // 3 and starts a second row; with headerCount 0 every cell gets a row of its own.
        if (cellCount >= headerCount) {
            newRow();
        }
        cellCount++;
        HtmlTag td = new HtmlTag("td");
        for (Object item : items) {
            td.add(item);
        }
        td.attribute("valign", "top");
        currentRow.add(td);
        return td;
    }

    public HtmlTag cellLeft(Object... items) {
        HtmlTag td = cell(items);
        td.attribute("align", "left");
        return td;
    }

    public HtmlTag cellRight(Object... items) {
        HtmlTag td = cell(items);
        td.attribute("align", "right");
        return td;
    }
}
