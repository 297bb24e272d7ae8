/*
 * Holds one TimeDelta stat per constant of an enum, stored in an array indexed by ordinal. Stats
 * are created lazily by getStat the first time a key is used, so slots for unused constants stay
 * null. Every stat uses the same TimeDelta-to-number transform and the same top-list size. The
 * list, sorted list and iterator all expose those null slots.
 */
package welmevia.shared.collection.stats;

import welmevia.shared.transform.Transform;
import welmevia.shared.util.TimeDelta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EnumDStatTimeDeltaSet<E extends Enum, T> implements DStatTimeDeltaSet<E, T> {

            /**
             * The lookup is done once for the class; transformForValue throws if TimeDelta has no
             * numeric transform, which would make the class fail to initialize.
             */
            private static final Transform<TimeDelta, Number> transform = TransformDStat.transformForValue(TimeDelta.class);
            private int topSize;
            /**
             * The length equals the number of enum constants, so every ordinal has a slot; a slot
             * stays null until its key is first requested.
             */
            private final DStat<TimeDelta, T>[] statArray;

            public EnumDStatTimeDeltaSet(int topListSize, Class<E> enumType) {
                        super();
                        this.topSize = topListSize;
                        statArray = new DStat[enumType.getEnumConstants().length];
            }

            @Override
            public List<DStat<TimeDelta, T>> list() {
                        // Arrays.asList returns a fixed-size view backed by the array, so it
                        // contains nulls for unused keys and shows stats created later.
                        return Arrays.asList(statArray);
            }

            @Override
            public List<DStat<TimeDelta, T>> listSortedKey() {
                        // copy so sorting does not reorder the ordinal-indexed array
                        List<DStat<TimeDelta, T>> list = new ArrayList<>(list());
                        // nullsLast moves unused slots to the end; the non-null stats are then
                        // ordered by the case-insensitive text of their enum key.
                        Collections.sort(list, Comparator.nullsLast(DStat.SORT_ID_ALPHA));
                        return list;
            }

            @Override
            public Iterator<DStat<TimeDelta, T>> iterator() {
                        // Iterates in ordinal order, including null slots, unlike the sorted order
                        // used by the string-keyed map.
                        return list().iterator();
            }

            @Override
            public void addSample(E key, TimeDelta time, T data) {
                        DStat<TimeDelta, T> stat = getStat(key);
                        stat.addSample(time, data);
            }

            @Override
            public long addSample(E key, long startTime, T data) {
                        // The end time is read once so the same value is used for the measured
                        // delta and for the return value.
                        long endTime = System.currentTimeMillis();
                        TimeDelta toNow = new TimeDelta(startTime, endTime);
                        addSample(key, toNow, data);
                        return endTime;
            }

            @Override
            public DStat<TimeDelta, T> getStat(E key) {
                        // getStat creates the stat on first use and stores it, so getStat never
                        // returns null for a non-null key.
                        DStat<TimeDelta, T> stat = statArray[key.ordinal()];
                        if (stat == null) {
                                    stat = new TransformDStat<>(topSize, key, transform);
                                    statArray[key.ordinal()] = stat;
                        }
                        return stat;
            }

}
