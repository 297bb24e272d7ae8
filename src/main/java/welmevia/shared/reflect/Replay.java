package welmevia.shared.reflect;

/**
 * allow an Object to be replayed onto another object
 */
public interface Replay
{
   /**
    * May throw anything the replayed calls throw.
    */
   void replayTo(Object instance) throws Throwable;

   /**
    * Checked throwables come back wrapped in a RuntimeException.
    */
   void replayToOrRuntime(Object instance) throws RuntimeException;
}
