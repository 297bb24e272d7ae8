/*
 * Passes the captured task run to a listener's beforeSave and returns its result.
 */
package welmevia.shared.task

internal class SaveOrFetch1(private val taskRun: TaskRun) : (TaskDaoListener) -> Any? {
    override fun invoke(it: TaskDaoListener): Any? {
        return it.beforeSave(taskRun)
    }
}
