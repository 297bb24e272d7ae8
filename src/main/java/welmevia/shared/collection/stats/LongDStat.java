/*
 * Tracks Long samples with top-sample tracking by converting each value to a double and rounding
 * results back to long.
 */
package welmevia.shared.collection.stats;

public class LongDStat<D> extends  DStat<Long,D>{

            public LongDStat(int topSize,Object id) {
                        super(topSize,id);
            }

            @Override
            protected double fromSource(Long source) {
                        return new Double(source.longValue());
            }

            @Override
            protected Long toSource(double value) {
                        // A reported mean of 7.5 becomes 8; values above 2^53 lose precision when
                        // they are stored as doubles.
                        return Math.round(value);
            }

}
