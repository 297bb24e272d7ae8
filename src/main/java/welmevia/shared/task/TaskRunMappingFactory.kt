/*
 * Turns a stored task-run record into a TaskRun. The registry, database, stats and expected brand
 * come from the record's context. Key fields are read first and the task method is resolved by
 * name. The result is then deserialized to the method's return type. Setter-backed columns are
 * copied onto the bean, and for delay methods runAt comes from the unique-run table. Problems
 * along the way are collected as messages and attached to the run at the end rather than aborting
 * the mapping.
 */
package welmevia.shared.task

import welmevia.shared.dynamodb.DyRecord
import welmevia.shared.dynamodb.DynamoDb
import welmevia.shared.node.SNode
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.transform.TransformException
import welmevia.shared.util.ContextPath
import java.util.LinkedList

internal object TaskRunMappingFactory : (DyRecord) -> Any {
    override fun invoke(record: DyRecord): TaskRun {
        val goRegistry = record.context.require(TaskRegistry::class.java)
        val goDb = record.context.require(DynamoDb::class.java)
        val goTaskStats = record.context.require(TaskStats::class.java)
        val dbBrand = record.context.require("brand", String::class.java)
        val transformer = record.context.transformer
        val errorMessages = LinkedList<String>()
        val taskRunId = record.context.transformer.transformTo(record.get(DyTaskRunDao.TaskRunMapping.TASK_RUN_ID), TaskRunId::class.java)!!
        val parentId = record.context.transformer.transformTo(record.get(DyTaskRunDao.TaskRunMapping.PARENT_ID), TaskRunId::class.java)
        val brand = record.context.transformer.transformTo(record.get(DyTaskRunDao.TaskRunMapping.BRAND), String::class.java)!!
        // A brand mismatch only records a message; the run keeps the record's brand.
        if (brand != dbBrand) {
            errorMessages.add("Task($taskRunId) expected brand: \"$dbBrand\"")
        }
        val contextPath = record.context.transformer.transformTo(record.get(DyTaskRunDao.TaskRunMapping.CONTEXT_PATH), ContextPath::class.java)!!
        val argLoader = TaskRunArgLoaderImpl(goDb, transformer, errorMessages)
        val taskName = record.context.transformer.transformTo(record.get(DyTaskRunDao.TaskRunMapping.TASK_NAME), String::class.java)
        // A registry miss falls back to TaskMethod.newNull(taskName).
        val taskMethod = goRegistry.getTaskMethod(taskName) ?: TaskMethod.newNull(taskName)
        val taskRun = if (taskMethod.isUndefined) {
            errorMessages.add("Task not defined \"$taskName\"")
            // An undefined method gets an empty argument array. The defined branch passes null
            // arguments alongside the same argLoader.
            TaskRun(brand, taskRunId, parentId, TaskMethod.newNull(taskName), contextPath, arrayOf(), argLoader, goTaskStats)
        } else {
            val taskRun = TaskRun(brand, taskRunId, parentId, taskMethod, contextPath, null, argLoader, goTaskStats)
            taskRun.returned = try {
                val returned = record.context.transformer.transformTo(record.get(DyTaskRunDao.TaskRunMapping.RETURNED), SNode::class.java)!!
                returned.deserialize(taskMethod.returnType)
            } catch (ex: TransformException) {
                errorMessages.add("Task($taskRunId) result deserialization\n${ReflectUtil.toString(ex)}")
                null
            }
            taskRun
        }
        // Runs after construction, so mapped columns can overwrite constructor values. One failing
        // column is recorded and the others are still copied.
        for (column in DyTaskRunDao.TaskRunMapping.TABLE.columns) {
            if (column.hasSetter()) {
                try {
                    record.toBean(column, taskRun)
                } catch (ex: Exception) {
                    errorMessages.add("Mapping $column, Error: ${ReflectUtil.toString(ex)}")
                }
            }
        }
        // The first matching unique-run row overrides runAt from the column copy; with no row, the
        // mapped runAt stays.
        if (taskMethod.isDelay) {
            val query = goDb.query(DyTaskRunDao.UniqueTaskRunMapping.TABLE)
            query.hashEqFromBean(DyTaskRunDao.UniqueTaskRun.fromTaskRun(taskRun))
            val uniqueTaskRun = query.invoke(DyTaskRunDao.UniqueTaskRun::class.java).firstOrNull()
            uniqueTaskRun?.apply { taskRun.runAt=runAt }
        }
        // Attaches every message gathered above in one call.
        taskRun.addErrorMessages(errorMessages)
        return taskRun
    }
}
