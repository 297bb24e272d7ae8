/*
 * Anchor whose href is the URL followed by name=value& for each parameter pair; an empty URL
 * becomes "?", so ("", "id", 5) gives "?id=5&", escaped to "?id=5&amp;" when rendered.
 */
package welmevia.shared.html;

public class HtmlLink extends HtmlTag {
    public HtmlLink(String url, Object... params) {
        super("a");
        if (url.length() == 0)
            url = "?";
        StringBuilder builder = new StringBuilder(url);
        if (params.length % 2 != 0)
            throw new IllegalArgumentException("Must be even params count");
        for (int i = 0; i < params.length - 1; i += 2) {
            builder.append(params[i]).append("=").append(params[i + 1]).append("&");
        }
        attribute("href", builder);
    }
}
