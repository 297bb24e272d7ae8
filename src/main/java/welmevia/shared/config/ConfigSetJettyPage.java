/*
 * Serves an HTML page that lists every key in a ConfigSet chain with its resolved value. The
 * handler gets a writer from JettyUtil and writes an optional title into the head and as a
 * heading. It then prints the keys, sorted, inside a pre block.
 */
package welmevia.shared.config;

import welmevia.shared.html.SimpleHtmlPage;
import welmevia.shared.jetty.JettyHandler;
import welmevia.shared.jetty.JettyUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public class ConfigSetJettyPage implements JettyHandler{

    private final ConfigSet map;
    private String title = null;

    public ConfigSetJettyPage(ConfigSet map){
        this.map = map;
    }

    /**
     * Fluent setter that returns this for chaining.
     */
    public ConfigSetJettyPage title(String title){
        this.title = title;
        return this;
    }

    @Override
    public void handleJettyRequest(String target, Request request, Response response) throws Exception {

        Writer writer = JettyUtil.prepareHtmlWriter(request,response);

        SimpleHtmlPage page = new SimpleHtmlPage(writer);

        if(this.title != null){
            page.head().title(this.title).close();
            page.h1(this.title);
        }

        Collection<String> keySet = map.getKeys();
        List<String> keys = new ArrayList<String>(keySet);
        Collections.sort(keys);

        page.printf("<pre>%n");
        for(String key : keys){
            // Values come from getString with a null default, so they are interpolated, blank ones
            // print as "null", and each blank key is logged once.
            page.printf("%s=%s%n", escapeHtml(key), escapeHtml(map.getString(key,null)));
        }
        page.printf("</pre>%n");
    }

    // Config keys and values are raw text; escape them before writing into the page
    private static String escapeHtml(String text){
        if(text == null)
            return null;
        // Ampersands are replaced first, so the entities added afterwards are not escaped a second
        // time.
        return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }
}
