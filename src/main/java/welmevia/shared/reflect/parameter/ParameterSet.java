package welmevia.shared.reflect.parameter;

import welmevia.shared.util.Closable;

/**
 * Holds arguments for method call.
 */
public class ParameterSet implements Closable {

    private final ParameterHolder[] holders;

    /**
     * The array is stored as given, so later changes to it by the caller show through.
     */
    public ParameterSet(ParameterHolder[] holders) {
        this.holders = holders;
    }

    /**
     * Number of arguments
     * @return number of arguments
     */
    public int size() {
        return holders.length;
    }

    /**
     * Returns method parameters holder arguments as objects
     * @return values of arguments
     */
    public Object[] toObjects() {
        Object[] arr = new Object[holders.length];
        // Values come back in holder order, which is the order of the non-excluded mappings.
        for (int i = 0; i < holders.length; i++) {
            arr[i] = holders[i].get();
        }
        return arr;
    }

    @Override
    public void close() {
        // Holders are closed in order. An exception from one close ends the loop before the later
        // holders.
        for (ParameterHolder holder : holders) {
            holder.close();
        }
    }
}
