/*
 * Accumulates count, total, mean, min, max and sample standard deviation for a stream of doubles,
 * together with the wall-clock times of the first and last samples. The mean and the sum of
 * squared deviations are updated incrementally in the Welford style, so no samples are kept.
 * Getters return 0 for min and max before any sample has been added. The class has no locking of
 * its own; DStat synchronizes on it when it adds samples.
 */
package welmevia.shared.collection.stats;

import java.io.Serializable;
import java.util.Date;

public class RawDStat implements Serializable {

            private final Object id;
            private double total=0.0;
            private double mean =0.0;
            /**
             * The running sum of squared differences from the mean; dividing it by count - 1 gives
             * the sample variance.
             */
            private double qvalue=0.0;
            private long count=0;
            /**
             * The sentinels make the first sample replace both min and max; the getters hide them
             * while count is 0.
             */
            private double min=Double.MAX_VALUE;
            private double max=-Double.MAX_VALUE;
            private Date firstSampleDate;
            private Date lastSampleDate;

            public RawDStat(Object id) {
                        super();
                        this.id = id;
            }

            public Object getId() {
                        return id;
            }

            /**
             * For samples 2 and then 4, the first call sets mean 2 and qvalue 0. The second call
             * gives mean 2 + (4-2)/2 = 3 and qvalue 0 + (4-2)*(4-3) = 2, so the standard deviation
             * is sqrt(2/1) ≈ 1.414.
             */
            public void addSample(double sample){
                        this.count++;
                        total+=sample;
                        if(count == 1){
                                    mean=sample;
                                    qvalue=0.0;
                        }else{
                                    double meanLast=mean;
                                    double qvalueLast=qvalue;
                                    mean = meanLast + ((sample - meanLast)/count);
                                    // The update uses both the old mean and the new mean; using
                                    // the same mean twice would not give the correct sum of
                                    // squared deviations.
                                    qvalue = qvalueLast + ((sample - meanLast)*(sample-mean));
                        }

                        if(sample < min){
                                    min = sample;
                        }
                        if(sample > max){
                                    max = sample;
                        }
                        Date now=new Date();
                        // firstSampleDate is set once on the first sample, while lastSampleDate
                        // moves on with every sample.
                        if(firstSampleDate == null){
                                    firstSampleDate=now;
                        }
                        this.lastSampleDate=now;
            }

            public double getStandardDeviation(){
                          // qvalue is 0 after 0 or 1 samples, so this guard avoids dividing by
                          // count - 1 = 0; it also returns 0 when all samples are equal.
                          if(qvalue == 0){
                                      return 0.0;
                          }
                          return  Math.sqrt(Math.abs(qvalue/(count - 1)));

            }


            public double getMean() {
                        return mean;
            }

            public long getCount() {
                        return count;
            }

            public double getTotal() {
                        return total;
            }

            public double getMin() {
                        if(count == 0){
                                    return 0;
                        }
                        return min;
            }

            public double getMax() {
                        if(count == 0){
                                    return 0;
                        }
                        return max;
            }

            public Date getLastSampleDate() {
                        return lastSampleDate;
            }

            public Date getFirstSampleDate() {
                        return firstSampleDate;
            }

            @Override
            public String toString() {
                        return String.format("%s(mean:%s stddev:%s max:%s min:%s count:%s)", id, getMean(), getStandardDeviation(), getMax(), getMin(), getCount());
            }

}
