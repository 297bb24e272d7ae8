/*
 * Static factories that pick the SNodeSource implementation: an input message gets a source that
 * parses lazily, and a ready node gets a direct wrapper.
 */
package welmevia.shared.node;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.serialization.SyntaxedSerializer;

import org.jetbrains.annotations.NotNull;

public class SNodeSources {

    /**
     * Empty means a source holding SNode.NULL, not a null reference.
     */
    public static SNodeSource empty() {
        return SNodeSources.wrap(SNode.NULL);
    }


    @NotNull
    public static SNodeSource wrap(SyntaxedSerializer serializer, InputStreamMessage message) {
        return new SNodeSourceInputMessage(serializer, message);
    }


    public static SNodeSource wrap(SNode node){
        return new SNodeSourceNode(node);
    }
}
