/*
 * Source of fresh TaskBuilder instances for code that starts tasks.
 */
package welmevia.shared.task;

public interface TaskCaller
{
    public TaskBuilder newTask();

}
