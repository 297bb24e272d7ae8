/*
 * Hook pair around task invocation, where the token from beforeInvoke is passed to afterInvoke.
 */
package welmevia.shared.task

interface TaskInvokeListener<T> {
   fun beforeInvoke(taskRun: TaskRun): T
   fun afterInvoke(token: T, taskRun: TaskRun, result: TaskResult) : Any?
}
