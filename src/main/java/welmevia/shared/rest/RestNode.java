package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeSource;

import org.jetbrains.annotations.NotNull;

public interface RestNode {
    SNode handle(@NotNull SNodeBuilder nodeBuilder, @NotNull RestRequestContext context, @NotNull RequestToken token, @NotNull SMap param, @NotNull SNodeSource source) throws Exception;

    String getSingleName();

    /**
     * Do the path element and singular name match? Defaults to
     * case-insensitive equality testing.
     * @param part path element (e.g. "stories")
     * @return true if matches
     */
    default boolean isNameMatch(String part) {
        // A null path element never matches. Surrounding spaces and case are ignored, e.g. " Story
        // " matches "story".
        return part != null && part.trim().equalsIgnoreCase(getSingleName());
    }
}
