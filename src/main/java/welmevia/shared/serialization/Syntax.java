/*
 * Holds shared syntax instances so callers can reuse the JSON variants, the XML syntax and the
 * data-call syntax without building new ones.
 */
package welmevia.shared.serialization;

public abstract class Syntax {

    public static final Json2Syntax JSON = new Json2Syntax();
    public static final Json2Syntax JSON_EPOCH_DATE = new Json2Syntax(false, false);
    public static final Json2Syntax JSON_PRETTY = new Json2Syntax().withPrettyPrint();
    public static final SerializerSyntax XML = new XmlSerializerSyntax();
    public static final DataCallSyntax DATA = DataCallSyntax.INSTANCE;

}
