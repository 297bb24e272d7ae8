/*
 * Binds LazyMeasure to Integer; subclasses supply measure and hooks.
 */
package welmevia.shared.concurrent;

public abstract class LazyIntMeasure extends LazyMeasure<Integer> {

    protected LazyIntMeasure() {
    }

    protected LazyIntMeasure(Integer current) {
        super(current);
    }

}
