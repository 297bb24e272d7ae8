package welmevia.shared.node;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.SyntaxedSerializer;
import welmevia.shared.transform.TransformException;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A wrapped node from an InputMessage
 *
 * @see SNodeSource
 * @see SNode
 */
public class SNodeSourceInputMessage  implements SNodeSource {

    /**
     * The serializer of this node source
     */
    private SyntaxedSerializer serializer;

    /**
     * The InputStreamMessage to wrap and use as data
     */
    private InputStreamMessage message;

    /**
     * The node of this source, null until first read.
     */
    private SNode node = null;

    /**
     * Create an InputSource from a stream with the given serializer and syntax.
     *
     * @param serializer the serializer for the message
     * @param syntax the syntax of the message
     * @param message the message stream
     */
    public SNodeSourceInputMessage(Serializer serializer, SerializerSyntax syntax, InputStreamMessage message) {
        // Pairs the serializer with its syntax so parsing uses both.
        this(new SyntaxedSerializer(serializer,syntax), message);
    }

    public SNodeSourceInputMessage(SyntaxedSerializer serializer, InputStreamMessage message) {
        this.serializer = serializer;
        this.message = message;
    }


    public SNodeSourceInputMessage(SyntaxedSerializer serializer, String message) {
        // Defaults to plain text, so isNodeContextType is true only if the serializer's mime type
        // equals TEXT_PLAIN.
        this(serializer, message, MimeType.TEXT_PLAIN);
    }


    public SNodeSourceInputMessage(SyntaxedSerializer serializer, String message, MimeType mimeType) {
        this.serializer = serializer;
        // The string becomes an in-memory message tagged with the given content type.
        this.message = InputStreamMessages.fromString(message, mimeType.toString());
    }

    /**
     * Check if the content of the message is compatible with the serializer
     * of this source.
     *
     * @return true if the message and source are compatible, false otherwise
     */
    @Override
    public boolean isNodeContextType() {
        // Form posts count as compatible whatever the serializer. getNode gives them an empty map
        // and never parses the body.
        if (MimeType.APPLICATION_HTML_POST.isEqual(message.getContentType())) {
            return true;
        }
        return this.serializer.getMimeType().isEqual(this.message.getContentType());
    }

    /**
     * Get the node of this InputMessage
     *
     * @return the SNode wrapping this message
     * @throws IllegalArgumentException if the message mimetype is not compatible
     * @throws TransformException if unable to parse the message
     */
    @Override
    @NotNull
    public SNode requireNode() throws IOException, TransformException, IllegalArgumentException {
        // Checks the type before parsing. getNode alone does not check, and will try to parse any
        // content type.
        if(!isNodeContextType()) {
            throw new IllegalArgumentException(String.format("Unexpected message body mimetype (expected:\"%s\" got:\"%s\")",this.serializer.getMimeType(),this.message.getContentType()) );
        }
        return getNode();
    }

    @Override
    public SNode getNode() throws IOException, TransformException {
        // The node is built once and cached, so the stream is read at most once and later calls
        // return the same node.
        if (node == null) {
            if (MimeType.APPLICATION_HTML_POST.isEqual(message.getContentType())) {
                this.node = this.serializer.getNodeBuilder().newMap();
            } else {
                String stringBody = IoUtil.toString(this.message);
                this.node = this.serializer.deserializeToNode(stringBody);
            }
        }
        return this.node;
    }

    @Override
    public InputStreamMessage getInputMessage(){
        return this.message;
    }
    /**
     * Get this NodeSources metadata as a String. Not
     * intended to be used as actual serialized data.
     *
     * @return a String representation of this source
     */

    @Override
    public String toString() {
        // Uses only metadata, so the body stream is never consumed.
        if(message.getContentType() == null){
            return "NoStream";
        }else {
            return String.format("\"%s\"(length=%s)", message.getContentType(), message.getLength());
        }
    }
}
