/*
 * Maps each TaskPriority constant to its own SQueue of TaskMessage; the EnumMap keeps entries in
 * the enum's declaration order.
 */
package welmevia.shared.task;

import welmevia.shared.queue.SQueue;

import java.util.EnumMap;

public class TaskWorkerQueueSet extends EnumMap<TaskPriority, SQueue<TaskMessage>> {
    public TaskWorkerQueueSet() {
        super(TaskPriority.class);
    }
}
