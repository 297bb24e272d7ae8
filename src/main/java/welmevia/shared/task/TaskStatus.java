/*
 * Lists the states a task can be in, each paired with a string key.
 */
package welmevia.shared.task;

import welmevia.shared.transform.Value;

/**
 * The current task status
 */
@Value
public enum TaskStatus {

    RUNNING("Running"),
    QUEUED("Queued"),
    BLOCKED("Blocked"),
    BLOCK_FAILED("BlockFailed"),
    WORK_DONE("WorkDone"),
    REENABLED("Reenabled"),
    FAILURE("Failure"),
    SUCCESS("Success"),
    CANCELLED("Cancelled"),;

    private final String key;

    private TaskStatus(String key) {
        this.key = key;
    }

    @Value
    public String getKey() {
        return key;
    }

    /**
     * Returns the keys in declaration order, one entry per constant, so the result starts with
     * Running and ends with Cancelled.
     */
    public static String[] getValues() {
        TaskStatus[] enumValues = values();
        String[] strValues = new String[enumValues.length];
        for (int i = 0; i < strValues.length; i++) {
            strValues[i] = enumValues[i].getKey();
        }
        return strValues;
    }
}
