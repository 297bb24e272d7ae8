/*
 * Times code and records the elapsed TimeDelta as a sample, converting through the transform
 * registered from TimeDelta to Long.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.transform.TransformUtil;
import welmevia.shared.util.TimeDelta;

public class TimeDeltaDStat<D> extends  TransformDStat<TimeDelta, D>{

            public TimeDeltaDStat(int topSize,Object id) {
                        super(topSize,id,TransformUtil.findTransform(TimeDelta.class, Long.class));
            }

            public void sampleRun(Runnable runnable, D data){
                        long start= System.currentTimeMillis();
                        runnable.run();
                        // If the runnable throws, the exception propagates before this line, so
                        // failed runs are not recorded.
                        addSample(TimeDelta.toNow(start), data);
            }

}
