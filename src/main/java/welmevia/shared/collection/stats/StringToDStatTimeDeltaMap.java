/*
 * Maps string keys to TimeDelta stats, storing them in a ConcurrentHashMap inside a LazyMap.
 * getLazy builds a new TransformDStat for a key, and getStat obtains stats through the inherited
 * get. Listing takes a snapshot of the map values, and iteration goes through the key-sorted
 * snapshot. Adding a sample locks the stat itself as well as the locks inside DStat.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.collection.LazyMap;
import welmevia.shared.transform.Transform;
import welmevia.shared.util.TimeDelta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class StringToDStatTimeDeltaMap<T> extends LazyMap<String, DStat<TimeDelta,T >> implements DStatTimeDeltaSet<String,T>{

            /**
             * Each instance looks up the TimeDelta transform when it is built, and construction
             * throws IllegalArgumentException if none exists or the transform's result is not
             * numeric.
             */
            private final Transform<TimeDelta,Number> transform=TransformDStat.transformForValue(TimeDelta.class);
            private int topSize;

            public StringToDStatTimeDeltaMap() {
                        // Uses a default top list of 10 samples per key.
                        this(10);
            }

            public StringToDStatTimeDeltaMap(int topSize) {
                        super(new ConcurrentHashMap<>());
                        this.topSize=topSize;
            }

            @Override
            public DStat<TimeDelta,T> getLazy(String key) {
                        // Every new stat for this map shares the map's transform and top size, and
                        // its id is the key string.
                        DStat stat=new TransformDStat(topSize,key,transform);
                        return stat;
            }


            @Override
            public List<DStat<TimeDelta,T>> list(){
                        // Copies the current values into a new list, so callers may sort or change
                        // the result without affecting the map.
                        List<DStat<TimeDelta,T>> list= new ArrayList(values());
                        return list;
            }

            @Override
            public List<DStat<TimeDelta,T>> listSortedKey() {
                        List<DStat<TimeDelta,T>> list = list();
                        // Sorting the fresh copy leaves the map untouched; every id is a non-null
                        // key string, so the null branches of SORT_ID_ALPHA do not apply here.
                        Collections.sort(list,DStat.SORT_ID_ALPHA);
                        return list;
            }

            @Override
            public Iterator<DStat<TimeDelta,T>> iterator(){
                        // Unlike the enum-indexed set, iteration is always in key order and works
                        // on a snapshot, so stats added during iteration are not seen.
                        return listSortedKey().iterator();
            }

            @Override
            public void addSample(String key, TimeDelta time,T data){
                        DStat<TimeDelta,T> stat = getStat(key);
                        // Locking the stat keeps adds to the same key in order relative to other
                        // code that also locks the stat object.
                        synchronized(stat){
                                    stat.addSample(time,data);
                        }
            }

            @Override
            public long addSample(String key,long startTime, T data) {
                        // The end time is read once and used both for the measured duration and
                        // for the return value, so chained timings neither overlap nor leave gaps.
                        long endTime = System.currentTimeMillis();
                        TimeDelta toNow = new TimeDelta(startTime, endTime);
                        addSample(key, toNow, data);
                        return endTime;
            }

            @Override
            public DStat<TimeDelta,T> getStat(String key) {
                        return super.get(key);
            }


}
