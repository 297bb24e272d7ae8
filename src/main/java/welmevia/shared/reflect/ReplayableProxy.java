/*
 * Records the method calls made through a cglib subclass proxy of an object, so they can be
 * applied again, in the same order, to another object. The constructor creates the proxy with an
 * interceptor that handles the three Replayable methods itself. Every other call is appended to
 * methodCalls while tracking is enabled, except toString, hashCode and equals, and is then
 * forwarded to the wrapped instance. toReplay snapshots that list into a MethodCallListReplay, and
 * the static replay method uses it to apply the calls to a destination.
 */
package welmevia.shared.reflect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Takes an instance T and tracks each method call made to it so If the same method call is then made to another object
 * we can replay all the state
 * example
 * ValueClass value = ReplayableProxy.wrap(new ValueClass());
 * value.setZ(10);
 * ValueClass value2 = new ValueClass();
 * ReplayableProxy.replay(value, value2);
 */
public class ReplayableProxy<T>
        implements Replayable
{
   /**
    * The method must be declared directly on type, since inherited methods are not searched. A
    * failure becomes a RuntimeException naming the signature, for example "Method Not Found
    * Replayable.replayTrackingEnable(boolean)".
    */
   static Method findDeclaredMethod(Class type, String name, Class... argTypes)
   {
      try
      {
         return type.getDeclaredMethod(name, argTypes);
      }
      catch (NoSuchMethodException e)
      {
         StringBuilder argString = new StringBuilder();
         for (int i = 0; i < argTypes.length; i++)
         {
            if (i > 0)
            {
               argString.append(", ");
            }
            argString.append(argTypes[i].getSimpleName());
         }
         throw new RuntimeException(String.format("Method Not Found %s.%s(%s)", type.getSimpleName(), name, argString));
      }
   }

   /**
    * Compares only the name and parameter types, not the declaring class or return type. A Method
    * reached through another class therefore still matches the one looked up on Replayable.
    */
   static boolean isSame(Method left, Method right)
   {
      if (!left.getName().equals(right.getName()))
      {
         return false;
      }
      if (!Arrays.equals(left.getParameterTypes(), right.getParameterTypes()))
      {
         return false;
      }
      return true;
   }

   public static <T> T wrap(T instance)
   {
      return new ReplayableProxy<>(instance).getProxy();
   }

   /**
    * Each element is replaced in place by its proxy, so the list must support set.
    */
   public static <T> void wrapAndReplace(List<T> items)
   {
      for (int i = 0; i < items.size(); i++)
      {
         T item = items.get(i);
         item = wrap(item);
         items.set(i, item);
      }
   }

   public static boolean isReplayable(Object instance)
   {
      return instance instanceof Replayable;
   }

   /**
    * Returns false and leaves dest untouched when source is not Replayable. Checked exceptions
    * from replaying are wrapped in RuntimeException, and runtime ones are rethrown unchanged.
    */
   public static <T> boolean replay(T source, T dest)
   {
      if (source instanceof Replayable)
      {
         try
         {
            ((Replayable) source).toReplay().replayTo(dest);
            return true;
         }
         catch (Throwable ex)
         {
            if (ex instanceof RuntimeException)
            {
               throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
         }
      }
      return false;
   }

   /**
    * These are resolved once, when the class initialises. The interceptor compares every incoming
    * call against them.
    */
   private static final Method M_toReplay = findDeclaredMethod(Replayable.class, "toReplay");
   private static final Method M_replayTrackingReset = findDeclaredMethod(Replayable.class, "replayTrackingReset");
   private static final Method M_replayTrackingEnable = findDeclaredMethod(Replayable.class, "replayTrackingEnable", Boolean.TYPE);


   /**
    * Calls are kept in the order they were made. The interceptor appends to this list, and
    * toReplay, applyTo and replayTrackingReset read or clear it.
    */
   private final List<MethodCall> methodCalls = new ArrayList<>();
   /**
    * While false, calls still reach the wrapped instance but are not recorded.
    */
   private boolean trackingEnabled = true;
   private final T instance;
   private final T proxy;

   public ReplayableProxy(final T instance)
   {
      this.instance = instance;

      // The proxy is a generated subclass of the instance's runtime class that also implements
      // Replayable. create() with no arguments builds it through the superclass's no-argument
      // constructor.
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(instance.getClass());
      enhancer.setInterfaces(new Class[]{Replayable.class});
      enhancer.setCallback(new MethodInterceptor()
      {
         @Override
         public Object intercept(Object proxy, Method method, final Object[] args, MethodProxy methodProxy)
                 throws Throwable
         {
            // The Replayable methods are answered here first, so they are never recorded and never
            // forwarded to instance.
            if (ReplayableProxy.isSame(M_toReplay, method))
            {
               return toReplay();
            }
            if (ReplayableProxy.isSame(M_replayTrackingReset, method))
            {
               replayTrackingReset();
               return null;// void
            }
            if (ReplayableProxy.isSame(M_replayTrackingEnable, method))
            {
               replayTrackingEnable((Boolean) args[0]);
               return null;// void
            }
            {
               // A call is recorded before it is invoked, so a call that then throws is still in
               // the list.
               boolean trackMethod = trackingEnabled && trackMethod(method);
               if (trackMethod)
               {
                  MethodCall methodCall = new MethodCall(method, args);
                  methodCalls.add(methodCall);
               }
            }
            // The real work runs on the wrapped instance, so its state is what changes, and its
            // result goes back to the caller.
            return ReflectUtil.invoke(method, instance, args);
         }
      });
      proxy = (T) enhancer.create();
   }

   public T getProxy()
   {
      return proxy;
   }

   @Override
   public void replayTrackingReset()
   {
      methodCalls.clear();
   }

   @Override
   public void replayTrackingEnable(boolean trackingEnabled)
   {
      this.trackingEnabled = trackingEnabled;
   }

   @Override
   public Replay toReplay()
   {
      // The copy keeps a Replay already handed out unchanged by later calls or by a reset.
      List<MethodCall> copy = new ArrayList<>(methodCalls);
      return new MethodCallListReplay(copy);
   }

   /**
    * Unlike toReplay, this walks the live list directly and lets any exception from a call
    * propagate unwrapped.
    */
   public ReplayableProxy applyTo(Object instance)
           throws Throwable
   {
      for (MethodCall call : methodCalls)
      {
         call.apply(instance);
      }
      return this;
   }

   /**
    * Exclusion goes by name only, so every overload named toString, hashCode or equals is also
    * left untracked.
    */
   public static boolean trackMethod(Method method)
   {
      if (method.getName().equals("toString"))
      {
         return false;
      }
      if (method.getName().equals("hashCode"))
      {
         return false;
      }
      if (method.getName().equals("equals"))
      {
         return false;
      }
      return true;
   }

   public static class MethodCallListReplay
           implements Replay
   {
      private final List<MethodCall> methodCalls;

      public MethodCallListReplay(List<MethodCall> methodCalls)
      {
         this.methodCalls = methodCalls;
      }

      @Override
      public void replayTo(Object instance)
              throws Throwable
      {
         for (MethodCall call : methodCalls)
         {
            call.apply(instance);
         }

      }

      /**
       * Checked failures are wrapped in RuntimeException, and runtime ones pass through unchanged.
       */
      @Override
      public void replayToOrRuntime(Object instance)
              throws RuntimeException
      {
         try
         {
            replayTo(instance);
         }
         catch (Throwable ex)
         {
            if (ex instanceof RuntimeException)
            {
               throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
         }

      }
   }

   /**
    * Stores the Method and the argument array reference exactly as passed. If an argument object
    * is later mutated, the replay sees its current state.
    */
   public static class MethodCall
   {
      private final Method method;
      private final Object[] args;

      public MethodCall(Method method, Object[] args)
      {
         this.method = method;
         this.args = args;
      }

      public void apply(Object instance)
              throws Throwable
      {
         ReflectUtil.invoke(method, instance, args);
      }

      @Override
      public String toString()
      {
         return ReflectUtil.toString(method, args);
      }
   }
}
