/*
 * Immutable log entry that pairs a severity level with a message and an optional throwable. Each
 * static factory fixes the level and calls the one constructor, which fills a missing message from
 * the throwable, so the getters and toString see the same text.
 */
package welmevia.shared.collection;

import welmevia.shared.reflect.ReflectUtil;

import java.io.Serializable;

public class LogMessage implements Serializable {
  public static LogMessage info(String message) {
    return new LogMessage(Level.INFO, message, null);
  }

  public static LogMessage warn(String message) {
    return new LogMessage(Level.WARN, message, null);
  }

  public static LogMessage warn(String message, Exception ex) {
    return new LogMessage(Level.WARN, message, ex);
  }

  public static LogMessage warn(Exception ex) {
    return new LogMessage(Level.WARN, null, ex);
  }

  public static LogMessage error(String message) {
    return new LogMessage(Level.ERROR, message, null);
  }

  public static LogMessage error(String message, Throwable ex) {
    return new LogMessage(Level.ERROR, message, ex);
  }

  public static LogMessage error(Exception ex) {
    return new LogMessage(Level.ERROR, null, ex);
  }

  enum Level {
    INFO, WARN, ERROR
  }

  private final Level level;
  private final String message;
  private final Throwable ex;

  /**
   * When message is null but a throwable is given, the throwable's own message is used. With both
   * null the stored message stays null, and toString prints it as null inside the quotes.
   */
  public LogMessage(Level level, String message, Throwable ex) {
    this.level = level;
    if (message == null && ex != null) {
      message = ex.getMessage();
    }
    this.message = message;
    this.ex = ex;
  }

  public boolean isInfo() {
    return level == Level.INFO;
  }

  public boolean isWarning() {
    return level == Level.WARN;
  }

  public boolean isError() {
    return level == Level.ERROR;
  }

  public String getMessage() {
    return message;
  }

  public Throwable getException() {
    return ex;
  }

  @Override
  public String toString() {
    if (ex == null) {
      return String.format("%s \"%s\"", level, message);
    }
    // With a throwable, the output is the level, the exception's simple class name, the quoted
    // message, and then ReflectUtil.toStringTraceLine of the throwable.
    return String.format("%s %s(\"%s\") %s", level, ex.getClass().getSimpleName(), message, ReflectUtil.toStringTraceLine(ex));
  }
}
