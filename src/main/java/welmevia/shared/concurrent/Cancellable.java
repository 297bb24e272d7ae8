/*
 * Contract for work that can be asked to stop and can report whether that request was made.
 */
package welmevia.shared.concurrent;

public interface Cancellable {
    void cancel();
    boolean isCancelled();
}
