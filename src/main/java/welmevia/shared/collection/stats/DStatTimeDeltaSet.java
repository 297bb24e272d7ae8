/*
 * Describes a group of time-based stats looked up by key K, each a DStat over TimeDelta samples
 * carrying data T. Callers either pass a measured TimeDelta or pass a start time and let the
 * implementation measure up to now. NULL is a do-nothing instance for callers that must supply a
 * set but want nothing recorded.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.util.TimeDelta;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public interface DStatTimeDeltaSet<K,T> extends Iterable<DStat<TimeDelta,T>>{


            List<DStat<TimeDelta, T>> list();
            List<DStat<TimeDelta,T>> listSortedKey();
            void addSample(K key, TimeDelta time, T data);
            /**
             * In the shown implementations, this measures from startTime to the current time and
             * returns that end time, so the caller can pass the result as the start of the next
             * measurement.
             */
            long addSample(K key, long startTime, T data);
            DStat<TimeDelta,T> getStat(K key);






             /**
              * Records nothing: both lists and the iterator are empty, the timed addSample returns
              * startTime unchanged, and getStat returns null, so callers must not dereference its
              * result.
              */
             DStatTimeDeltaSet NULL = new DStatTimeDeltaSet() {

                        @Override
                        public List list() {
                                    return Collections.emptyList();
                        }

                        @Override
                        public List listSortedKey() {
                                    return Collections.emptyList();

                        }

                        @Override
                        public Iterator<DStat> iterator() {
                                    return Collections.<DStat>emptyList().iterator();
                        }

                        @Override
                        public void addSample(Object key, TimeDelta time, Object data) {
                        }

                        @Override
                        public long addSample(Object key, long startTime, Object data) {
                                    return startTime;
                        }

                        @Override
                        public DStat getStat(Object key) {
                                    return null;
                        }

            };


}
