package welmevia.shared.reflect.parameter;

/**
 * direct mapping for an extra context arg
 */
public class DirectExtraInputParameterMapping
        extends InputParameterMapper
        implements ExtraInputParameterMapping
{
   /**
    * A direct input mapping that is tagged as an extra context input.
    */
   public DirectExtraInputParameterMapping(int inputPos, Class type)
   {
      super(inputPos, type);
   }

}
