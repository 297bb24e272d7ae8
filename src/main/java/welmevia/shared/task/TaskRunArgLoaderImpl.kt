/*
 * Rebuilds a task run's call arguments from stored argument rows, converting each row to the
 * parameter type the caller asks for. All rows for the run are fetched once with a hash-key query
 * on the run id. Each parameter index is then filled from the rows with that argNum. A conversion
 * failure is logged and appended to the caller-supplied errorMessages list instead of being
 * thrown, so the returned array can hold nulls.
 */
package welmevia.shared.task

import welmevia.shared.collection.extensions.toArray
import welmevia.shared.dynamodb.DynamoDb
import welmevia.shared.node.SModel
import welmevia.shared.reflect.ExceptionTrace
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.transform.Transformer
import java.util.LinkedList

class TaskRunArgLoaderImpl(
        private val db: DynamoDb,
        private val transformer: Transformer,
        private val errorMessages: LinkedList<String>
) : TaskRunArgLoader {

    override fun loadArgs(taskRunId:TaskRunId, argTypes: Array<Class<Any>>): Array<Any?> {
        val args = arrayOfNulls<Any>(argTypes.size)
        val argRows = try {
            val query = db.query(DyTaskRunDao.TaskRunArgMapping.TABLE).hashEq(taskRunId)
            query.invoke(DyTaskRunDao.TaskRunArg::class.java).toCollection(ArrayList())
        } catch (ex: Exception) {
            DyTaskRunDao.log.error("$taskRunId deserialization error, unable to load args", ex)
            // If the query fails, every slot stays null and no entry is added to errorMessages.
            return args
        }
        fun transformValue(row: DyTaskRunDao.TaskRunArg, type: Class<*>): Any? {
            val future = TaskFuture.newInstance(row.sourceTaskRunId)
            // A TaskFuture parameter gets a future for the source run rather than the stored
            // value. A failed source yields an empty result with an exception trace. A completed
            // source yields the stored value. Any other state leaves the future without a result.
            return if (type.isAssignableFrom(TaskFuture::class.java)) {
                when {
                    row.isFailed -> {
                        transformer.transformTo(row.value, type)
                        // Failed source tasks get a placeholder exception trace
                        TaskResult.Serialized(transformer, row.sourceTaskRunId, SModel.NULL, ExceptionTrace.fromException(Exception("Fake")))
                    }
                    row.isCompleted -> TaskResult.Serialized(transformer, row.sourceTaskRunId, row.value, null)
                    else -> null
                }?.apply { future.setResult(this) }
                type.cast(future)
            } else {
                transformer.transformTo(row.value, type)
            }
        }
        for (i in argTypes.indices) {
            val type = argTypes[i]
            try {
                args[i] = if (type.isArray) {
                    // For an array parameter at index 1, every row with argNum 1 is sorted by the
                    // rows' own ordering, converted to the component type and packed into a typed
                    // array. No matching rows gives an empty array.
                    argRows.filter { it.argNum == i }.sorted().map { transformValue(it, type.componentType) }.toArray(type.componentType)
                } else {
                    // Non-array parameters take the row with this argNum; a missing row throws and
                    // is recorded below.
                    transformValue(argRows.first { it.argNum == i }, type)
                }
            } catch (ex: Exception) {
                val message = "$taskRunId arg #$i:<${type.simpleName}>, ${ReflectUtil.toString(ex)}"
                // Only the failing slot stays null; the remaining indices are still processed.
                errorMessages.add(message)
                DyTaskRunDao.log.error("$taskRunId deserialization error of arg $i to <${type.simpleName}>", ex)
            }
        }
        return args
    }
}
