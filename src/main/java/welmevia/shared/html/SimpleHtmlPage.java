/*
 * Streams an HTML page straight to a PrintWriter as its methods are called, so output order is
 * call order. The constructor writes "<html>", head() opens a head section the caller ends with
 * HtmlHead.close(), and the first body content method writes "<body>" once through ensureBodyTag.
 * HtmlList writes its opening tag when made and needs close() before later content. Text and Link
 * are standalone values whose toString yields markup to pass into the page methods, and close()
 * writes the matching end tags.
 */
package welmevia.shared.html;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

public class SimpleHtmlPage {
    private final PrintWriter writer;
    /**
     * Set once by ensureBodyTag; close() reads it to decide whether "</body>" is needed.
     */
    private boolean bodyStarted = false;

    public SimpleHtmlPage(OutputStream stream) {
        this(new OutputStreamWriter(stream));
    }

    public SimpleHtmlPage(Writer writer) {
        this(new PrintWriter(writer));
    }

    public SimpleHtmlPage(PrintWriter writer) {
        this.writer = writer;
        writer.printf("<html>");
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public HtmlHead head() {
        return new HtmlHead();
    }

    public class HtmlHead {
        public HtmlHead() {
            writer.printf("<head>%n");
        }

        public HtmlHead title(Object title, Object... args) {
            writer.printf("<title>%s</title>%n", format(title, args));
            return this;
        }

        public HtmlHead autoRefresh(int seconds) {
            writer.printf("<meta http-equiv=\"refresh\" content=\"%d\">%n", seconds);
            return this;
        }

        public void close() {
            writer.printf("</head>%n");
        }
    }

    /**
     * Called by h1, newline, paragraph and the list methods; print and printf write without
     * opening the body.
     */
    private void ensureBodyTag() {
        if (!bodyStarted) {
            writer.printf("<body>%n");
            bodyStarted = true;
        }
    }

    public void h1(Object heading, Object... args) {
        ensureBodyTag();
        writer.printf("<h1>%s</h1>%n", format(heading, args));
    }

    public void newline() {
        ensureBodyTag();
        writer.printf("<br/>%n");
    }

    public void print(String html) {
        writer.print(html);
    }

    public void printf(String format, Object... args) {
        writer.printf(format, args);
    }

    public void paragraph(Object text, Object... args) {
        ensureBodyTag();
        writer.printf("<p>");
        // The text goes through print rather than printf, so a % in the formatted result is not
        // read as a format code.
        writer.print(format(text, args));
        writer.printf("</p>%n");
    }

    /**
     * Writes end tags only; flushing and closing the writer are left to the caller.
     */
    public void close() {
        if (bodyStarted)
            writer.printf("</body></html>%n");
        else
            writer.printf("</html>%n");
    }

    public HtmlList listOrder() {
        ensureBodyTag();
        return new HtmlList("ol");
    }

    public HtmlList listUnorder() {
        ensureBodyTag();
        return new HtmlList("ul");
    }

    public class HtmlList {
        private final String tag;

        public HtmlList(String tag) {
            this.tag = tag;
            writer.printf("<%s>%n", tag);
        }

        public HtmlList item(Object text, Object... args) {
            String formatted = format(text, args);
            writer.printf("<li>%s</li>%n", formatted);
            return this;
        }

        public void close() {
            writer.printf("</%s>%n", tag);
        }
    }

    /**
     * A null object gives "null"; with no args the text is used as is, so "50%" stays "50%", while
     * ("%d rows", 3) gives "3 rows".
     */
    private static String format(Object obj, Object... args) {
        if (obj == null)
            return "null";
        if (args.length == 0)
            return obj.toString();
        else
            return String.format(obj.toString(), args);
    }

    public static class Text {
        private String text;
        private String color = null;

        public Text(Object text, Object... args) {
            String formatted = format(text, args);
            this.text = formatted;
        }

        public Text color(String color) {
            this.color = color;
            return this;
        }

        @Override
        public String toString() {
            // Only the color is escaped; the text is inserted as given, so it may carry markup.
            if (color == null)
                return text;
            else
                return String.format("<span style=\"color:%s\">%s</span>", escapeAttribute(color), text);
        }
    }

    public static class Link {
        private String href;
        private String text;

        /**
         * The formatted string is both href and default link text; href is escaped on output and
         * text is not, so "a?x=1&y=2" renders as href "a?x=1&amp;y=2" around the unchanged text.
         */
        public Link(String format, Object... args) {
            href = format(format, args);
            text = href;
        }

        public Link text(String format, Object... args) {
            text = format(format, args);
            return this;
        }

        @Override
        public String toString() {
            return String.format("<a href=\"%s\">%s</a>", escapeAttribute(href), text);
        }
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
