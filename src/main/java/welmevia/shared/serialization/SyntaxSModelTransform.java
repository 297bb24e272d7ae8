/*
 * Exposes a SerializerSyntax as a Transform between SModel and String, so it can be chained after
 * an object-to-SModel transform. Both directions delegate straight to the syntax.
 */
package welmevia.shared.serialization;

import welmevia.shared.node.SModel;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;

public class SyntaxSModelTransform implements Transform<SModel, String> {

    private final SerializerSyntax syntax;

    public SyntaxSModelTransform(SerializerSyntax syntax) {
        this.syntax = syntax;
    }

    @Override
    public Class<SModel> getSourceType() {
        return SModel.class;
    }

    @Override
    public Class<String> getResultType() {
        return String.class;
    }

    @Override
    public String fromSource(SModel instance) throws TransformException {
        return syntax.serialize(instance);
    }

    @Override
    public SModel toSource(String value) throws TransformException {
        return syntax.deserialize(value);
    }

    @Override
    public String toString() {
        // Names the syntax by its short name, e.g. "xml" for the XML syntax, so composite
        // transforms print which format they use.
        return String.format("Transform(SModel-String(%s))", syntax.getShortName());
    }
}
