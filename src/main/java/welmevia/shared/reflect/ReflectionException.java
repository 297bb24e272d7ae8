/*
 * Builds runtime exceptions for failed reflective calls, with a message that describes the call:
 * the type's simple name, the method name and the arguments, optionally followed by the target
 * instance, the cause and a free-text message. Each constructor passes the pieces it has to
 * buildMessage and leaves the rest null. The constructors that take a Throwable also attach it as
 * the exception's cause.
 */
package welmevia.shared.reflect;

import welmevia.shared.util.StringUtil;

public class ReflectionException extends RuntimeException
{
   public ReflectionException(String message)
   {
      super(message);
   }

   public ReflectionException(Class type,String methodName,Object[] args)
   {
      this(type,methodName,null,args);
   }

   public ReflectionException(Class type,String methodName,Object[] args,String message)
   {
      super(buildMessage(type,methodName,args,null,null,message));
   }

   public ReflectionException(Class type,String methodName,Object instance,Object[] args)
   {
      super(buildMessage(type,methodName,args,instance,null,null));
   }

   public ReflectionException(String message,Class type,String methodName,Object... args)
   {
      this(message,type,methodName,null,args);
   }

   public ReflectionException(String message,Class type,String methodName,Object instance,Object[] args)
   {
      super(buildMessage(type,methodName,args,instance,null,message));
   }

   public ReflectionException(Throwable throwable,Class type,String methodName,Object[] args)
   {
      this(throwable,type,methodName,null,args);
   }

   public ReflectionException(Throwable throwable,Class type,String methodName,Object instance,Object... args)
   {
      super(buildMessage(type,methodName,args,instance,throwable,null),throwable);
   }

   /**
    * Produces text of the form "Foo.bar(a,b) applied to Baz(b0) EX: IOException: msg: base", where
    * a and b are the StringUtil.toStringDebug forms of the args. Null type or methodName simply
    * drops that part, and an empty args array gives "()". args itself must not be null, because
    * its length is read.
    */
   public static String buildMessage(Class type,String methodName,Object[] args,Object instance,Throwable cause,String baseMessage)
   {
      StringBuilder buffer = new StringBuilder();
      if (type != null)
      {
         buffer.append(type.getSimpleName());
      }
      if (methodName != null)
      {
         buffer.append(".");
         buffer.append(methodName);
      }
      buffer.append("(");
      for (int i = 0; i < args.length; i++)
      {
         if (i > 0)
         {
            buffer.append(",");
         }
         Object arg = args[i];
         buffer.append(StringUtil.toStringDebug(arg));
      }
      buffer.append(")");

      if (instance != null)
      {
         buffer.append(" applied to ").append(instance.getClass().getSimpleName()).append("(").append(instance).append(")");
      }

      if (cause != null)
      {
         // Only one level of nesting is unwrapped, so a wrapper such as InvocationTargetException
         // reports the exception it holds rather than itself.
         if (cause.getCause() != null)
         {
            cause = cause.getCause();
         }
         buffer.append(" EX: ").append(cause.getClass().getSimpleName());
         String message = cause.getMessage();
         if (message != null)
         {
            buffer.append(": ").append(message);
         }
      }
      // The free-text message always comes last, after any cause text.
      if (baseMessage != null)
      {
         buffer.append(": ").append(baseMessage);
      }
      return buffer.toString();
   }
}
