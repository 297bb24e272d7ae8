/*
 * Hook that a DAO calls with a TaskRun before saving it.
 */
package welmevia.shared.task

interface TaskDaoListener {
    fun beforeSave(taskRun: TaskRun): Any?
}
