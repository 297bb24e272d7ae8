package welmevia.shared.task;

/**
 * Utilities that are not under {@link welmevia.shared.task.Task}.
 */
public class TaskUtil {
}
