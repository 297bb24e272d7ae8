/*
 * Priority levels for tasks, each with a string value exposed through getValue; ordered() lists
 * HIGH before LOW and omits INHERIT.
 */
package welmevia.shared.task;

import welmevia.shared.transform.Value;

@Value
public enum TaskPriority {

    HIGH("high"), LOW("low"),
    INHERIT("-");

    public final String value;

    TaskPriority(String value) {
        this.value = value;
    }

    @Value
    public String getValue() {
        return value;
    }

    public static TaskPriority[] ordered() {
        return new TaskPriority[] {HIGH, LOW};
    }
}
