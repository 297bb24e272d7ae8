/*
 * Persists task runs for one brand in DynamoDB tables: the runs themselves, one row per argument
 * value, dependency rows linking a source run to the run waiting on it, and key rows that keep a
 * single live run per brand, task name and context path for delay or run-unique tasks. saveOrFetch
 * creates a run with its argument, key and dependency rows, or returns a matching run that already
 * exists. updateRunBefore and updateRunResult record each attempt. When a run completes,
 * updateDependantsAndGetChanged copies its outcome into waiting argument rows and dependent runs
 * and returns the runs that became runnable. The find and get methods read the runs back by query
 * or scan, always through the table and column objects declared in the nested mapping objects.
 */
package welmevia.shared.task

import welmevia.shared.collection.Page
import welmevia.shared.collection.Pages
import welmevia.shared.collection.TimeGroupedCounterSet
import welmevia.shared.collection.extensions.all
import welmevia.shared.collection.extensions.sortPageBy
import welmevia.shared.collection.extensions.toPage
import welmevia.shared.dao.DaoDuplicateValueException
import welmevia.shared.dao.DaoVersionException
import welmevia.shared.dynamodb.DyColumn
import welmevia.shared.dynamodb.DyBeanFactory
import welmevia.shared.dynamodb.DyConstructorBeanFactory
import welmevia.shared.dynamodb.DyGroup
import welmevia.shared.dynamodb.DyIndex
import welmevia.shared.dynamodb.DyMapping
import welmevia.shared.dynamodb.DyQuery
import welmevia.shared.dynamodb.DyTable
import welmevia.shared.dynamodb.DynamoDb
import welmevia.shared.node.SModel
import welmevia.shared.node.SModelList
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.node.SNodeMap
import welmevia.shared.node.SObject
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.serialization.Serialize
import welmevia.shared.serialization.Serializer
import welmevia.shared.string.extensions.toDebugString
import welmevia.shared.transform.TransformException
import welmevia.shared.util.ContextPath
import welmevia.shared.util.FactorySource
import welmevia.shared.util.FactorySourceList
import welmevia.shared.util.FatalException
import welmevia.shared.util.TimeDelta

import java.util.Date

import org.apache.log4j.Logger

/**
 * DAO bound to a single brand; every write passes through brandCheck, and most scans and queries
 * filter on the same brand value.
 */
