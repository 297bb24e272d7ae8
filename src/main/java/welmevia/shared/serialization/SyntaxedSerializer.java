/*
 * Pairs a Serializer with one SerializerSyntax so callers can convert objects to and from text
 * without passing the syntax each time. Each method either renders the Serializer's SModel with
 * the stored syntax, or parses text with it and hands the model to the Serializer. Both fields are
 * final, so changeSyntax returns a new instance that shares the same Serializer.
 */
package welmevia.shared.serialization;

import welmevia.shared.io.MimeType;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.transform.TransformException;

import java.util.Collection;
import java.util.List;

public class SyntaxedSerializer {

    private final Serializer serializer;
    private final SerializerSyntax syntax;

    public SyntaxedSerializer(Serializer serializer, SerializerSyntax syntax) {
        this.serializer = serializer;
        this.syntax = syntax;
    }

    public SyntaxedSerializer changeSyntax(SerializerSyntax syntax) {
        return new SyntaxedSerializer(serializer, syntax);
    }

    public Serializer getSerializer() {
        return serializer;
    }

    public SNodeBuilder getNodeBuilder() {
        // A new builder on each call, bound to the Serializer so wrapped nodes resolve nested
        // types through it.
        return new SNodeBuilder(serializer);
    }

    public String getContentType() {
        // Derived from the syntax's MIME type, so it follows any changeSyntax.
        return getMimeType().getType();
    }

    public MimeType getMimeType() {
        return syntax.getMimeType();
    }

    public String serialize(Object value) throws TransformException {
        final SModel model = serializer.serialize(value);
        return syntax.serialize(model);
    }

    public <T> String serializeCollection(Collection<T> value, Class<T> type) throws TransformException {
        return serializer.serializeCollection(syntax, value, type);
    }


    public SNode serializeToNode(Object value) throws TransformException {
        final SModel model = serializer.serialize(value);
        // Serializes to a model and wraps it as a node without rendering text, for callers that
        // want to inspect the structure.
        return SNodeBuilder.wrapModel(serializer, model);
    }

    public SNode deserializeToNode(String input) throws TransformException {
        final SModel model = syntax.deserialize(input);
        return SNodeBuilder.wrapModel(serializer, model);
    }

    public <T> T deserialize(String input, Class<T> type) throws TransformException {
        final SModel model = syntax.deserialize(input);
        return serializer.deserialize(model, type);
    }

    public <T> List<T> deserializeList(String input, Class<T> type) throws TransformException {
        return serializer.deserializeList(syntax, input, type);
    }
}
