package welmevia.shared.node;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.transform.TransformException;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A source for wrapped SModels
 */
public interface SNodeSource {

    /**
     * Check if the content of this source is compatible with the
     * serializer.
     *
     * @return true if the content of this source is compatible with the
     *         serializer, false otherwise
     */
    boolean isNodeContextType();

    /**
     * Get the node represented by this source if the source is compatible.
     *
     * @return the node of this source
     * @throws IllegalArgumentException if the source is not compatible
     * @throws IOException              if unable to read from source
     */
    @NotNull
    SNode requireNode() throws IOException, TransformException, IllegalArgumentException;

    /**
     * Get the node represented by this source.
     *
     * @return the SNode for this source
     * @throws IOException if unable to read from source
     */
    SNode getNode() throws IOException, TransformException;

    /**
     * Gives the raw message behind the source. SNodeSourceNode throws IllegalArgumentException
     * when its node does not hold a stream message.
     */
    InputStreamMessage getInputMessage();
}