class DyTaskRunDao(
  val registry: TaskRegistry,
  val db: DynamoDb,
  val taskStats: TaskStats,
  private val brand: String
) : TaskRunDao {
  /**
   * Each listener's beforeSave is called in saveOrFetch before every insert attempt of a new run,
   * so on a duplicate-key retry a listener sees the same run more than once.
   */
  val listeners = FactorySourceList<TaskDaoListener>()

  /**
   * Puts the registry, the task stats and the brand into db.context, the first two by type and the
   * brand under the key "brand", so that anything reading that context can reach them.
   */
  init {
    db.context.put(registry)
    db.context.put(taskStats)
    db.context.put("brand", brand)
  }

  override fun getBrand(): String = brand

  override fun getDbName(): String {
    return "Dynamo"
  }

  /**
   * Hashes on brand, context path and task name in that order, the order of the hash columns in
   * UniqueTaskRunMapping.IDX_PRIMARY.
   */
  fun DyQuery.hashUniqueTaskRun(brand: String, taskName: String, contextPath: ContextPath): DyQuery {
    return this.hashEq(brand, contextPath, taskName)
  }

  /**
   * A null run passes; otherwise the run's brand must equal this DAO's brand, or a FatalException
   * is thrown that names the run and both brands.
   */
  fun brandCheck(task: TaskRun?) {
    if (task != null && brand != task.brand) {
      throw FatalException(
          "Task(" + task.taskRunId + ") Wrong Brand: engine \"$brand\" != task \"${task.brand}\""
      )
    }
  }

  override fun addListener(listener: FactorySource<TaskDaoListener>) {
    listeners.add(listener)
  }

  /**
   * Converts the serialized args into parameter objects through the registered task method. An
   * unknown task name throws FatalException.
   */
  override fun saveNew(
    host: String, priority: TaskPriority, taskName: String, args: SModelList, contextPath: ContextPath?
  ): TaskRun {
    val taskMethod = registry.getTaskMethod(taskName)
    if (taskMethod != null) {
      val argObjs = taskMethod.toParameters(args)
      // When no usable context path is given (null or ContextPath.NULL), one is derived from the
      // converted arguments, so unique tasks with equal arguments share a key.
      return saveOrFetch(
          host, null, priority, taskMethod, if (contextPath != null && contextPath != ContextPath.NULL) contextPath else ContextPath.fromAny(
          argObjs
      ), argObjs
      )
    } else {
      throw FatalException("Unknown Task:$taskName")
    }
  }

  /**
   * Returns either the new run, with newFlag set, or an existing run that already covers the same
   * work. In the second case nothing of the new run is kept.
   */
  override fun saveOrFetch(
    host: String, parentId: TaskRunId?, priority: TaskPriority, method: TaskMethod, contextPath: ContextPath, args: Array<Any?>
  ): TaskRun {
    val id: TaskRunId
    // A unique task's id is built from brand, task name and context path, so a second save of the
    // same work collides on insert. Any other run's id is built from the host.
    if (method.isUnique) {
      id = TaskRunId.newUnique(brand, method.taskName, contextPath)
    } else {
      id = TaskRunId.newInstance(brand, method.taskName, host)
    }
    val taskRun = TaskRun.newRun(brand, id, parentId, method, contextPath, args, taskStats)
        .setPriority(priority)
    brandCheck(taskRun)

    // Early check for delay and run-unique tasks: if the key row already points to a run that is
    // not yet work-done, that run is returned before any row is written.
    if (method.isDelay || method.isRunUnique) {
      val otherUnique = db.fetchBean(
          UniqueTaskRunMapping.TABLE, UniqueTaskRun.fromTaskRun(taskRun)
      )
      if (otherUnique != null) {
        val other = findById(otherUnique.taskRunId)
        if (other != null && !other.isWorkDone) {
          return other
        }
      }
    }

    // argNum is shared with transformValue, so a serialization error message names the argument
    // being processed. An unserializable value becomes SModel.NULL and is recorded as an error on
    // the run, and the save goes on.
    var argNum = -1
    val transformValue = { value: Any? ->
      try {
        Serializer(db.transform)
            .serialize(value)
      } catch (ex: TransformException) {
        taskRun.addErrorMessage("Arg $argNum, not serialized, " + value.toDebugString() + " " + ReflectUtil.toString(ex))
        SModel.NULL
      }
    }

    // deps collects a dependency for every argument value still waiting on another run; these rows
    // are only written after the run and its key are stored.
    val deps = ArrayList<TaskDependency>(args.size)
    var retryCount = 0
    // Each pass rebuilds deps and resets both counters, so a retry after a duplicate key does not
    // count an argument twice.
    while (true) {
      try {
        argNum = -1
        deps.clear()
        taskRun.argBlockCount = 0
        taskRun.argFailedCount = 0
        for (arg in args) {
          argNum++
          var valueIndex = -1
          // An array argument is spread into one row per element, with valueIndex 0, 1, 2 and so
          // on. Any other value becomes a single row at valueIndex 0.
          val argValueArray: Array<Any?> = if (arg?.javaClass?.isArray == true) arg as Array<Any?> else arrayOf(arg)
          for (value in argValueArray) {
            valueIndex++
            val runArg: TaskRunArg
            // A TaskFuture argument is resolved from its source run. A missing source or a failed
            // source gives a completed, failed row. A successful source gives a completed row
            // holding its serialized result. A source still running gives a row that is neither
            // completed nor failed.
            if (value is TaskFuture<*>) {
              val taskRunId = value.taskRunId
              val argTask = findById(taskRunId!!)

              if (argTask == null) {
                runArg = TaskRunArg(id, argNum, valueIndex, SModel.NULL, true, true, value.taskRunId)
              } else if (argTask.isSuccess) {
                runArg = TaskRunArg(
                    id, argNum, valueIndex, transformValue(argTask.result.returnedRaw), true, false, value.taskRunId
                )
              } else if (argTask.isFailure()) {
                runArg = TaskRunArg(id, argNum, valueIndex, SModel.NULL, true, true, value.taskRunId)
              } else {
                runArg = TaskRunArg(id, argNum, valueIndex, SModel.NULL, false, false, value.taskRunId)
              }
            } else {
              runArg = TaskRunArg(id, argNum, valueIndex, transformValue(value), true, false, null)
            }
            db.insert(TaskRunArgMapping.TABLE, runArg)

            // Looks at the source again after the row is written. A source that finished since the
            // first lookup is copied in at once, because until the dependency row exists its
            // completion will not reach this argument.
            if (!runArg.isCompleted) {
              val argTask = findById(runArg.sourceTaskRunId!!)

              if (argTask != null && argTask.isCompleted) {
                runArg.isCompleted = true
                runArg.isFailed = argTask.isFailure()
                runArg.value = transformValue(argTask.result.returnedRaw)

                db.update(TaskRunArgMapping.TABLE).apply {
                  setFromBean(
                      runArg, TaskRunArgMapping.VALUE, TaskRunArgMapping.IS_COMPLETED, TaskRunArgMapping.IS_FAILED
                  )
                  beanEq(runArg)
                  invokeRequire()
                }
              }
            }
            // Example: arguments [future A (running), 5, future B (failed)] give argBlockCount 1
            // and argFailedCount 1. One dependency row is added, on A.
            if (!runArg.isCompleted) {
              taskRun.argBlockCount = taskRun.argBlockCount + 1
              deps.add(TaskDependency.forArg(runArg))
            } else if (runArg.isFailed) {
              taskRun.argFailedCount = taskRun.argFailedCount + 1
            }

          } //each value
        } //each arg
        listeners.forEach("dao") { listener -> listener.beforeSave(taskRun) }
        db.insert(TaskRunMapping.TABLE, taskRun)
      } catch (dupEx: DaoDuplicateValueException) {
        if (method.isUnique) {
          val otherTaskRun = findById(id)
          if (otherTaskRun != null) {
            return otherTaskRun
          }
          // Each duplicate raises retryCount. It logs from the third duplicate on and throws on
          // the sixth, so there are at most six insert passes.
          retryCount++
          if (retryCount > 2) {
            log.error("Retried $retryCount times")
          }
          if (retryCount > 5) {
            throw DaoDuplicateValueException("Retried too many times ($retryCount)", dupEx)
          }

          continue
        } else {
          throw dupEx
        }
      }

      break
    }

    // A delay or run-unique task claims its UniqueTaskRuns key only after its TaskRuns row exists.
    // On a clash with a run that is not completed, the row just saved is removed with its args and
    // that run is returned. Otherwise the stale key row is deleted and the insert is tried again, 5 attempts in all: loopCounter
    // runs 1 to 5 and throws once it passes 4.
    if (method.isDelay || method.isRunUnique) {
      // The run's delay state is reset before the key row is built from it, so the key carries the
      // run's runAt at this point.
      taskRun.resetDelayAndChanged()
      val uniqueTaskRun = UniqueTaskRun.fromTaskRun(taskRun)
      var loopCounter = 1

      while (true) {
        try {
          db.insert(UniqueTaskRunMapping.TABLE, uniqueTaskRun)
          break
        } catch (ex: DaoDuplicateValueException) {
          val otherUniqueTaskRun = db.fetchBean(UniqueTaskRunMapping.TABLE, uniqueTaskRun)
          if (otherUniqueTaskRun != null) {
            val otherTaskRun = findById(otherUniqueTaskRun.taskRunId)
            if (otherTaskRun != null && !otherTaskRun.isCompleted) {
              removeRunRows(taskRun)
              return otherTaskRun
            }
            // The key row points to a completed or missing run, so it is deleted before the insert
            // is tried again.
            db.deleteBean(UniqueTaskRunMapping.TABLE, otherUniqueTaskRun)
          }

          if (loopCounter > 4) {
            throw DaoVersionException("Too many attempts to save: " + taskRun.taskRunId)
          }
          loopCounter++
        }
      }
    }

    // Dependency rows are written last, only for a run that is kept. The runs returned earlier
    // never get rows from this call.
    for (dep in deps) {
      db.append(TaskDependencyMapping.TABLE, dep)
    }
    // Only this creating path sets newFlag. The runs returned on the other paths come back as
    // fetched.
    taskRun.newFlag = true
    return taskRun
  }

  /**
   * Dependency rows are keyed by source, so the rows waiting on this run are found by a scan on
   * destTaskRunId.
   */
  override fun checkPreconditions(taskRun: TaskRun) {
    val depPage = db.scan(TaskDependencyMapping.TABLE).apply {
      where(TaskDependencyMapping.DEST_TASK_RUN_ID).eq(taskRun.taskRunId)
    }.invoke(TaskDependency::class.java)
    if (depPage.hitCount == 0) {
      return
    }

    for (dep in depPage.all) {
      val source = findById(dep.sourceTaskRunId)

      // Each missing source counts one argument failure, adds a failed attempt and saves the run
      // through updateRunResult, once per missing source.
      if (source == null) {
        taskRun.argFailedCount = taskRun.argFailedCount + 1
        taskRun.addAttemptFailed(Exception("Dependency missing: " + dep.sourceTaskRunId))

        updateRunResult(taskRun)
      } else if (source.isCompleted) {
        updateDependantsAndGetChanged(source)
      }
    }
  }

  /**
   * Overwrites the key row with the run's current runAt; the brand must match.
   */
  override fun updateDelay(taskRun: TaskRun) {
    brandCheck(taskRun)
    val uniqueRun = UniqueTaskRun.fromTaskRun(taskRun)
    db.update(UniqueTaskRunMapping.TABLE, uniqueRun)
  }

  /**
   * Queries the primary index, whose hash is the source id, so this returns the rows of runs
   * waiting on taskRunId, not the rows it waits on.
   */
  fun getDependents(taskRunId: TaskRunId): List<TaskDependency> {
    return db.query(TaskDependencyMapping.IDX_PRIMARY)
        .hashEq(taskRunId)
        .invoke(TaskDependency::class.java)
        .toList()
  }

  /**
   * Public entry point: does nothing for a run that is not completed. Otherwise it loads that
   * run's dependent rows and propagates to them.
   */
  override fun updateDependantsAndGetChanged(completedTaskRun: TaskRun): List<TaskRun> {
    brandCheck(completedTaskRun)
    if (!completedTaskRun.isCompleted) {
      return emptyList()
    }

    val taskRunId = completedTaskRun.taskRunId
    return updateDependantsAndGetChanged(
        completedTaskRun, getDependents(taskRunId)
    )
  }

  private fun updateDependantsAndGetChanged(
    completedTaskRun: TaskRun, deps: List<TaskDependency>
  ): List<TaskRun> {
    // Each dependency row is consumed: its positions are applied and then the row is deleted. A
    // later call with the same source finds nothing to do.
    if (!completedTaskRun.isCompleted) {
      return emptyList()
    }
    val depsThatChanged = HashSet<TaskRunId>(deps.size)
    // The completed run's result is serialized once and reused for every argument position it
    // fills.
    val returned = Serializer(db.transform).serialize(completedTaskRun.returned)

    val changed = ArrayList<TaskRun>()

    for (dep in deps) {
      for (pos in dep.positions) {
        // A result position means the dependent run returned this run's id as its own result. The
        // outcome (returned value, exception, success) is copied into it, it is marked completed,
        // and the same is then done for its own dependents, recursively down the chain.
        if (pos.isResult) {
          val depTaskRun = findById(dep.destTaskRunId)
          if (depTaskRun != null) {
            depTaskRun.returned = completedTaskRun.returned
            depTaskRun.exception = completedTaskRun.exception
            depTaskRun.isCompleted = true
            depTaskRun.isSuccess = completedTaskRun.isSuccess
            db.update(TaskRunMapping.TABLE, depTaskRun)
          }

          val nestedDeps = getDependents(dep.destTaskRunId)
          if (!nestedDeps.isEmpty()) {
            val otherTask = findById(dep.destTaskRunId)!!
            val otherChanged = updateDependantsAndGetChanged(otherTask, nestedDeps)
            changed.addAll(otherChanged)
          }
        } else {
          // An argument position is turned into a completed argument row holding the serialized
          // result, marked failed when the source failed, and the row is updated in place by its
          // run id and argument index.
          val arg = pos.toArg(
              dep, returned, completedTaskRun.isFailure()
          )
          db.update(TaskRunArgMapping.TABLE).apply {
            setFromBean(TaskRunArgMapping.VALUE, arg)
            setFromBean(TaskRunArgMapping.IS_COMPLETED, arg)
            setFromBean(TaskRunArgMapping.IS_FAILED, arg)
            beanEq(arg)
            invokeRequire()
          }
          depsThatChanged.add(dep.destTaskRunId)
        }
      }
      db.deleteBean(TaskDependencyMapping.TABLE, dep)
    }
    // A successful source unblocks a dependent only when every one of its argument rows is
    // completed and not failed. Then both counters are set to 0 and the run is returned as
    // changed. A dependent still waiting on other sources keeps its counts.
    if (completedTaskRun.isSuccess) {
      for (dep in depsThatChanged) {
        val args = Pages.all(
            db.query(TaskRunArgMapping.TABLE).apply {
              hashEq(dep)
            }.invoke(TaskRunArg::class.java)
        )

        val allDone = args.all { arg -> arg.isCompleted && !arg.isFailed }
        if (allDone) {
          val task = findById(dep)
          if (task != null) {
            task.argFailedCount = 0
            task.argBlockCount = 0
            db.update(TaskRunMapping.TABLE, task)
            changed.add(task)
          }
        }
      }
    } else {
      // On failure, each dependent run gains one failed argument, even if several of its positions
      // came from this source, because depsThatChanged is a set.
      for (dep in depsThatChanged) {
        val task = findById(dep)
        if (task != null) {
          task.argFailedCount = task.argFailedCount + 1
          db.update(TaskRunMapping.TABLE, task)
        }
      }
    }
    return changed
  }

  /**
   * Called before a run is attempted. A run already completed and out of attempts is left
   * untouched. One out of attempts but not completed is closed out: completed, with no host and no
   * start time. Either way the attempt count goes up by one and the run is saved.
   */
  override fun updateRunBefore(task: TaskRun?) {
    brandCheck(task)

    if (task == null) {
      return
    }

    if (task.isOutOfAttempts()) {
      if (task.isCompleted) {
        return
      }
      task.runHost = null
      task.isCompleted = true
      task.runStarted = null
    }

    task.incrementRunAttempts()
    db.update(TaskRunMapping.TABLE, task)
  }

  /**
   * Saves the run first; the extra work below depends only on the state just saved.
   */
  override fun updateRunResult(taskRun: TaskRun) {
    brandCheck(taskRun)

    db.update(TaskRunMapping.TABLE, taskRun)

    if (taskRun.isWorkDone()) {
      val returned = taskRun.returned

      // A run whose returned value is another run's id takes its result from that run: a result
      // dependency with the returned id as source is appended, so when that run completes its
      // outcome is copied here.
      if (returned is TaskRunId) {
        db.append(
            TaskDependencyMapping.TABLE, TaskDependency
            .forResult(returned, taskRun.taskRunId!!)
        )
      }
    }
    // Once a delay or run-unique run is work-done or completed, its key row is deleted, so a new
    // run for the same key can be saved.
    if (taskRun.isWorkDone() || taskRun.isCompleted) {
      val taskMethod = taskRun.taskMethod
      if (taskMethod.isDelay || taskMethod.isRunUnique) {
        db.deleteBean(UniqueTaskRunMapping.TABLE, UniqueTaskRun.fromTaskRun(taskRun))
      }
    }
  }

  /**
   * Does nothing when no run has this id.
   */
  fun removeTask(taskRunId: TaskRunId) {
    val taskRun = findById(taskRunId)
    if (taskRun != null) {
      removeTask(taskRun)
    }
  }

  /**
   * Deletes the key row built from this run before the run's own rows.
   */
  fun removeTask(taskRun: TaskRun) {
    db.deleteBean(UniqueTaskRunMapping.TABLE, UniqueTaskRun.fromTaskRun(taskRun))
    removeRunRows(taskRun)
  }

  /**
   * removeTask without the unique key, which may be another run's claim.
   */
  private fun removeRunRows(taskRun: TaskRun) {
    db.scan(TaskDependencyMapping.TABLE).apply {
      where(TaskDependencyMapping.DEST_TASK_RUN_ID).eq(taskRun.taskRunId)
    }
        .invoke(TaskDependency::class.java)
        .forAll { depRow -> db.deleteBean(TaskDependencyMapping.TABLE, depRow) }
    db.query(TaskRunArgMapping.TABLE)
        .hashEq(taskRun.taskRunId)
        .invoke(TaskRunArg::class.java)
        .forAll { argRow -> db.deleteBean(TaskRunArgMapping.TABLE, argRow) }
    db.deleteBean(TaskRunMapping.TABLE, taskRun)
  }

  /**
   * Queries the primary hash and takes the first row, or null when there is none.
   */
  override fun findById(taskRunId: TaskRunId): TaskRun? {
    return db.query(TaskRunMapping.TABLE)
        .hashEq(taskRunId)
        .invoke(TaskRun::class.java)
        .firstOrNull()
  }

  override fun status(since: Date?): List<TaskRun> {
    return emptyList()
  }

  /**
   * Scans the whole table, filtered to this brand.
   */
  fun all(): Page<TaskRun> {
    return db.scan(TaskRunMapping.TABLE).apply {
      where(TaskRunMapping.BRAND).eq(brand)
    }.invoke(TaskRun::class.java)
  }

  /**
   * Exactly one mode is used: a run id gives a single-row page; a status queries the status index
   * on brand and status with the other criteria as filters; otherwise the TaskRuns table is
   * scanned.
   */
  override fun find(search: TaskRunSearch): Page<TaskRun> {
    if (search.taskRunId != null) {
      return Pages.singleton(findById(search.taskRunId!!))
    }
    if (search.status != null) {
      val query = db.query(TaskRunMapping.IDX_STATUS).apply {
        hashEq(brand, search.status!!)
      }
      // Rows come back in reversed index order.
      query.reversed()

      if (search.limit > 0) {
        query.limit(search.limit)
      }

      if (search.contextPathStartsWith != null) {
        query.where(TaskRunMapping.CONTEXT_PATH)
            .beginsWith(search.contextPathStartsWith!!)
      }
      if (search.taskNameStartsWith != null) {
        query.where(TaskRunMapping.TASK_NAME)
            .beginsWith(search.taskNameStartsWith!!)
      }
      if (search.taskNameEquals != null) {
        query.where(TaskRunMapping.TASK_NAME)
            .eq(search.taskNameEquals!!)
      }
      if (search.host != null) {
        query.where(TaskRunMapping.RUN_HOST).eq(search.host!!)
      }
      if (search.parentTaskRunId != null) {
        query.where(TaskRunMapping.PARENT_ID).eq(search.parentTaskRunId!!)
      }

      // Running means started but not completed, cancelled or work-done. showRunning false selects
      // runs with no start time.
      if (search.hasShowRunning()) {
        if (search.showRunning!!) {
          query.where(TaskRunMapping.RUN_STARTED).exists()
          query.where(TaskRunMapping.IS_COMPLETED).eq(false)
          query.where(TaskRunMapping.IS_CANCELLED).eq(false)
          query.where(TaskRunMapping.IS_WORK_DONE).eq(false)
        } else {
          query.where(TaskRunMapping.RUN_STARTED).notExists()
        }
      }

      if (search.showCompleted != null) {
        query.where(TaskRunMapping.IS_COMPLETED).eq(search.showCompleted!!)
      }
      if (search.showWorkDone != null) {
        query.where(TaskRunMapping.IS_WORK_DONE).eq(search.showWorkDone!!)
      }
      // showFailed true selects completed runs that did not succeed. False selects successful runs
      // of any completion state.
      if (search.showFailed != null) {
        if (search.showFailed!!) {
          query.where(TaskRunMapping.IS_SUCCESS).eq(false)
          query.where(TaskRunMapping.IS_COMPLETED).eq(true)
        } else {
          query.where(TaskRunMapping.IS_SUCCESS).eq(true)
        }
      }
      if (search.showBlocked != null) {
        if (search.showBlocked!!) {
          query.where(TaskRunMapping.ARG_BLOCK_COUNT).gt(0)
        } else {
          query.where(TaskRunMapping.ARG_BLOCK_COUNT).eq(0)
        }
      }
      if (search.showArgFailed != null) {
        if (search.showArgFailed!!) {
          query.where(TaskRunMapping.ARG_FAILED_COUNT).gt(0)
        } else {
          query.where(TaskRunMapping.ARG_FAILED_COUNT).eq(0)
        }
      }
      if (search.showCancelled != null) {
        query.where(TaskRunMapping.IS_CANCELLED).eq(search.showCancelled!!)
      }

      // The created cutoff is computed from the search's delta and the current time, so only runs
      // created before that instant match.
      if (search.createdBefore != null) {
        query.where(TaskRunMapping.CREATED).lt(search.createdBefore!!.abs().invert().addToNow())
      }

      query.where(TaskRunMapping.BRAND).eq(brand)
      return query.invoke(TaskRun::class.java)
    } else {
      return db.scan(TaskRunMapping.TABLE)
          .invoke(TaskRun::class.java)
    }
  }

  /**
   * Queries dependency rows by hash, where this run is the source. Each destination is loaded
   * once, and destinations whose run no longer exists are left out.
   */
  override fun findDependants(dependantOn: TaskRunId): Page<TaskRun> {
    val result = db.query(TaskDependencyMapping.TABLE).apply {
      hashEq(dependantOn)
    }.invoke(TaskDependency::class.java)

    return result
        .map { it.destTaskRunId }
        .toSet()
        .map(this::findById)
        .filterNotNull()
        .toPage()
  }

  /**
   * Looks up the key row for this brand, task and context path. Returns its run in a one-element
   * list only while that run is not completed, and an empty list otherwise.
   */
  fun findSimilarNotComplete(
    task: TaskMethod, contextPath: ContextPath
  ): List<TaskRun> {
    val uniqueRun = db.query(UniqueTaskRunMapping.TABLE)
        .hashUniqueTaskRun(
            brand, task.taskName, contextPath
        )
        .invoke(UniqueTaskRun::class.java)
        .firstOrNull()

    if (uniqueRun != null) {
      val taskRun = findById(uniqueRun.taskRunId)
      if (taskRun != null && !taskRun.isCompleted) {
        return listOf(taskRun)
      }
    }
    return emptyList()
  }

  /**
   * Uses the status index path of find with status RUNNING.
   */
  fun getRunning(): Page<TaskRun> {
    return find(TaskRunSearch().setStatus(TaskStatus.RUNNING))
  }

  /** Counts this brand's tasks that are not completed
   */
  fun getIncompleteCount(): Int {
    // Scans the table with the brand and not-completed filters and returns the scan's hit count.
    return db.scan(TaskRunMapping.TABLE).apply {
      where(TaskRunMapping.BRAND).eq(brand)
      where(TaskRunMapping.IS_COMPLETED).eq(false)
    }
        .invoke(TaskRun::class.java)
        .getHitCount()
  }

  /** Returns up to [limit] tasks of this brand that are not completed, sorted */
  fun getIncomplete(limit: Int): Page<TaskRun> {
    // The limit is set on the scan, and sorting by created happens only on the rows that scan
    // returned.
    return db.scan(TaskRunMapping.TABLE).apply {
      this.limit(limit)
      where(TaskRunMapping.BRAND).eq(brand)
      where(TaskRunMapping.IS_COMPLETED).eq(false)
    }
        .invoke(TaskRun::class.java)
        .sortPageBy { it.created }
  }

  /**
   * Runnable work: this brand, not cancelled, completed or work-done, no failed arguments, and
   * created before olderThan. Up to limit rows are returned, sorted by priority.
   */
  override fun getWorkTodo(limit: Int, olderThan: Date): Page<TaskRun> {
    return db.scan(TaskRunMapping.TABLE).apply {
      this.limit(limit)
      where(TaskRunMapping.BRAND).eq(brand)
      where(TaskRunMapping.IS_CANCELLED).eq(false)
      where(TaskRunMapping.IS_COMPLETED).eq(false)
      where(TaskRunMapping.IS_WORK_DONE).eq(false)
      where(TaskRunMapping.ARG_FAILED_COUNT).eq(0)
      where(TaskRunMapping.CREATED).lt(olderThan)
    }
        .invoke(TaskRun::class.java)
        .sortPageBy { it.priority }
  }

  /**
   * Up to limit completed, successful, non-cancelled runs of this brand, sorted by created.
   */
  fun getCompletedInSuccess(limit: Int): Page<TaskRun> {
    return db.scan(TaskRunMapping.TABLE).apply {
      this.limit(limit)
      where(TaskRunMapping.BRAND).eq(brand)
      where(TaskRunMapping.IS_CANCELLED).eq(false)
      where(TaskRunMapping.IS_COMPLETED).eq(true)
      where(TaskRunMapping.IS_SUCCESS).eq(true)
    }
        .invoke(TaskRun::class.java)
        .sortPageBy { it.created }
  }

  /**
   * Removes completed runs of this brand created more than 30 days before now, together with their
   * argument and incoming dependency rows. Key rows are not touched by removeRunRows.
   */
  override fun cleanupOldTask(now: Date) {
    val date30past = TimeDelta.days(-30).addTo(now)
    val scan = db.scan(TaskRunMapping.TABLE).apply {
      where(TaskRunMapping.BRAND).eq(brand)
      where(TaskRunMapping.IS_COMPLETED).eq(true)
      where(TaskRunMapping.CREATED).lt(date30past)
    }.invoke(TaskRun::class.java)
    for (taskRun in scan) {
      removeRunRows(taskRun)
    }
  }

  override fun getHostTimeSummary(
    startAt: TimeDelta?,
    windowSize: TimeDelta?
  ): TimeGroupedCounterSet<String>? {
    throw UnsupportedOperationException()
  }

  override fun addSavePoint(record: TaskSavePointRecord?) {
    throw UnsupportedOperationException()
  }

  override fun getSave(taskRunId: TaskRunId?, name: String?): TaskSavePointRecord? {
    throw UnsupportedOperationException()
  }

  override fun getSaves(taskRunId: TaskRunId?): List<TaskSavePointRecord> {
    throw UnsupportedOperationException()
  }

  override fun addLog(entry: TaskRunLogEntry?) {
    throw UnsupportedOperationException()
  }

  override fun getLogs(taskRunId: TaskRunId?): List<TaskRunLogEntry> {
    throw UnsupportedOperationException()
  }

  /**
   * Row of the UniqueTaskRuns table. Its key is brand, context path and task name, and it points
   * to the run currently holding that key.
   */
  data class UniqueTaskRun(
    val brand: String,
    val taskName: String,
    val contextPath: ContextPath,
    val taskRunId: TaskRunId,
    var runAt: Date
  ) {
    companion object {
      @JvmStatic
      fun fromTaskRun(taskRun: TaskRun): UniqueTaskRun {
        return UniqueTaskRun(
            taskRun.brand!!, taskRun.taskName!!, taskRun.contextPath!!, taskRun.taskRunId!!, taskRun.runAt
        )
      }
    }
  }

  /**
   * One stored argument value. It is completed once its value is known, and failed when it came
   * from a missing or failed source. sourceTaskRunId is set only for TaskFuture values.
   */
  data class TaskRunArg(
    val taskRunId: TaskRunId,
    val argNum: Int,
    val valueIndex: Int,
    var value: SModel,
    var isCompleted: Boolean,
    var isFailed: Boolean,
    val sourceTaskRunId: TaskRunId?
  ) : Comparable<TaskRunArg> {
    /**
     * Sorts by argNum, then valueIndex: (1, 5) sorts before (2, 0), and (2, 0) before (2, 1).
     */
    override fun compareTo(other: TaskRunArg): Int {
      if (argNum == other.argNum) {
        return valueIndex.compareTo(other.valueIndex)
      } else {
        return argNum.compareTo(other.argNum)
      }
    }
  }

  /**
   * Links a source run to a dest run, with the places in dest that the source's outcome fills.
   */
  data class TaskDependency(
    val sourceTaskRunId: TaskRunId,
    val destTaskRunId: TaskRunId,
    val positions: Array<DependencyPosition>
  ) {

    companion object {
      @JvmStatic
      fun forResult(source: TaskRunId, dest: TaskRunId): TaskDependency {
        // A result link always uses position (true, 0, 0); the argument indexes are not read for
        // result positions.
        return TaskDependency(source, dest, arrayOf(DependencyPosition(true, 0, 0)))
      }

      @JvmStatic
      fun forArg(arg: TaskRunArg): TaskDependency {
        // Requires an argument that came from a TaskFuture, since the source id must be non-null.
        return TaskDependency(
            arg.sourceTaskRunId!!,
            arg.taskRunId,
            arrayOf(DependencyPosition(false, arg.argNum, arg.valueIndex))
        )
      }
    }
  }

  @Serialize
  data class DependencyPosition(val isResult: Boolean, val argNum: Int, val valueIndex: Int) {
    /**
     * Builds a completed argument row for dest at this position, carrying the given value and
     * failed flag.
     */
    fun toArg(dep: TaskDependency, value: SModel, isFailed: Boolean): TaskRunArg {
      return TaskRunArg(dep.destTaskRunId, argNum, valueIndex, value, true, isFailed, dep.sourceTaskRunId)
    }

    /**
     * These setters return modified copies and leave the receiver unchanged.
     */
    fun setIsResult(isResult: Boolean): DependencyPosition {
      return copy(isResult = isResult)
    }

    fun setArgNum(argNum: Int): DependencyPosition {
      return copy(argNum = argNum)
    }

    fun valueIndex(valueIndex: Int): DependencyPosition {
      return copy(valueIndex = valueIndex)
    }

    @Serialize
    @Throws(TransformException::class)
    fun serialize(builder: SNodeBuilder): SNodeMap {
      val map = builder.newMap()
      map.put("isResult", isResult)
      map.put("argNum", argNum)
      map.put("valueIndex", valueIndex)
      return map
    }

    companion object {
      @Serialize
      @JvmStatic
      @Throws(TransformException::class, Throwable::class)
      fun deserialize(map: SNodeMap): DependencyPosition {
        // Each field must deserialize to a value; null throws NullPointerException.
        val isResult = (map.get("isResult") as SObject).deserialize(Boolean::class.javaObjectType)
            ?: throw NullPointerException()
        val argNum = (map.get("argNum") as SObject).deserialize(Int::class.javaObjectType)
            ?: throw NullPointerException()
        val valueIndex = (map.get("valueIndex") as SObject).deserialize(Int::class.javaObjectType)
            ?: throw NullPointerException()
        return DependencyPosition(isResult, argNum, valueIndex)
      }
    }
  }

  class RunningTaskRun(val taskRunId: TaskRunId, val runHost: String, val runStarted: Date) {
    companion object {
      @JvmStatic
      fun fromTaskRun(taskRun: TaskRun, runHost: String, runStarted: Date = Date()): RunningTaskRun {
        return RunningTaskRun(taskRun.taskRunId!!, runHost, runStarted)
      }
    }
  }

  /**
   * The primary key is source id plus dest id, so there is one row per source and dest pair.
   * Positions are stored as a string set.
   */
  object TaskDependencyMapping {
    val TABLE: DyTable
    val SOURCE_TASK_RUN_ID: DyColumn
    val DEST_TASK_RUN_ID: DyColumn
    val POSITIONS: DyColumn
    val IDX_PRIMARY: DyIndex
    val FACTORY: DyConstructorBeanFactory

    init {
      TABLE = DyMapping.table<TaskDependency>(GROUP, "TaskDependencies")
      SOURCE_TASK_RUN_ID = DyMapping.column(TABLE, "sourceTaskRunId").build()
      DEST_TASK_RUN_ID = DyMapping.column(TABLE, "destTaskRunId").build()
      POSITIONS = DyMapping.column(TABLE, "positions").asStringSet().build()
      IDX_PRIMARY = DyMapping.primaryIndex(TABLE).hash(SOURCE_TASK_RUN_ID).range(
          DEST_TASK_RUN_ID
      )
          .build()
      FACTORY = DyMapping.factory(TABLE)
    }
  }

  object TaskRunArgMapping {
    val TABLE: DyTable
    val TASK_RUN_ID: DyColumn
    val ARG_NUM: DyColumn
    val VALUE_INDEX: DyColumn
    val VALUE: DyColumn
    val IS_COMPLETED: DyColumn
    val IS_FAILED: DyColumn
    val SOURCE_TASK_RUN_ID: DyColumn
    val X_ARG_INDEX: DyColumn
    val IDX_PRIMARY: DyIndex
    val FACTORY: DyConstructorBeanFactory

    init {
      TABLE = DyMapping.table<TaskRunArg>(GROUP, "TaskRunArgs")
      TASK_RUN_ID = DyMapping.column(TABLE, "taskRunId").build()
      ARG_NUM = DyMapping.column(TABLE, "argNum").build()
      VALUE_INDEX = DyMapping.column(TABLE, "valueIndex").build()
      VALUE = DyMapping.column(TABLE, "value").asDataTree().build()
      IS_COMPLETED = DyMapping.column(TABLE, "isCompleted").defaultValue(false)
          .build()
      IS_FAILED = DyMapping.column(TABLE, "isFailed").defaultValue(false).build()
      SOURCE_TASK_RUN_ID = DyMapping.column(TABLE, "sourceTaskRunId").build()
      // Composite range key of argNum and valueIndex, so each argument value of a run has its own
      // row, in the order given by TaskRunArg.compareTo.
      X_ARG_INDEX = DyMapping.composite(TABLE, ARG_NUM, VALUE_INDEX).build()

      IDX_PRIMARY = DyMapping.primaryIndex(TABLE).hash(TASK_RUN_ID).range(X_ARG_INDEX).build()
      FACTORY = DyMapping.factory(TABLE)
    }
  }

  /**
   * With a hash-only key on brand, context path and task name, at most one row exists per triple.
   * A second insert raises the duplicate that saveOrFetch handles.
   */
  object UniqueTaskRunMapping {
    val TABLE: DyTable
    val BRAND: DyColumn
    val CONTEXT_PATH: DyColumn
    val TASK_NAME: DyColumn
    val TASK_RUN_ID: DyColumn
    val RUN_AT: DyColumn
    val IDX_PRIMARY: DyIndex
    val FACTORY: DyConstructorBeanFactory

    init {
      TABLE = DyMapping.table<UniqueTaskRun>(GROUP, "UniqueTaskRuns")
      BRAND = DyMapping.column(TABLE, "brand").build()
      CONTEXT_PATH = DyMapping.column(TABLE, "contextPath").build()
      TASK_NAME = DyMapping.column(TABLE, "taskName").build()
      TASK_RUN_ID = DyMapping.column(TABLE, "taskRunId").build()
      RUN_AT = DyMapping.column(TABLE, "runAt").build()
      IDX_PRIMARY = DyMapping.primaryIndex(TABLE).hash(BRAND, CONTEXT_PATH, TASK_NAME)
          .build()
      // Columns are listed in the UniqueTaskRun constructor's parameter order: brand, taskName,
      // contextPath, taskRunId, runAt.
      FACTORY = DyMapping.factoryColumns(
          TABLE, BRAND, TASK_NAME, CONTEXT_PATH, TASK_RUN_ID, RUN_AT
      )
    }
  }

  object RunningTaskRunMapping {
    val TABLE: DyTable
    val TASK_RUN_ID: DyColumn
    val RUN_HOST: DyColumn
    val RUN_STARTED: DyColumn
    val IDX_PRIMARY: DyIndex
    val FACTORY: DyConstructorBeanFactory

    init {
      TABLE = DyMapping.table<RunningTaskRun>(GROUP, "RunningTaskRuns")
      TASK_RUN_ID = DyMapping.column(TABLE, "taskRunId").noSetter().build()
      RUN_HOST = DyMapping.column(TABLE, "runHost").noSetter().build()
      RUN_STARTED = DyMapping.column(TABLE, "runStarted").noSetter().build()
      IDX_PRIMARY = DyMapping.primaryIndex(TABLE).hash(TASK_RUN_ID).build()
      FACTORY = DyMapping.factory(TABLE)
    }
  }

  object TaskRunMapping {
    val TABLE: DyTable
    val TASK_RUN_ID: DyColumn
    val PARENT_ID: DyColumn
    val NEXT_ID: DyColumn
    val TASK_NAME: DyColumn
    val PRIORITY: DyColumn
    val BRAND: DyColumn
    val CONTEXT_PATH: DyColumn
    val STATUS: DyColumn
    val ARG_BLOCK_COUNT: DyColumn
    val ARG_FAILED_COUNT: DyColumn
    val RUN_HOST: DyColumn
    val RUN_STARTED: DyColumn
    val RUN_ATTEMPTS: DyColumn
    val MAX_ATTEMPTS: DyColumn
    val RUN_ATTEMPT_ENTRIES: DyColumn
    val RETURNED: DyColumn
    val EXCEPTION: DyColumn
    val IS_WORK_DONE: DyColumn
    val IS_COMPLETED: DyColumn
    val IS_SUCCESS: DyColumn
    val IS_CANCELLED: DyColumn
    val CANCELLED_MESSAGE: DyColumn
    val CREATED: DyColumn
    val FIRST_RUN: DyColumn
    val LAST_RUN: DyColumn
    val VERSION: DyColumn
    val IDX_PRIMARY: DyIndex
    val IDX_STATUS: DyIndex
    val FACTORY: DyBeanFactory

    init {
      TABLE = DyMapping.table<TaskRun>(GROUP, "TaskRuns")
      TASK_RUN_ID = DyMapping.column(TABLE, "taskRunId").noSetter().build()
      PARENT_ID = DyMapping.column(TABLE, "parentId").noSetter().build()
      NEXT_ID = DyMapping.column(TABLE, "nextId").build()
      TASK_NAME = DyMapping.column(TABLE, "taskName").noSetter().build()
      PRIORITY = DyMapping.column(TABLE, "priority").build()
      BRAND = DyMapping.column(TABLE, "brand").noSetter().build()
      CONTEXT_PATH = DyMapping.column(TABLE, "contextPath").noSetter().build()
      STATUS = DyMapping.column(TABLE, "status").noSetter().build()
      ARG_BLOCK_COUNT = DyMapping.column(TABLE, "argBlockCount").build()
      ARG_FAILED_COUNT = DyMapping.column(TABLE, "argFailedCount").build()
      RUN_HOST = DyMapping.column(TABLE, "runHost").build()
      RUN_STARTED = DyMapping.column(TABLE, "runStarted").build()
      RUN_ATTEMPTS = DyMapping.column(TABLE, "runAttempts").build()
      MAX_ATTEMPTS = DyMapping.column(TABLE, "maxAttempts").build()
      RUN_ATTEMPT_ENTRIES = DyMapping.column(TABLE, "runAttemptEntries").listOf(
          TaskRunAttempt::class.java
      ).build()
      RETURNED = DyMapping.column(TABLE, "returned").asDataTree().noSetter().build()
      EXCEPTION = DyMapping.column(TABLE, "exception").asDataTree().build()
      IS_WORK_DONE = DyMapping.column(TABLE, "isWorkDone").build()
      IS_COMPLETED = DyMapping.column(TABLE, "isCompleted").build()
      IS_SUCCESS = DyMapping.column(TABLE, "isSuccess").build()
      IS_CANCELLED = DyMapping.column(TABLE, "isCancelled").build()
      CANCELLED_MESSAGE = DyMapping.column(TABLE, "cancelledMessage").build()
      CREATED = DyMapping.column(TABLE, "created").build()
      FIRST_RUN = DyMapping.column(TABLE, "firstRun").build()
      LAST_RUN = DyMapping.column(TABLE, "lastRun").build()
      // Declared as a version-incrementing integer column.
      VERSION = DyMapping.column(TABLE, "version").versionIncrementingInt().build()
      IDX_PRIMARY = DyMapping.primaryIndex(TABLE).hash(TASK_RUN_ID).build()
      // Secondary index on brand and status, projecting all columns, so find's status queries
      // return full runs.
      IDX_STATUS = DyMapping.secondaryIndex(TABLE, "status").hash(BRAND, STATUS)
          .projectAll().build()
      FACTORY = DyMapping.newBean(TABLE, TaskRunMappingFactory)
    }
  }

  companion object {
    val log = Logger.getLogger(DyTaskRunDao::class.java)

    /**
     * Group shared by every table mapping in this class.
     */
    val GROUP: DyGroup = DyMapping.group("Task")
  }
}
