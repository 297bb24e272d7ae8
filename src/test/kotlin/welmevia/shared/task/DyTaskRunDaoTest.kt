/*
 * Exercises DyTaskRunDao against a local DynamoDB driver. Greeter is the caller-side interface and
 * GreeterImpl the implementation, registered together under the same task names. Each test saves
 * runs with saveNew or saveOrFetch, reads them back with findById or find, and completes them
 * through updateRunResult, so assertions see the stored rows rather than the objects in memory.
 * JUnit builds a new test instance for each test method, so each test gets its own table prefix
 * and sees none of the rows of another. The run-unique tests depend on the TaskRunUnique mark on
 * greet.once.
 */
package welmevia.shared.task

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.dynamodb.DynamoDb
import welmevia.shared.dynamodb.DyTableNameTransforms
import welmevia.shared.dynamodb.DyContext
import welmevia.shared.dynamodb.localDriver
import welmevia.shared.node.SModelList
import welmevia.shared.node.SModelString
import welmevia.shared.transform.TransformDiContext
import welmevia.shared.util.ContextPath

/**
 * Each method returns a TaskFuture and is bound to a task name by its Task annotation.
 * TaskRunUnique on once is what makes saveNew return an existing unfinished run instead of storing
 * a second one.
 */
interface Greeter {
    @Task("greet.hello")
    fun hello(name: String): TaskFuture<String>

    @Task("greet.once")
    @TaskRunUnique
    fun once(name: String): TaskFuture<String>

    @Task("greet.all")
    fun all(names: Array<String>, greeting: String): TaskFuture<String>
}

/**
 * GreeterImpl is registered against Greeter below with the same task names, and returns plain
 * values where Greeter returns TaskFuture.
 */
class GreeterImpl {
    @Task("greet.hello")
    fun hello(name: String): String = "hello $name"

    @Task("greet.once")
    fun once(name: String): String = "once $name"

    @Task("greet.all")
    fun all(names: Array<String>, greeting: String): String = "$greeting ${names.joinToString()}"
}

class DyTaskRunDaoTest {
    private val transformer = TransformDiContext.LOCATOR
    // A prefix per run keeps the Task.* tables of each run apart.
    private val names = DyTableNameTransforms.startsWithLookup().apply { addStartsWithToPrefix("Task", "r" + System.nanoTime()) }
    private val db = DynamoDb(transformer, localDriver(), context = DyContext(transformer, names))
    private val registry = TaskRegistry(transformer).apply { registerTask(Greeter::class.java, GreeterImpl()) }
    private val dao = DyTaskRunDao(registry, db, TaskStats.forTesting(), "brand")
    /**
     * Builds the argument list saveNew expects, one SModelString per value; for example,
     * args("ann") is a list holding the single string "ann".
     */
    private fun args(vararg values: String) = SModelList().apply { values.forEach { add(SModelString(it)) } }

    @Test
    fun `task runs are recorded, found and completed in DynamoDB`() {
        // saveNew takes a host, a priority, a task name, the argument list and a trailing null.
        // Every lookup below uses the taskRunId of the returned run.
        val run = dao.saveNew("host1", TaskPriority.HIGH, "greet.hello", args("ann"), null)
        val stored = dao.findById(run.taskRunId)!!
        assertEquals("greet.hello", stored.taskName)
        assertEquals(listOf("ann"), stored.arguments.toList())
        assertEquals(TaskStatus.QUEUED, stored.status)
        // The status filter must match exactly this one run, which holds only because the table
        // prefix keeps other tests' rows out.
        assertEquals(listOf(run.taskRunId), dao.find(TaskRunSearch().setStatus(TaskStatus.QUEUED)).list.map { it.taskRunId })

        // The completion fields are set on the loaded copy and then written by updateRunResult.
        // After this single update the stored version reads 1.
        stored.returned = "hello ann"
        stored.isWorkDone = true
        stored.isCompleted = true
        stored.isSuccess = true
        dao.updateRunResult(stored)
        val done = dao.findById(run.taskRunId)!!
        assertTrue(done.isCompleted)
        assertEquals("hello ann", done.returned)
        assertEquals(1, done.version)

        // Once removeTask deletes the row, findById returns null rather than throwing.
        dao.removeTask(done)
        assertNull(dao.findById(run.taskRunId))
    }

    @Test
    fun `a run-unique task is saved once until its run completes`() {
        // Because greet.once is run-unique, a second saveNew with the same name and arguments
        // returns the first run with isNew false, even from another host.
        val first = dao.saveNew("host1", TaskPriority.LOW, "greet.once", args("bob"), null)
        assertTrue(first.isNew)
        val again = dao.saveNew("host2", TaskPriority.LOW, "greet.once", args("bob"), null)
        assertEquals(first.taskRunId, again.taskRunId)
        assertFalse(again.isNew)

        // Only after the first run is marked completed and written does the same call produce a
        // new run id.
        first.isWorkDone = true
        first.isCompleted = true
        dao.updateRunResult(first)
        val next = dao.saveNew("host2", TaskPriority.LOW, "greet.once", args("bob"), null)
        assertNotEquals(first.taskRunId, next.taskRunId)
    }

    @Test
    fun `a run-unique task whose earlier run row is gone but whose unique key stays is saved again`() {
        val first = dao.saveNew("host1", TaskPriority.LOW, "greet.once", args("cy"), null)
        // Deleting the run row directly through db leaves a unique key pointing at a run that no
        // longer exists. saveNew must then create a fresh run rather than return the missing one.
        db.deleteBean(DyTaskRunDao.TaskRunMapping.TABLE, first)  // the UniqueTaskRuns row is left behind
        val next = dao.saveNew("host2", TaskPriority.LOW, "greet.once", args("cy"), null)
        assertNotEquals(first.taskRunId, next.taskRunId)
    }

    @Test
    fun `an array argument followed by a plain one loads back as given`() {
        // The first argument is itself an SModelList, meant for the Array<String> parameter of
        // greet.all. It must load back as an Array, while the string after it loads back as a
        // String.
        val run = dao.saveNew("host1", TaskPriority.HIGH, "greet.all", SModelList().apply { add(args("a", "b")); add(SModelString("hi")) }, null)
        val loaded = dao.findById(run.taskRunId)!!.arguments
        assertEquals(listOf("a", "b"), (loaded[0] as Array<*>).toList())
        assertEquals("hi", loaded[1])
    }

    @Test
    fun `a run that waits on a pending run gets its result when that run completes`() {
        val source = dao.saveNew("host1", TaskPriority.HIGH, "greet.hello", args("ann"), null)
        // saveOrFetch takes the resolved task method and real argument values. Passing a
        // TaskFuture of the pending source run makes the dependent wait on it, which counts as one
        // argBlockCount.
        val dependent = dao.saveOrFetch("host1", null, TaskPriority.HIGH, registry.getTaskMethod("greet.hello")!!,
            ContextPath.NULL, arrayOf(TaskFuture.newInstance(source.taskRunId)))
        assertEquals(1, dependent.argBlockCount)
        source.returned = "hello ann"
        source.isWorkDone = true
        source.isCompleted = true
        source.isSuccess = true
        dao.updateRunResult(source)
        // After the source's result is written, this call puts "hello ann" into the dependent's
        // arguments in place of the future.
        dao.updateDependantsAndGetChanged(source)
        assertEquals(listOf("hello ann"), dao.findById(dependent.taskRunId)!!.arguments.toList())
    }
}
