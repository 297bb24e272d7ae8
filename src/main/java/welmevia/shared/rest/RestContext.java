package welmevia.shared.rest;

import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.serialization.SyntaxedSerializer;
import welmevia.shared.util.SString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores a context in which to deserialize networked requests
 */
public class RestContext {
    private final Serializer serializer;
    /**
     * Keys are stored lower-cased, and lookups trim and lower-case the input, so matching ignores
     * case.
     */
    private final Map<String, SerializerSyntax> extensionToSyntax = new HashMap<>(4);
    /**
     * JSON unless changed. Setting null makes inputs that match no extension throw
     * IllegalArgumentException.
     */
    private SerializerSyntax defaultSyntax = Syntax.JSON;

    public RestContext(Serializer serializer) {
        this.serializer = serializer;
    }

    public synchronized void addExtension(String extension, SerializerSyntax syntax) {
        extensionToSyntax.put(extension.toLowerCase(), syntax);
    }

    public synchronized void setDefaultSyntax(SerializerSyntax syntax) {
        this.defaultSyntax = syntax;
    }

    /**
     * Returns an {@link SNodeBuilder} given the current configuration
     */
    public SNodeBuilder getSNodeBuilder() {
        return new SNodeBuilder(serializer);
    }

    /**
     * Finds a syntax to use for deserialization, given the data listed.
     * The first input (trimmed, lower-cased) that matches a registered extension wins;
     * otherwise the default syntax is used.
     *
     * @param inputs a list of any inputs, including file extension, content type, etc
     * @return serializer to use in deserializing content
     */
    public synchronized SyntaxedSerializer getSerializerForArgs(String... inputs) {
        // Inputs are tried in the given order, so the first registered match wins, and blank
        // inputs are skipped, e.g. " JSON " matches an extension added as "json".
        for (String input : inputs) {
            SString ext = SString.wrap(input).trim().toLower();
            if (!ext.isEmpty()) {
                SerializerSyntax syntax = extensionToSyntax.get(ext.toString());
                if (syntax != null) {
                    return new SyntaxedSerializer(serializer, syntax);
                }
            }
        }

        if (defaultSyntax == null) {
            throw new IllegalArgumentException(String.format("No syntax for any %s", Arrays.toString(inputs)));
        }

        return new SyntaxedSerializer(serializer, defaultSyntax);
    }
}
