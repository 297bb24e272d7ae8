/*
 * Serves GET /.debug/config as an HTML table of the configuration. Each call obtains the ConfigSet
 * from the factory source through a ClosableSet, which is closed in the finally block. It then
 * walks the set in flattened form: each group becomes a heading row and each property a name/value
 * row, with all text HTML-escaped. A DiTransientException while obtaining the config is rethrown
 * as a FatalException.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.config.ConfigSet;
import welmevia.shared.config.ConfigSetVisitor;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.rmi.RmiInterface;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiMethod;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.InstanceFactory;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * HTTP debugging interface to print the config
 */
@RmiInterface
public class RmiDebugConfig {
    private final FactorySource<ConfigSet> configSetFactorySource;

    public RmiDebugConfig(ConfigSet configSet) {
        // Wraps a fixed ConfigSet in an InstanceFactory so that both constructors share the
        // factory-source path.
        this(new InstanceFactory(configSet));
    }

    public RmiDebugConfig(FactorySource<ConfigSet> configSetFactorySource) {
        this.configSetFactorySource = configSetFactorySource;
    }

    @RmiMethod("GET:/.debug/config")
    public void printConfig(@RmiMessage OutputStreamMessage message) throws IOException {
        // The ClosableSet scopes whatever getInstance creates to this request. The finally block
        // closes it on normal completion, on the early return and on an exception.
        ClosableSet closableSet = new ClosableSet(getClass(), "printConfig");
        try {
            PrintWriter output = new PrintWriter(message.openOutputStream());

            ConfigSet configSet = closableSet.getInstance(configSetFactorySource);
            // A null config produces a single heading instead of a table. The flush is needed
            // before returning because the PrintWriter buffers its output and is never closed.
            if(configSet == null) {
                output.println("<h2>No config found</h2>");
                output.flush();
                return;
            }
            output.println("<table border=1 cellspacing=0 width=100%>");
            configSet.acceptVisitorFlattened(new ConfigSetVisitor() {
                @Override
                public void visitConfigSet(ConfigSet configSet) {

                }

                @Override
                public void visitGroup(String groupName) {
                    output.println("<tr><th colspan=2 align=\"left\"><h2><b>" + escapeHtml(groupName) + "</b></h2></th></tr>");
                }

                @Override
                public void visitProperty(ConfigSet configSet, String groupName, String itemName, String value) {
                    // Values longer than 100 characters are shown in a three-row textarea. For
                    // example, a 150-character value goes into the textarea and a 100-character
                    // value into a plain cell. A null value skips this branch, and because
                    // escapeHtml returns null, printf prints the text null.
                    if (value != null && value.length() > 100) {
                        output.printf("<tr><td>%s</td><td><textarea rows=\"3\" cols=\"100\">%s</textarea></td></tr>%n", escapeHtml(itemName), escapeHtml(value));
                    } else {
                        output.printf("<tr><td>%s</td><td>%s</td></tr>%n", escapeHtml(itemName), escapeHtml(value));
                    }
                }
            });
            output.println("</table>");
            output.flush();
        } catch (DiTransientException e) {
            throw new FatalException(e);
        } finally {
            closableSet.close();
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities and returns null for null input.
     * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
