package welmevia.shared.reflect.parameter;

/**
 * any mapping which is used to map extra input args to a parameter.
 * see reflect.parameter.DirectExtraInputParameterMapping
 * Typically used when additional context is needed to build output message. e.g. EventEnvelop
 */
public interface ExtraInputParameterMapping
        extends InputParameterMapping
{

}
