package welmevia.shared.concurrent;

/**
 * A task for the timers; subclasses give run().
 */
public abstract class RunTask implements Runnable {
}
