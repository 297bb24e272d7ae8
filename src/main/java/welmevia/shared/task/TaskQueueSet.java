/*
 * Groups task message queues by a base name and priority, keyed by full names of the form
 * "name-priorityValue". load looks up one raw queue per distinct name and per priority in
 * TaskPriority.ordered(), wraps each with the TaskMessage-to-String transform and stops with a
 * FatalException if the transform or any queue is missing. Callers then resolve queues by full
 * name, by name plus priority, or by worker name across all priorities, and can read the queue
 * sizes through the same map.
 */
package welmevia.shared.task;

import welmevia.shared.collection.Maps;
import welmevia.shared.collection.Sets;
import welmevia.shared.predicate.Lookup;
import welmevia.shared.queue.RawQueue;
import welmevia.shared.queue.SQueue;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TaskQueueSet implements Iterable<SQueue<TaskMessage>> {

    /**
     * Builds a queue set holding one queue per queue name and priority
     */
    public static TaskQueueSet load(
            Collection<String> queueNames,
            String defaultQueueName,
            Lookup<String, RawQueue> queueLookup
    ) {
        // The transform is looked up once and shared by every SQueue built below.
        Transform<TaskMessage, String> transform = TransformUtil.findTransform(TaskMessage.class, String.class);
        if (transform == null) {
            throw new FatalException("Transform not found");
        }
        // Duplicate names collapse here, keeping first-seen order, so each name/priority pair is
        // looked up and stored once.
        Set<String> queueNameSet = Sets.linkedHash(queueNames);
        Map<String, SQueue<TaskMessage>> queueMap = Maps.linkedHash(queueNameSet.size());
        for (String name : queueNameSet) {
            // Every priority must exist for every name; one missing queue aborts the whole load
            // rather than leaving a partial set.
            for (TaskPriority priority : TaskPriority.ordered()) {
                try {
                    String fullname = toFullname(name, priority);
                    RawQueue rawQueue = queueLookup.lookup(fullname);
                    if (rawQueue == null) {
                        throw new FatalException(String.format("Queue \"%s\" not found", fullname));
                    }
                    SQueue queue = new SQueue<>(rawQueue, transform);
                    queueMap.put(fullname, queue);
                } catch (Exception ex) {
                    // Any failure inside the loop, including the not-found FatalException above,
                    // is passed through FatalException.wrap before it leaves load.
                    throw FatalException.wrap(ex);
                }
            }
        }
        return new TaskQueueSet(queueMap, defaultQueueName);
    }

    /**
     * For example, name "mail" and a priority whose getValue() is 1 give "mail-1"; load and the
     * lookups below must agree on this format.
     */
    public static String toFullname(String name, TaskPriority priority) {
        return String.format("%s-%s", name, priority.getValue());
    }
    /**
     * Name used when a caller passes an empty queue name, and the base of the default queue.
     */
    private final String defaultQueueName;
    /**
     * Full queue name to queue; when built by load, entries follow name order, then priority
     * order.
     */
    private final Map<String, SQueue<TaskMessage>> queueMap;

    public TaskQueueSet(Map<String, SQueue<TaskMessage>> queueMap, String defaultQueueName) {
        this.defaultQueueName = defaultQueueName;
        this.queueMap = queueMap;
    }

    /**
     * Collects the queues for one name at each priority; an empty name resolves to the default
     * name through getQueue.
     */
    public TaskWorkerQueueSet getWorkerQueueSet(String name) {
        TaskWorkerQueueSet workerQueueSet = new TaskWorkerQueueSet();
        for (TaskPriority priority : TaskPriority.ordered()) {
            workerQueueSet.put(priority, getQueue(name, priority));
        }
        return workerQueueSet;
    }

    /**
     * Unknown names throw a FatalException rather than returning null.
     */
    public SQueue<TaskMessage> getQueueByFullName(String fullname) {
        SQueue<TaskMessage> queue = queueMap.get(fullname);
        if (queue == null) {
            throw new FatalException(String.format("Queue \"%s\" not found", fullname));
        }
        return queue;
    }

    public SQueue<TaskMessage> getDefaultQueue() {
        // The default queue is always the HIGH-priority queue of the default name.
        return getQueue(defaultQueueName, TaskPriority.HIGH);
    }

    public SQueue<TaskMessage> getQueue(String name, TaskPriority priority) {
        // An empty name falls back to the default name before the full name is built.
        if (StringUtil.isEmpty(name)) {
            name = defaultQueueName;
        }
        String fullname = toFullname(name, priority);
        return getQueueByFullName(fullname);
    }

    /**
     * Counts queues, not base names; for example, two names with three priorities give 6.
     */
    public int size() {
        return queueMap.size();
    }

    public Set<String> getQueueNames() {
        // Returns full queue names as a read-only view that reflects the map, not a copy.
        return Collections.unmodifiableSet(queueMap.keySet());
    }

    /**
     * If any getQueueSize call throws an IOException, the partial total is discarded.
     */
    public int getTotalSizeAll() throws IOException {
        int total = 0;
        for (SQueue queue : this) {
            total += queue.getQueueSize();
        }
        return total;
    }

    /**
     * Reports sizes per full queue name, in the map's iteration order.
     */
    public Map<String, Integer> getSizes() throws IOException {
        Map<String, Integer> sizeMap = Maps.linkedHash(queueMap.size());
        for (Map.Entry<String, SQueue<TaskMessage>> entry : queueMap.entrySet()) {
            sizeMap.put(entry.getKey(), entry.getValue().getQueueSize());
        }
        return sizeMap;
    }

    @Override
    @NotNull
    public Iterator<SQueue<TaskMessage>> iterator() {
        // Iterates the map's queues, so the for-each loops in this class visit every name/priority
        // queue.
        return queueMap.values().iterator();
    }

    @Override
    public String toString() {
        return String.format("TaskQueues%s", getQueueNames());
    }
}
