/*
 * Turns instances of one type into text and back by going through a Serializer and a fixed syntax.
 * Outbound values are serialized to an SModel and rendered by the syntax. Inbound text is parsed
 * to an SModel and converted to the stored type.
 */
package welmevia.shared.serialization;

import welmevia.shared.node.SModel;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;

/** Transform Object<->String via SNode */
public class SerializerDynaTransform<JAVA> implements Transform<JAVA, String> {

    private final SerializerSyntax syntax;
    private final Serializer serializer;
    private Class<JAVA> type;

    public SerializerDynaTransform(Serializer serializer, SerializerSyntax syntax, Class<JAVA> type) {
        this.syntax = syntax;
        this.serializer = serializer;
        this.type = type;
    }

    @Override
    public Class<JAVA> getSourceType() {
        return type;
    }

    @Override
    public Class<String> getResultType() {
        return String.class;
    }

    @Override
    public String fromSource(JAVA instance) throws TransformException {
        // This direction looks up by the instance's runtime class, while toSource always uses the
        // stored type.
        return serializer.serialize(syntax, instance);
    }

    @Override
    public JAVA toSource(String value) throws TransformException {
        final SModel model = syntax.deserialize(value);
        return serializer.deserialize(model, type);
    }
}
