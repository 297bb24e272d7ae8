/*
 * Maps any parameter that carries a chosen annotation to a value derived from the input at a fixed
 * position. mapParameter returns an inner Mapping bound to that parameter, and parameters without
 * the annotation get null. When inputs arrive, the Mapping checks the input's type, calls the
 * subclass's toParameterValue and wraps the result in a ValueParameterHolder.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * maps an input arg to any parameter carrying the given annotation
 */
public abstract class InputMapperOnAnnotation<T>
        implements ParameterMapper
{
   private final int position;
   private final Class<? extends Annotation> annotationType;
   private final Class<T> inputArgType;

   public InputMapperOnAnnotation(int position, Class<? extends Annotation> annotationType, Class<T> inputArgType)
   {
      this.position = position;
      this.annotationType = annotationType;
      this.inputArgType = inputArgType;
   }

   /**
    * Subclasses compute the parameter value from the typed input. Any exception thrown here is
    * converted by FatalException.wrap.
    */
   public abstract Object toParameterValue(T input, Parameter parameter)
           throws Exception;

   @Override
   public ParameterMapping mapParameter(Parameter parameter)
   {
      Annotation ann = parameter.getAnnotation(annotationType);
      if (ann != null)
      {
         return new Mapping(parameter);
      }
      return null;
   }

   /**
    * An inner class, so it reads the outer mapper's position and inputArgType, and it calls the
    * outer toParameterValue.
    */
   public class Mapping
           implements InputParameterMapping
   {
      private final Parameter parameter;

      public Mapping(Parameter parameter)
      {
         this.parameter = parameter;
      }

      @Override
      public ParameterHolder toParameterHolder(List inputs)
      {
         // There is no bounds check here: a position past the end of the list throws
         // IndexOutOfBoundsException from List.get.
         Object input = inputs.get(position);
         // A null input also fails isInstance, so it is rejected with the same FatalException, for
         // example "Mapping Input null to <String>. wrong type".
         if (!inputArgType.isInstance(input))
         {
            throw new FatalException(String.format("Mapping Input %s to <%s>. wrong type", StringUtil.toStringDebug(input), inputArgType.getSimpleName()));
         }
         try
         {
            Object param = toParameterValue(inputArgType.cast(input), parameter);
            return new ValueParameterHolder(param);
         }
         catch (Exception ex)
         {
            throw FatalException.wrap(ex);
         }
      }

      @Override
      public int getInputArgPos()
      {
         return position;
      }

      @Override
      public Class getInputType()
      {
         return inputArgType;
      }

      @Override
      public Class getType()
      {
         return parameter.getType();
      }

      @Override
      public String toString()
      {
         return String.format("#%d:<%s>", position, parameter.getType().getSimpleName());
      }
   }

   @Override
   public String toString()
   {
      return String.format("#%d:<%s>", position, inputArgType.getSimpleName());
   }
}
