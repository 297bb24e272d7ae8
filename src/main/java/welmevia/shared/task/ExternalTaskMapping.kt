/*
 * Binds a class annotated as an external task to its single annotated no-argument instance method
 * and to the transforms that convert between task objects and SModel data. When a request is run,
 * its data is turned back into a task object and the method is invoked on it. If a result handler
 * task name is set, the return value is converted to SModel and added as a new TaskRequest to the
 * queue named in the request, under the same context path. fromClass builds a mapping from the
 * annotations, and toRequest does the reverse conversion so that a task object can be sent.
 */
package welmevia.shared.task

import welmevia.shared.node.SModel
import welmevia.shared.queue.SQueue
import welmevia.shared.queue.SQueueLocator
import welmevia.shared.reflect.MethodFinder
import welmevia.shared.string.extensions.or
import welmevia.shared.transform.Transform
import welmevia.shared.transform.Transformer
import welmevia.shared.util.ContextPath
import welmevia.shared.util.FatalException
import java.lang.reflect.Method

class ExternalTaskMapping(val name: String,
                          val method: Method,
                          val taskTransform: Transform<Any, SModel>,
                          val resultTransform: Transform<Any, SModel>? = null,
                          val resultTask: String? = null) {
    override fun toString(): String {
        val resultInfo = if(resultTask != null) "->" + resultTask else ""
        return "ExternalTask(" +
                    name +
                    resultInfo+
                ")"
    }

    fun run(queueLocator: SQueueLocator<TaskRequest>, request: ExternalTaskRequest): Any? {
        val result = run(request.taskData)

        // fromClass always sets resultTransform and resultTask together, so the first `!!` holds.
        // A request with no resultQueueName throws here, after the method has already run.
        if(resultTask != null){
            val resultData = resultTransform!!.fromSource(result)
            val resultQueueName = request.resultQueueName!!
            val queue = queueLocator.lookupQueue(resultQueueName)
            val resultRequest = TaskRequest.fromData(
                    resultTask,
                    request.contextPath,
                    resultData)
            queue.add(resultRequest)
        }

        return result
    }

    fun run(data: SModel): Any? {
        val task = taskTransform.toSource(data)
        return runTask(task)
    }

    /**
     * methodFinder accepts only methods with no parameters, so the task object is the receiver and
     * no arguments are passed.
     */
    fun runTask(task: Any): Any?{
        return method.invoke(task)
    }

    fun toRequest(task: Any, context: ContextPath, resultQueueName: String?): ExternalTaskRequest {
        val data = taskTransform.fromSource(task)
        return ExternalTaskRequest(name, context, data, resultQueueName)
    }

    companion object {
        /**
         * These filters are shared by every fromClass call: the method must carry
         * TaskExternalMethod, must not be static and must take no parameters.
         */
        val methodFinder = MethodFinder()
                .whereAnnotated(TaskExternalMethod::class.java)
                .whereNotStatic()
                .whereNoParameters()

        fun fromClass(transformer: Transformer, type: Class<*>): ExternalTaskMapping {
            val taskAnn = type.getAnnotation(TaskExternal::class.java)
                    ?:throw FatalException("${type.simpleName} not external task")

            val method = methodFinder.findOnlyOne(type)
            val taskTransform = transformer.findTransform(type, SModel::class.java) as Transform<Any, SModel>

            val taskMethodAnn = method.getAnnotation(TaskExternalMethod::class.java)
            val resultHandlerTask: String = taskMethodAnn.resultHandler or taskMethodAnn.value.trim()
            // An empty handler name produces a mapping with no result step, so run returns the raw
            // value without enqueuing anything.
            if(resultHandlerTask.isEmpty())
                return ExternalTaskMapping(taskAnn.value, method, taskTransform)
            // The result transform is looked up for the method's declared return type, not for the
            // runtime type of what it returns.
            val resultTransform = transformer.findTransform(method.returnType, SModel::class.java) as Transform<Any, SModel>
            return ExternalTaskMapping(taskAnn.value, method, taskTransform, resultTransform, resultHandlerTask)
        }
    }
}
