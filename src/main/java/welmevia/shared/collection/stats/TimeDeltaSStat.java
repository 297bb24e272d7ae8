/*
 * Tracks TimeDelta samples as millisecond doubles without top tracking, rounding results back to
 * whole milliseconds.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.util.TimeDelta;

public class TimeDeltaSStat extends SStat<TimeDelta>{

            public TimeDeltaSStat(Object id) {
                        super(id);
            }

            @Override
            protected double fromSource(TimeDelta source) {
                        return source.getMills();
            }

            @Override
            protected TimeDelta toSource(double value) {
                        // A mean of 1.5 ms becomes a TimeDelta of 2 ms.
                        return new TimeDelta(Math.round(value));
            }


}
