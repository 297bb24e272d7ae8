package welmevia.shared.node;

import welmevia.shared.transform.Transformer;
import welmevia.shared.util.SingleValue;

/**
 * A wrapped node holding a single value
 *
 * @see SNode
 */
public class SNodeValue extends SNode implements SingleValue {

    /**
     * The underlying value model
     */
    private final SModel model;

    /**
     * Create a new node wrapping the given model
     *
     * @param transformer the transformer context for this node
     * @param model the model to wrap
     */
    public SNodeValue(Transformer transformer, SModel model) {
        super(transformer,model);
        // Any model kind is accepted; no type check is made.
        this.model = model;
    }

    /**
     * Get the underlying model for this node
     *
     * @return the SModel
     */
    @Override
    public SModel getModel() {
        return model;
    }

    @Override
    public Object getValue() {
        // Returns the model's own raw value, without going through the transformer.
        return model.toRaw();
    }
}
