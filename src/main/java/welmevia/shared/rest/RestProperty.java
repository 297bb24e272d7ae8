/*
 * Leaf REST node for a single property. The final handle method routes each request by method: GET
 * tokens go to fetch, all others go to save along with the payload. Subclasses therefore only
 * supply fetch and save. Unlike RestResource, handle never inspects the remaining path tokens, so
 * nested paths are not walked here.
 */
package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeSource;

import org.jetbrains.annotations.NotNull;

public abstract class RestProperty implements RestNode {
    @Override
    public String toString() {
        return String.format("Property(%s)",getSingleName());
    }

    /**
     * All implementors handle fetching and saving by default.
     */
    @Override
    @NotNull
    public final SNode handle(@NotNull SNodeBuilder builder, @NotNull RestRequestContext context, @NotNull RequestToken token, @NotNull SMap params, @NotNull SNodeSource payload) throws Exception {
        SNode result;
        // Any non-GET request, not only POST, lands in save; the payload reaches only save, since
        // fetch takes none.
        if(token.isGet()) {
            result = fetch(context, builder, token, params);
        } else {
            result = save(context,builder, token, params, payload);
        }
        return result;
    }

    /**
     * Fetches the property for a particular context.
     */
    public abstract SNode fetch(@NotNull RestRequestContext context, @NotNull SNodeBuilder builder, @NotNull RequestToken token, @NotNull SMap params) throws Exception;

    /**
     * Saves the property for a particular context.
     */
    public abstract SNode save(@NotNull RestRequestContext context, @NotNull SNodeBuilder builder, @NotNull RequestToken token, @NotNull SMap params, @NotNull SNodeSource payload) throws Exception;
}
