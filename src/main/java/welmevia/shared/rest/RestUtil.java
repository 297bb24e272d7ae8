package welmevia.shared.rest;

import java.util.List;

public class RestUtil {

    /**
     * Finds the first match in the list
     *
     *
     * @param nodes
     * @param name
     * @return
     */
    public static RestNode findMatch(List<RestNode> nodes, String name) {
        // The first match wins, so list order decides. Null is returned for an empty list or no
        // match.
        for(RestNode node: nodes) {
            if (node.isNameMatch(name)) return node;
        }

        return null;
    }
}
