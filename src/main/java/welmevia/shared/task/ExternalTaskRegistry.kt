/*
 * Keeps external task mappings keyed by the name in each class's TaskExternal annotation, and
 * builds them with the shared transformer on register. Registering a second class under the same
 * name replaces the earlier mapping. Lookups go by name, or by a task object's annotation.
 */
package welmevia.shared.task

import welmevia.shared.transform.Transformer
import welmevia.shared.util.FatalException
import java.util.HashMap

class ExternalTaskRegistry(val transformer: Transformer) {
    val data = HashMap<String, ExternalTaskMapping>()

    fun list(): List<Pair<String, Class<*>>> = data.entries.map { Pair(it.key, it.value.method.declaringClass)}

    fun register(type: Class<*>) {
        val mapping = ExternalTaskMapping.fromClass(transformer, type)
        data[mapping.name] = mapping
    }

    fun byName(name: String): ExternalTaskMapping? {
        return data[name]
    }

    fun require(name: String): ExternalTaskMapping {
        return byName(name)?:throw FatalException("Task(${name}) not defined")
    }

    /**
     * Despite the nullable return type, this throws FatalException when the annotation is missing
     * or its name is not registered.
     */
    fun byTask(task: Any): ExternalTaskMapping? {
        val annotation = task.javaClass.getAnnotation(TaskExternal::class.java)
                ?: throw FatalException("${task.javaClass.simpleName} is requires @${TaskExternal::class.simpleName}")
        return require(annotation.value)
    }
}
