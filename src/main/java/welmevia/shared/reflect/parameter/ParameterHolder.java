package welmevia.shared.reflect.parameter;

import welmevia.shared.collection.Ref;
import welmevia.shared.util.Closable;

/**
 * Holds argument for a method parameter. Argument will need close called to release any resources.
 * 
 */
public interface ParameterHolder extends Closable, Ref<Object> {


}
