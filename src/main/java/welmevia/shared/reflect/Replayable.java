package welmevia.shared.reflect;

/**
 * allow the resulting instance to recreate itself when applied to another instance
 */
public interface Replayable
{
   /**
    * Drops all recorded calls.
    */
   void replayTrackingReset();

   /**
    * When false, calls still run but are not recorded.
    */
   void replayTrackingEnable(boolean trackingEnabled);

   /**
    * Returns the calls recorded so far.
    */
   Replay toReplay();
}
