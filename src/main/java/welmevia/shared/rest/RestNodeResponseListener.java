/*
 * Callback contract for the outcome of a handled request: it receives either the response node or
 * the failure cause, together with the builder, context, token, parameters and payload of that
 * same request.
 */
package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Notified with the response or the error of a handled request.
 */
public interface RestNodeResponseListener {
    /**
     * Both response and cause are nullable, so implementations must cope with either being absent;
     * they may return null and may throw.
     */
    @Nullable
    SNode onResponse(@Nullable SNode response
            , @Nullable Exception cause
            , @NotNull SNodeBuilder builder
            , @NotNull RestRequestContext context
            , @NotNull RequestToken token
            , @NotNull SMap parameters, @NotNull SNodeSource payload) throws Exception;
}
