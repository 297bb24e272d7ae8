package welmevia.shared.di;

import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.SString;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

public class DiUtil {

  private static final Logger log = Logger.getLogger(DiUtil.class);

  /**
   * Joined with a dot, then stray dots at both ends are trimmed, so a missing side leaves no
   * separator. For example, "a" and "b" give "a.b".
   */
  public static String join(String left, String right) {
    return SString.wrap(left).append(".", right).trimTail(".").trimHead(".").toString();
  }

  /**
   * A blank key or namespace counts as absent. The result looks like "k"<Foo>, or ns/"k"<Foo> with
   * a namespace. With neither key nor type it is "NULL"<NULL>.
   */
  public static String toString(String namespace, String key, Class type) {
    if (key != null && key.trim().length() == 0)
      key = null;
    if (namespace != null && namespace.trim().length() == 0)
      namespace = null;

    String keyType;
    if (key != null && type != null)
      keyType = String.format("\"%s\"<%s>", key, type.getSimpleName());
    else if (key != null)
      keyType = String.format("\"%s\"", key);
    else if (type != null)
      keyType = String.format("<%s>", type.getSimpleName());
    else
      keyType = "\"NULL\"<NULL>";

    if (namespace == null)
      return keyType;
    else
      return namespace + "/" + keyType;
  }

  /**
   * Use as replacement for new when not running inside a Dependency Injection context.
   *
   * @return instance of Object defined by Class
   * @throws FatalException if a Transient Exception is thrown while creating the instance
   */
  public static <T> T getInstance(DiContext context, Class<T> type) throws FatalException {
    return getInstance(context, null, type);
  }

  /**
   * Use as replacement for new when not running inside a Dependency Injection context.
   *
   * @return instance of Object defined by Key+Class
   * @throws FatalException if a Transient Exception is thrown while creating the instance
   */
  public static <T> T getInstance(DiContext context, String key, Class<T> type) throws FatalException {
    // The session is released in finally whether creation succeeds or not. A transient failure is
    // rethrown as FatalException.
    DiSession session = context.newSession(String.format("getInstance(%s,%s)", key, type.getSimpleName()));
    try {
      return session.getInstance(key, type);
    } catch (DiTransientException e) {
      throw new FatalException(e);
    } finally {
      session.release();
    }
  }

  /**
   * Returns null instead of throwing when the class is missing or its static initializer fails.
   * Both cases are logged as fatal.
   */
  public static Class load(String classname) {
    try {
      return Class.forName(classname);
    } catch (ExceptionInInitializerError ex) {
      log.fatal(String.format("Unable to Load class \"%s\", %s", classname, ReflectUtil.toString(ex.getException())));
    } catch (ClassNotFoundException ex) {
      log.fatal(String.format("Unable to Load class \"%s\", not found", classname));
    }
    return null;
  }

  /**
   * Load a class and make the given context depend on every static DiContext field declared in it.
   * Useful for forward declarations of contexts without referring to them by magic strings.
   */
  public static void load(MutableDiContext context, String classname) {
    // A null from load leaves the context unchanged. Only static fields are read, since
    // field.get(null) needs no instance. An inaccessible field is logged and skipped rather than
    // ending the scan.
    Class type = load(classname);
    if (type != null)
      for (Field field : type.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && ReflectUtil.isSameType(DiContext.class, field.getType())) {
          try {
            context.dependOn((DiContext) field.get(null));
          } catch (IllegalAccessException ex) {
            log.warn(String.format("DiContext(%s) forword dependOn attept, Found DiContext at %s.%s, but could not access", context.getName(), field.getDeclaringClass(), field.getName()));
          }
        }
      }
  }

}
