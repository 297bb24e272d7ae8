/*
 * Groups int samples into fixed-width time buckets and keeps only the newest maxSize buckets, each
 * a RawDStat. timeFloor marks the start of the newest bucket, and a sample whose time is at least
 * one bucket width past it opens new buckets until the window catches up. getDelta summarizes the
 * changes between the means of neighbouring buckets, and iteration works on a copy. All public
 * methods synchronize on the instance.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.util.TimeDelta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TimeAverage implements Iterable<RawDStat>{

            private final LinkedList<RawDStat> averages = new LinkedList<>();
            private final int maxSize;
            private final long timeResolutionInMills;
            private long timeFloor;

            public TimeAverage(TimeDelta resolution, TimeDelta periodToKeep) {
                        super();
                        // For example, a 1 s resolution and a 60 s period give 60 buckets; a
                        // period shorter than the resolution gives 0.
                        this.maxSize=(int)(periodToKeep.getMills()/resolution.getMills());
                        this.timeResolutionInMills = resolution.getMills();
            }

            public TimeAverage(TimeDelta periodToKeep, int numberOfGroups) {
                        super();
                        this.maxSize=numberOfGroups;
                        // For example, 60 s split into 6 groups gives 10 s buckets; numberOfGroups
                        // must be non-zero.
                        this.timeResolutionInMills=periodToKeep.getMills()/numberOfGroups;
            }

            public synchronized  void addSample(long time, int value){
                        long offsetTime=time -timeFloor;
                        // For example, with a 1000 ms width, timeFloor 5000 and time 7300, the
                        // offset is 2300 and factor is 2, so timeFloor moves to 7000 and two
                        // buckets are added. A time earlier than timeFloor gives a factor of 0 or
                        // less, so that sample goes into the newest bucket.
                        long factor=(offsetTime)/timeResolutionInMills;
                        if(factor > 0){
                                    timeFloor = timeFloor +(factor *timeResolutionInMills);
                                    // Only the newest maxSize buckets survive the trimming below.
                                    factor = Math.min(factor, maxSize);

                                    while(factor > 0){
                                                factor--;
                                                // Each bucket added in one call gets the
                                                // already-advanced timeFloor as its id, so the
                                                // skipped buckets share the id of the newest one and
                                                // stay empty, with a mean of 0.
                                                averages.addLast(new RawDStat(timeFloor));

                                                if(averages.size() > maxSize){
                                                            averages.removeFirst();
                                                }
                                    }
                        }

                        // The sample always goes into the newest bucket, after any new buckets
                        // have been opened.
                        averages.getLast().addSample(value);
            }

            public synchronized RawDStat getDelta() {
                        if(averages.size() < 2){
                                    // With fewer than two buckets there is no change to measure,
                                    // so an empty stat is returned.
                                    return new RawDStat("delta");
                        }
                        RawDStat delta=new RawDStat("delta");
                        Iterator<RawDStat> valueIt=averages.iterator();
                        // Each step adds next minus previous bucket mean, so means 10, 15 and 12
                        // give samples 5 and -3, with a delta mean of 1.
                        double last= valueIt.next().getMean();
                        while(valueIt.hasNext()){
                                    double next=valueIt.next().getMean();
                                    double change = next - last;
                                    delta.addSample(change);
                                    last=next;
                        }
                        return delta;
            }


            @Override
            public synchronized Iterator<RawDStat> iterator() {
                        // The copy lets callers iterate without holding the lock, but the RawDStat
                        // objects are shared, so the newest one can still change.
                        List<RawDStat> stats=new ArrayList<>(averages);
                        return stats.iterator();
            }

}
