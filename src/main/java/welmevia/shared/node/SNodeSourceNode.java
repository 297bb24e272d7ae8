/*
 * Adapts an already built SNode to the SNodeSource interface. It always reports itself as
 * compatible and returns the stored node as is, with nothing read or parsed.
 */
package welmevia.shared.node;

import welmevia.shared.io.InputStreamMessage;

import org.jetbrains.annotations.NotNull;

public class SNodeSourceNode implements SNodeSource {

    private final SNode node;

    public SNodeSourceNode(SNode node) {
        this.node = node;
    }

    @Override
    public boolean isNodeContextType() {
        return true;
    }

    @Override
    @NotNull
    public SNode requireNode() {
        return getNode();
    }

    @Override
    public SNode getNode() {
        return node;
    }

    @Override
    public InputStreamMessage getInputMessage() throws IllegalArgumentException{
        // Only a node whose model is an SModelStreamMessage yields a message; any other node fails
        // with IllegalArgumentException.
        if(node.getModel() instanceof SModelStreamMessage){
            return ((SModelStreamMessage)node.getModel()).getValue();
        }
        throw new IllegalArgumentException("Node is not a message");
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
