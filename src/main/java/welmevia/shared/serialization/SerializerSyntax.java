package welmevia.shared.serialization;

import welmevia.shared.io.MimeType;
import welmevia.shared.node.SModel;
import welmevia.shared.transform.TransformException;

import java.io.Serializable;

/**
 * Implementations must be Serializable. serialize throws no checked exception, while deserialize
 * may throw TransformException.
 */
public interface SerializerSyntax extends Serializable{

    public MimeType getMimeType();

    public String getShortName();

    /** Serialize SModel into string syntax */
    public String serialize(SModel model);

    /** Deserialize string syntax into SModel */
    public SModel deserialize(String input) throws TransformException;


}
