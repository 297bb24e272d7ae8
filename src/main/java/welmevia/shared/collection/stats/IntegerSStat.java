/*
 * Tracks running statistics over Integer samples by widening each value to a double and rounding
 * results back to int.
 */
package welmevia.shared.collection.stats;

public class IntegerSStat extends SStat<Integer> {

            public IntegerSStat(Object id) {
                        super(id);
            }

            @Override
            protected double fromSource(Integer source) {
                        return new Double(source.intValue());
            }

            @Override
            protected Integer toSource(double value) {
                        // Math.round rounds half up, so a mean of 2.5 reports as 3 and -2.5
                        // reports as -2; the result is cast from long to int.
                        return (int) Math.round(value);
            }

}
