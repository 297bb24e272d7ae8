/*
 * Groups the DiManaged objects of one unit of work, labelled by usage and an id from a shared
 * sequence. Commit, rollback and release are passed to every member in the order they were added.
 * A static map lists the sets that have had at least one add and have not yet been released.
 */
package welmevia.shared.di;

import welmevia.shared.concurrent.AtomicIntegerCycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class DiManagedSet {
    private static final Logger log = Logger.getLogger(DiManagedSet.class);

    /**
     * Ids come from an AtomicIntegerCycle seeded with 1 and are drawn once for each new set.
     */
    private static final AtomicIntegerCycle idSequence = new AtomicIntegerCycle(1);
    public static final ConcurrentMap<Integer, DiManagedSet> instanceMap = new ConcurrentHashMap<Integer, DiManagedSet>();

    public final List<DiManaged> managedList = new ArrayList<DiManaged>();

    public final int id = idSequence.next();
    public final long createdTime = System.currentTimeMillis();
    public final String usage;

    public DiManagedSet(String usage) {
        this.usage = usage;
    }

    @Override
    public String toString() {
        // The %,d pattern prints the size with grouping separators, for example 1,024.
        return String.format("DiManagedSet(%s id:%s size:%,d)", usage, id, managedList.size());
    }

    public void add(DiManaged instance) {
        // A set is registered on its first add and re-put on each later add, so an empty set never
        // appears in instanceMap.
        instanceMap.put(id, this);
        managedList.add(instance);
    }

    /**
     * Commit stops at the first member that throws, unlike rollback and release, which log each
     * error and continue.
     */
    public void commit() throws DiTransientException {
        for (DiManaged instance : managedList) {
            instance.commit();
        }
    }

    public void rollback() {
        for (DiManaged instance : managedList) {
            try {
                instance.rollback();
            }
            catch (Exception ex) {
                log.warn("Error.rollback", ex);
            }
        }
    }

    public void release() {
        for (DiManaged instance : managedList) {
            try {
                instance.release();
            }
            catch (Exception ex) {
                log.warn("Error.release", ex);
            }
        }

        // The set is removed from the registry only after every member has been asked to release.
        instanceMap.remove(id);
    }
}
