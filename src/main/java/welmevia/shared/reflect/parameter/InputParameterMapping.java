package welmevia.shared.reflect.parameter;

/**
 * any mapping which is based on an argument from the input.
 * see reflect.parameter.InputXMapper
 * Typically used when additional context is needed to build output message. e.g. EventEnvelop
 */
public interface InputParameterMapping
        extends ParameterMapping
{
   Class getInputType();

   int getInputArgPos();
}
