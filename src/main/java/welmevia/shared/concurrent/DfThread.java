/*
 * Thread subclass that only forwards each constructor to Thread and adds no behavior of its own.
 */
package welmevia.shared.concurrent;

public class DfThread extends Thread {
    public DfThread() {
    }

    public DfThread(Runnable target) {
        super(target);
    }

    public DfThread(ThreadGroup group, Runnable target) {
        super(group, target);
    }

    public DfThread(String name) {
        super(name);
    }

    public DfThread(ThreadGroup group, String name) {
        super(group, name);
    }

    public DfThread(Runnable target, String name) {
        super(target, name);
    }

    /**
     * Same as the (Runnable, String) constructor with the arguments in the other order.
     */
    public DfThread(String name, Runnable target) {
        super(target, name);
    }

    public DfThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
    }

    public DfThread(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
    }
}
