/*
 * Stores task runs, their arguments, save points and log entries in relational tables, with each
 * DAO instance bound to one brand. saveOrFetch writes a run row, then one argument row per
 * parameter (or per array element), then a single update that sets the block and failed-argument
 * counts and makes the run visible to work queries. When a run finishes,
 * updateDependantsAndGetChanged pushes its result into waiting argument rows and dependent runs,
 * recounts them, and returns the runs that became ready or whose arguments failed. Run attempts
 * and results are claimed with optimistic checks on the runAttempts and version columns. Every
 * TaskRun read goes through select(), because the row mapper looks up the registry, session source
 * and stats that select() registers.
 */
package welmevia.shared.task;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.Page;
import welmevia.shared.collection.TimeGroupedCounterSet;
import welmevia.shared.dao.DaoDuplicateValueException;
import welmevia.shared.dao.DaoFatalException;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoObjectNotFoundException;
import welmevia.shared.dao.DaoTransientException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.dao.DaoVersionException;
import welmevia.shared.event.OnEvent;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.orm.DaoUtil;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbDelete;
import welmevia.shared.jdbc.orm.DbQuery;
import welmevia.shared.jdbc.orm.DbSession;
import welmevia.shared.jdbc.orm.DbSessionSource;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.jdbc.orm.DbUpdate;
import welmevia.shared.jdbc.orm.select.DbResultSet;
import welmevia.shared.jdbc.orm.select.DbSelect;
import welmevia.shared.jdbc.orm.select.DbSelectCustom;
import welmevia.shared.jdbc.orm.select.DbSelectModifier;
import welmevia.shared.jdbc.orm.select.DbSelectTable;
import welmevia.shared.jdbc.orm.select.DbViewBuilder;
import welmevia.shared.jdbc.orm.sql.SqlWhereClause;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelList;
import welmevia.shared.reflect.ExceptionTrace;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FactorySourceList;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static welmevia.shared.jdbc.orm.DbBuilder.column;
import static welmevia.shared.jdbc.orm.DbBuilder.table;
import static welmevia.shared.util.StringUtil.toStringAndType;
import static welmevia.shared.util.StringUtil.toStringDebug;
import static welmevia.shared.util.TimeDelta.toRelativeString;

/**
 * Each instance works on one brand: most queries filter on it, and updateDelay, updateRunBefore
 * and updateRunResult reject runs of another brand before writing.
 */
@OnEvent
public class JdbcTaskRunDao implements TaskRunDao {
  private final static Logger log = Logger.getLogger(JdbcTaskRunDao.class);

  /**
   * Column mappings for the task run table. Columns marked noSetter are identity data that the row
   * mapper passes to the TaskRun constructor, or reads by hand, instead of setting them as
   * properties afterwards.
   */
  public static class TaskRunMapping {
    public static final DbTableMapping TABLE = table("task.taskruns", TaskRun.class);
    /**
     * The run id is the key every update and lookup in this class matches on.
     */
    public static final DbColumnMapping TASK_RUN_ID = column(TABLE, "taskRunId").key().noSetter().build();
    public static final DbColumnMapping PARENT_ID = column(TABLE, "parentId").noSetter().build();
    public static final DbColumnMapping NEXT_ID = column(TABLE, "nextId").build();
    public static final DbColumnMapping TASK_NAME = column(TABLE, "taskName").noSetter().build();
    public static final DbColumnMapping PRIORITY = column(TABLE, "priority").build();
    public static final DbColumnMapping BRAND = column(TABLE, "brand").noSetter().build();
    public static final DbColumnMapping CONTEXT_PATH =column(TABLE, "contextPath").noSetter().build();
    public static final DbColumnMapping EXTRA_DATA = column(TABLE, "extraData").serialize().build();
    /**
     * Maps the blockCount column onto the argBlockCount property, so column and property names
     * differ here.
     */
    public static final DbColumnMapping BLOCK_COUNT = column(TABLE, "blockCount").property("argBlockCount").build();
    public static final DbColumnMapping ARG_FAILED_COUNT = column(TABLE, "argFailedCount").build();
    public static final DbColumnMapping RUN_HOST = column(TABLE, "runHost").build();
    public static final DbColumnMapping RUN_STARTED = column(TABLE, "runStarted").build();
    /**
     * Written serialized but never set by the generic property loop; mapResult deserializes it
     * itself because the target type is the task method's return type.
     */
    public static final DbColumnMapping RETURNED = column(TABLE, "returned").noSetter().serializeOut().build();
    public static final DbColumnMapping EXCEPTION = column(TABLE, "exception").serialize().build();
    public static final DbColumnMapping MAX_ATTEMPTS = column(TABLE, "maxAttempts").build();
    public static final DbColumnMapping RUN_ATTEMPTS = column(TABLE, "runAttempts").build();
    /**
     * Attempts are stored as one serialized list in a single column, not as separate rows.
     */
    public static final DbColumnMapping RUN_ATTEMPT_ENTRIES = column(TABLE, "runAttemptEntries").serializeList(TaskRunAttempt.class).build();
    public static final DbColumnMapping RESULT_LISTENERS = column(TABLE, "resultListeners").serializeSet(String.class).build();
    /**
     * Carried to and from the row like the other columns; no method in this class reads or writes
     * it directly.
     */
    public static final DbColumnMapping RESULT_LISTENERS_VERSION = column(TABLE, "resultListenersVersion").build();
    public static final DbColumnMapping CREATED = column(TABLE, "created").build();
    public static final DbColumnMapping FIRST_RUN = column(TABLE, "firstRun").build();
    public static final DbColumnMapping LAST_RUN = column(TABLE, "lastRun").build();
    public static final DbColumnMapping RUN_AT = column(TABLE, "runAt").build();
    public static final DbColumnMapping RUN_AT_MAX = column(TABLE, "runAtMax").build();
    public static final DbColumnMapping DELAY = column(TABLE, "delay").build();
    public static final DbColumnMapping IS_WORK_DONE = column(TABLE, "isWorkDone").build();
    public static final DbColumnMapping IS_COMPLETED = column(TABLE, "isCompleted").build();
    public static final DbColumnMapping IS_SUCCESS = column(TABLE, "isSuccess").build();
    public static final DbColumnMapping IS_CANCELLED = column(TABLE, "isCancelled").build();
    public static final DbColumnMapping CANCELLED_MESSAGE = column(TABLE, "cancelledMessage").build();
    /**
     * Optimistic version that updateRunResult both checks and increments.
     */
    public static final DbColumnMapping VERSION = column(TABLE, "version").build();

    /**
     * Builds one TaskRun per row. It reads TaskRegistry, the session source under
     * DB_SESSION_FACTORY and TaskStats from the result set, so the query must come from select(),
     * which registers all three.
     */
    public static final DbSelect SELECT = new DbSelectCustom(TABLE, TaskRun.class){
      @Override
      public Object mapResult(DbResultSet resultSet) throws JdbcException {
        try {
          final TaskRegistry taskRegistry = resultSet.getInstance(TaskRegistry.class);
          final Serializer serializer = resultSet.getContext().getSerializer();
          // Problems with one row are collected and attached to the run instead of thrown, so a
          // single bad row does not fail a whole list or page.
          List<String> errorMessages = new LinkedList<>();

          final TaskRunId taskRunId = resultSet.readValue(TASK_RUN_ID, TaskRunId.class);
          final TaskRunId parentId = resultSet.readValue(PARENT_ID, TaskRunId.class);

          final String brand = resultSet.readValue(BRAND, String.class);
          final ContextPath contextPath = resultSet.readValue(CONTEXT_PATH, ContextPath.class);
          final String taskName = resultSet.readValue(TASK_NAME, String.class);

          // Null when the stored task name is not registered in this process.
          TaskMethod method = taskRegistry.getTaskMethod(taskName);
          // Arguments are not read with the run; the loader keeps the session source so they can
          // be loaded from the argument table later.
          TaskRunArgLoader loader = new DbTaskRunArgLoader(
              resultSet.getInstance(DB_SESSION_FACTORY, DbSessionSource.class));
          Object[] args;
          Object result;

          // An unknown task still yields a run, with a placeholder method, no arguments and no
          // result, plus an error message saying why.
          if (method == null) {
            errorMessages.add("Task not defined:" + taskName);
            method = TaskMethod.newNull(taskName);
            args = new Object[0];
            result = null;
          } else {
            // Null arguments here mean the run has to obtain them through the loader.
            args = null;

            // The stored JSON result can only be turned into an object once the method's declared
            // return type is known, which is why this column is handled outside the generic loop.
            try {
              result = serializer.deserialize(Syntax.JSON,
                  resultSet.readValue(RETURNED, String.class),
                  method.getReturnType());
            } catch (TransformException ex) {
              errorMessages.add("Task Result Failed to Deserialize: " + ReflectUtil.toString(ex));
              result = null;
            }
          }

          // Identity columns (brand, ids, method, context path) reach the run only through this
          // constructor.
          TaskRun taskRun = new TaskRun(brand, taskRunId, parentId, method, contextPath, args, loader, resultSet.getInstance(TaskStats.class));
          taskRun.setReturned(result);

          // set all properties of taskRun
          {
            // Columns without a setter were already consumed above and are skipped.
            for (DbColumnMapping column : TABLE.getColumns()) {
              if (!column.hasSetter()) continue;
              Object value = null;
              try {
                value = resultSet.readValue(column, column.getAdaptor(resultSet.getContext()));
                column.setProperty(taskRun, value);
              } catch (Exception ex) {
                errorMessages.add(String.format("Mapping %s -> %s, Error: %s", toStringDebug(value), column, ReflectUtil.toString(ex)));
                // A failing column keeps its default, and mapping goes on with the columns after it.
                continue;
              }
            }
          }

          taskRun.addErrorMessages(errorMessages);

          TaskRunAttempt lastAttempt = CollectionUtil.last(taskRun.getRunAttemptEntries());
          if(lastAttempt != null && taskRun.getLastRun() != null) {
            // transform the attempts to local times based on the last run date
            TimeDelta adjustment = new TimeDelta(lastAttempt.getDate(), taskRun.getLastRun());
            final List<TaskRunAttempt> attemptsReplacement = new ArrayList<>(taskRun.getRunAttemptEntries().size());
            for(TaskRunAttempt attempt: taskRun.getRunAttemptEntries()) {
              String host = attempt.getHost();
              // Attempts stored without a host fall back to the host name carried in the run id.
              if(attempt.getHost() == null) {
                host = taskRun.getTaskRunId().getHostName();
              }
              Date runDate = adjustment.addTo(attempt.getDate());
              // Attempts are rebuilt rather than modified, and the new list replaces the old one.
              attempt = new TaskRunAttempt(host, runDate, attempt.getThrowable(), attempt.getRunTime());
              attemptsReplacement.add(attempt);
            }
            taskRun.setRunAttemptEntries(attemptsReplacement);
          }
          return taskRun;
        } catch(JdbcException jex) {
          if(StringUtil.contains(jex.getMessage(), "column index is out of range")) {
            String tableInfo = DaoUtil.toStringVerbose(TABLE);
            log.error("Mapping Error?: " + jex.getMessage() + "\n" + tableInfo);
          }
          throw jex;
        }
      }
    };
  }

  /**
   * One stored argument value. A scalar argument has one row at valueIndex 0; an array argument
   * has one row per element, valueIndex being the element index. value holds JSON, and
   * sourceTaskRunId is set when the argument is another run's future.
   */
  public static class TaskRunArg {
    public TaskRunId taskRunId;
    public int position;
    public Integer valueIndex;
    public String value;
    public boolean isCompleted = false;
    public boolean isFailed = false;
    public Date created = new Date();
    public TaskRunId sourceTaskRunId;

    /**
     * A row with neither a value nor a source is what insertArg writes for a null argument; the
     * loader reads such a single row of an array parameter as a zero-length array.
     */
    boolean isEmpty() {
      return this.value == null && this.sourceTaskRunId == null;
    }
  }

  /**
   * Argument rows are keyed by run id, position and valueIndex together.
   */
  public static class TaskRunArgMapping {
    public static final DbTableMapping TABLE = table("task.TaskRunArgs", TaskRunArg.class);
    public static final DbColumnMapping TASK_RUN_ID = column(TABLE, "taskRunId").key().build();
    public static final DbColumnMapping POSITION = column(TABLE, "position").key().build();
    public static final DbColumnMapping VALUE_INDEX = column(TABLE, "valueIndex").key().build();
    public static final DbColumnMapping VALUE = column(TABLE, "value").build();
    public static final DbColumnMapping IS_COMPLETED = column(TABLE, "isCompleted").build();
    public static final DbColumnMapping IS_FAILED = column(TABLE, "isFailed").build();
    public static final DbColumnMapping CREATED = column(TABLE, "created").build();
    public static final DbColumnMapping SOURCE_TASK_RUN_ID = column(TABLE, "sourceTaskRunId").build();
    public static final DbSelect SELECT = new DbSelectTable(TABLE);
  }

  /**
   * Reads a run's stored arguments on demand, with its own session opened for each load.
   */
  public static class DbTaskRunArgLoader implements TaskRunArgLoader {
    private final DbSessionSource dbManager;

    public DbTaskRunArgLoader(DbSessionSource dbManager) {
      this.dbManager = dbManager;
    }

    @Override
    public Object[] loadArgs(TaskRunId taskRunId, Class[] argTypes) throws DaoIOException, TransformException {
      DbSession session = this.dbManager.open(getClass(), "loadArgs");
      try {
        {
          DbSelectModifier select = TaskRunArgMapping.SELECT.modify();
          select.whereEquals(TaskRunArgMapping.TASK_RUN_ID, taskRunId);
          select.whereEquals(TaskRunArgMapping.VALUE_INDEX, 0);
          List<TaskRunArg> argObjList = select.list(session, TaskRunArg.class);
          // Rows are placed by their stored position, so a stored position must lie between 0 and
          // argTypes.length - 1.
          TaskRunArg[] argRows = new TaskRunArg[argTypes.length];

          for (TaskRunArg arg : argObjList) {
            argRows[arg.position] = arg;
          }

          Serializer serializer = session.getContext().getSerializer();
          Object[] values = new Object[argTypes.length];
          for (int i = 0; i < values.length; i++) {
            try{
              TaskRunArg argRow = (argRows.length <= i) ? null : argRows[i];

              if (argRow == null) {
                values[i] = null;
              } else {
                Class type = argTypes[i];
                // Arrays were stored one element per row, so the whole position is read again in
                // valueIndex order.
                if (type.isArray()) {
                  DbSelectModifier selectArg = TaskRunArgMapping.SELECT.modify();
                  selectArg.whereEquals(TaskRunArgMapping.TASK_RUN_ID, taskRunId);
                  selectArg.whereEquals(TaskRunArgMapping.POSITION, argRow.position);
                  selectArg.orderByAsc(TaskRunArgMapping.VALUE_INDEX);
                  List<TaskRunArg> itemList = selectArg.list(session, TaskRunArg.class);
                  Object[] itemArray;
                  if (itemList.isEmpty()) {
                    itemArray = ArrayUtil.newArray(type.getComponentType(), 0);
                  } else if (itemList.size() == 1 && itemList.get(0).isEmpty()) {
                    itemArray = ArrayUtil.newArray(type.getComponentType(), 0);
                  } else {
                    // With rows at valueIndex 0, 1 and 2 the array has length three, element j
                    // coming from the j-th row in ascending order.
                    itemArray = ArrayUtil.newArray(type.getComponentType(), itemList.size());
                    int j = -1;
                    for (TaskRunArg item : itemList) {
                      j++;
                      itemArray[j] = deserializeArg(serializer, item, type.getComponentType());
                    }
                  }
                  values[i] = itemArray;
                } else {
                  values[i] = deserializeArg(serializer, argRow, type);
                }
              }
            } catch(Exception ex) {
              throw new FatalException("Arg:" + i, ex);
            }
          }
          return values;
        }
      } finally {
        session.close();
      }
    }

    /**
     * If the requested type can hold a TaskFuture, returns a future bound to the source run: with
     * a failed result when the row is failed, with the stored JSON result when it is completed,
     * and with no result while the source is still running. Any other type is deserialized from
     * the row's JSON. A TransformException is logged and gives null.
     */
    public <T> T deserializeArg(Serializer serializer, TaskRunArg row, Class<T> type){
      try {
        if (type.isAssignableFrom(TaskFuture.class)) {
          final TaskFuture future = TaskFuture.newInstance(row.sourceTaskRunId);
          if(row.isFailed) {
            // The argument row keeps no exception of its own, so a trace created here marks the
            // result as failed.
            ExceptionTrace exTrace = ExceptionTrace.fromException(new Exception("Fake"));
            TaskResult result = new TaskResult.Serialized(serializer, row.sourceTaskRunId, SModel.NULL, exTrace);

            future.setResult(result);
          } else if(row.isCompleted) {
            // For a completed future the row's value holds the source run's returned value as
            // JSON.
            SModel model = Syntax.JSON.deserialize(row.value);
            TaskResult result = new TaskResult.Serialized(serializer, row.sourceTaskRunId, model, null);

            future.setResult(result);
          }
          return type.cast(future);
        } else {
          return serializer.deserialize(Syntax.JSON, row.value, type);
        }
      } catch(TransformException ex) {
        log.error(row.taskRunId + " Unable to transform arg to type <" + type.getSimpleName() + ">", ex);
        return null;
      }
    }
  }

  /**
   * The key under which select() registers the session source and mapResult reads it back; both
   * sides must use this same name.
   */
  private static final String DB_SESSION_FACTORY = "DbSessionFactory";
  private final DbSessionSource dbSource;
  private final TaskRegistry registry;
  private final String brand;
  private final TaskStats taskStats;
  /**
   * Every registered listener gets beforeSave for a new run before its row is inserted.
   */
  public final FactorySourceList<TaskDaoListener> listeners = new FactorySourceList<>();

  public JdbcTaskRunDao(DbSessionSource dbSource, TaskRegistry taskRegistry, String brand, TaskStats taskStats) {
    this.dbSource = dbSource.withReadWriteOnly();
    this.registry = taskRegistry;
    this.brand = brand;
    this.taskStats = taskStats;
  }

  /**
   * Every TaskRun query in this class starts here, because the row mapper needs these three
   * registered objects and fails without them.
   */
  private DbSelectModifier select() {
    DbSelectModifier select = TaskRunMapping.SELECT.modify();
    select.registerObject(TaskRegistry.class, this.registry);
    select.registerObjectByKey(DB_SESSION_FACTORY, this.dbSource);
    select.registerObjectByKey(TaskStats.class, this.taskStats);
    return select;
  }

  @Override
  public void addListener(@NotNull FactorySource<TaskDaoListener> listener) {
    listeners.add(listener);
  }

  @Override
  public String getBrand() {
    return this.brand;
  }

  @Override
  public String getDbName() {
    return dbSource.getName() + ":" + TaskRunMapping.TABLE.getTableName();
  }

  /**
   * Rejects a run whose brand differs from this DAO's brand, so one DAO never rewrites another
   * brand's rows.
   */
  private void brandCheck(TaskRun taskRun) throws DaoValueException {
    if (!this.brand.equals(taskRun.getBrand())) {
      throw new DaoValueException(String.format("Brand does not match (taskRun:%s dao:%s)", taskRun.getBrand(), this.brand));
    }
  }

  /**
   * Resolves the task by name, converts the model list into typed parameters and, when no context
   * path is given, derives one from those parameters before delegating to saveOrFetch with no
   * parent.
   */
  @Override
  public TaskRun saveNew(@NotNull String host, TaskPriority priority, String taskName, SModelList args, ContextPath contextPath) throws DaoValueException, DaoTransientException {
    TaskMethod method = this.registry.getTaskMethod(taskName);
    if (method == null) {
      throw new DaoValueException("Task not defined:" + taskName);
    }
    try {
      Object[] argObjs = method.toParameters(args);
      final ContextPath path;
      // Both null and the NULL constant count as "no context path given".
      if(contextPath == null || contextPath == ContextPath.NULL) {
        path = ContextPath.fromAny(argObjs);
      } else {
        path = contextPath;
      }
      return saveOrFetch(host, null, priority, method, path, argObjs);
    } catch (TransformException e) {
      throw new DaoValueException(e);
    }
  }

  /**
   * For runUnique or delay methods, an existing run with the same name and path that is neither
   * completed nor started is returned instead of a new one. The row is inserted as completed with
   * blockCount -1, argument rows are written, then one update stores the counts and clears
   * isCompleted; getWorkTodo requires isCompleted false, so it cannot pick up a run whose
   * arguments are half written. Only a newly created run gets newFlag.
   */
  @Override
  public TaskRun saveOrFetch(String host, TaskRunId parentId, TaskPriority priority, TaskMethod method,
                             ContextPath contextPath, Object[] args) throws DaoValueException, DaoTransientException {
    if (method.isRunUnique() || method.isDelay()) {
      // Only the first matching run is used when several exist.
      TaskRun otherTaskRun = CollectionUtil.first(findSimilarNotComplete(method, contextPath));
      if (otherTaskRun != null) {
        return otherTaskRun;
      }
    }
    final TaskRunId id;
    if (method.isUnique()) {
      // A unique method's id is derived from brand, name and context path, so a second insert of
      // the same run hits a duplicate key; other ids come from the host.
      id = TaskRunId.newUnique(this.brand, method.getTaskName(), contextPath);
    } else {
      id = TaskRunId.newInstance(this.brand, method.getTaskName(), host);
    }

    TaskRun taskRun = TaskRun.newRun(this.brand, id, parentId, method, contextPath, args, taskStats)
        .setPriority(priority);
    taskRun.resetDelayAndChanged();
    taskRun.setCompleted(true);
    // -1 marks a run whose argument rows are not written yet; it is replaced by the real count in
    // the update below.
    taskRun.setArgBlockCount(-1);

    //Create Task
    try {
      // Automatically fail on dup unique
      listeners.forEach("dao", taskDaoListener -> taskDaoListener.beforeSave(taskRun));

      try (DbSession db = dbSource.open(getClass(), "saveOrFetch.Insert")) {
        db.insert(TaskRunMapping.TABLE, taskRun);
      }

      //Create Task Arg References
      taskRun.setArgBlockCount(0);
      // Counts start at zero and insertArg raises them per argument row.
      for (int position = 0; position < args.length; position++) {
        Object arg = args[position];
        // Each array element gets its own row with its index; null and non-array values use index
        // 0. A zero-length array writes no row for that position.
        if (arg != null && arg.getClass().isArray()) {
          for (int i = 0; i < Array.getLength(arg); i++) {
            Object item = Array.get(arg, i);
            insertArg(taskRun, position, i, item);
          }
        } else {
          insertArg(taskRun, position, 0, arg);
        }
      }

    } catch (DaoDuplicateValueException dupEx) {
      // On a duplicate key for a unique method, the run already stored under that id is returned.
      // If the method is not unique or that run cannot be read, control goes on to the count
      // update below.
      if (method.isUnique()) {
        TaskRun otherTaskRun = findById(id);
        if (otherTaskRun != null) {
          return otherTaskRun;
        }
      }
    }
    //Update Blocked Count
    try (DbSession db = dbSource.open(getClass(), "saveOrFetch.Update")) {
      // This update stores the counts gathered by insertArg and sets isCompleted false, which is
      // the point at which work queries can see the run.
      db.update(TaskRunMapping.TABLE)
          .set(TaskRunMapping.BLOCK_COUNT, taskRun.getArgBlockCount())
          .set(TaskRunMapping.ARG_FAILED_COUNT, taskRun.getArgFailedCount())
          .set(TaskRunMapping.IS_COMPLETED, false)
          .whereEquals(TaskRunMapping.TASK_RUN_ID, taskRun.getTaskRunId())
          .executeAndClose();
    }
    // Keeps the in-memory run in step with the update just written.
    taskRun.setCompleted(false);
    // A source run may have finished after its argument row was written, so a blocked run re-reads
    // its sources once before being returned.
    if(taskRun.isBlocked()) {
      checkPreconditions(taskRun);
    }
    taskRun.newFlag = true;
    return taskRun;
  }

  /**
   * Writes one argument row and adjusts the run's counts. A future's row is inserted as incomplete
   * before its source is looked up, so a completion of the source from then on finds the row
   * through updateDependantsAndGetChanged; the row is then updated only if the source was already
   * missing or completed.
   */
  private void insertArg(TaskRun taskRun, int pos, int valueIndex, Object argValue)
      throws DaoTransientException, DaoValueException {
    try {
      boolean inDb = false;
      boolean changed = false;
      final Object value;
      TaskRunArg arg = new TaskRunArg();
      arg.taskRunId = taskRun.getTaskRunId();
      arg.position = pos;
      arg.valueIndex = valueIndex;

      if (argValue instanceof TaskFuture) {
        arg.sourceTaskRunId = ((TaskFuture) argValue).getTaskRunId();
        arg.isCompleted = false;
        // Marks the row as already inserted, so the write below only updates it, and only if
        // changed.
        inDb = true;
        try (DbSession db = dbSource.open(getClass(), "insertArg.insert")) {
          db.insert(TaskRunArgMapping.TABLE, arg);
        }
        TaskRun argTask = findById(arg.sourceTaskRunId);
        if (argTask == null) {
          // A source run that no longer exists counts as a completed, failed argument.
          changed = true;
          arg.isCompleted = true;
          arg.isFailed = true;
          value = null;
        } else if (argTask.isCompleted()) {
          changed = true;
          arg.isCompleted = true;
          arg.isFailed = argTask.isFailure();
          if (arg.isFailed) {
            value = null;
          } else {
            // The source's raw returned value is serialized below into the row.
            value = argTask.getResult().getReturnedRaw();
          }
        } else {
          value = null;
        }
      } else {
        // Plain values are complete at once and never block the run.
        arg.isCompleted = true;
        value = argValue;
      }
      // A value that cannot be serialized is left null in the row and recorded as an error message
      // on the run; the row is still written.
      if (value != null) {
        try {
          String valueStr = dbSource.getContext().getSerializer().serialize(Syntax.JSON, value);
          arg.value = valueStr;
        } catch (TransformException e) {
          String errorMessage = String.format("Arg %,d.%,d not serialized, %s",
              pos, valueIndex, e.getMessage());
          log.error(String.format("Task(%s)->%s(%s.%s) Error serializing arg {%s}, see %s",
              taskRun.getTaskName(), taskRun.getTaskMethod().getMethodImplimenting().getName(),
              pos, valueIndex, toStringAndType(value),
              taskRun.getTaskRunId()), e);
          taskRun.addErrorMessage(errorMessage);
        }
      } else {
        arg.value = null;
      }
      // A changed future row is updated, an unchanged future row is left as inserted, and a plain
      // value is inserted here for the first time.
      try (DbSession db = dbSource.open(getClass(), "insertArg.upsert")) {
        if (inDb && changed) {
          db.update(TaskRunArgMapping.TABLE, arg);
        } else if (!inDb) {
          db.insert(TaskRunArgMapping.TABLE, arg);
        }
      }
      // Incomplete rows add to the block count, completed failed ones to the failed count;
      // arguments (5, future of a running run, future of a missing run) give blockCount 1 and
      // argFailedCount 1.
      if (!arg.isCompleted) {
        taskRun.setArgBlockCount(taskRun.getArgBlockCount() + 1);
      } else if (arg.isFailed) {
        taskRun.setArgFailedCount(taskRun.getArgFailedCount() + 1);
      }
    } catch (DaoTransientException | DaoFatalException ex) {
      // Logged with run id, position and index, then rethrown unchanged so saveOrFetch sees the
      // same exception.
      log.error(String.format("\"%s\".arg(%d.%d): %s", taskRun.getTaskRunId(), pos, valueIndex, toStringDebug(argValue)), ex);
      throw ex;
    } catch (RuntimeException ex) {
      log.error(String.format("\"%s\".arg(%d.%d): %s", taskRun.getTaskRunId(), pos, valueIndex, toStringDebug(argValue)), ex);
      throw ex;
    }
  }

  /**
   * Does nothing for an unblocked run. Copies each source run's result and flags into the argument
   * rows that reference it and counts them. If no row matches a source run, the run is cancelled
   * and its result written. If counts differ from the in-memory ones, the stored counts are
   * recomputed from the argument table and read back into the run.
   */
  @Override
  public void checkPreconditions(TaskRun taskRun) throws DaoTransientException, DaoValueException {
    if(!taskRun.isBlocked()) return;

    final TaskRunId taskRunId = taskRun.getTaskRunId();
    int blockCount = 0, argFailedCount = 0;
    int found = 0;

    // Check Args
    try (DbSession db = dbSource.open(getClass(), "checkPre")) {
      DbQuery query = db.query(TaskRunArgMapping.TABLE);
      // Argument rows are matched to their source run through this join, so only rows with a
      // matching source row are seen.
      query.fromClause().join(TaskRunArgMapping.SOURCE_TASK_RUN_ID, TaskRunMapping.TASK_RUN_ID);
      query.column(TaskRunArgMapping.TASK_RUN_ID);
      query.column(TaskRunArgMapping.POSITION);
      query.column(TaskRunArgMapping.VALUE_INDEX);
      query.column(TaskRunMapping.RETURNED);
      query.column(TaskRunMapping.IS_SUCCESS);
      query.column(TaskRunMapping.IS_COMPLETED);
      query.whereEquals(TaskRunArgMapping.TASK_RUN_ID, taskRunId);
      query.whereNotNull(TaskRunArgMapping.SOURCE_TASK_RUN_ID);

      query.execute();
      while (query.moveToNext()) {
        DbUpdate update = db.update(TaskRunArgMapping.TABLE);
        String value = query.get(TaskRunMapping.RETURNED, String.class);
        boolean isCompleted = query.get(TaskRunMapping.IS_COMPLETED, Boolean.class);
        boolean isSuccess = query.get(TaskRunMapping.IS_SUCCESS, Boolean.class);

        update.set(TaskRunArgMapping.VALUE, value);
        update.set(TaskRunArgMapping.IS_COMPLETED, isCompleted);
        // A source still running is neither failed nor completed; only a completed source without
        // success marks the argument failed.
        update.set(TaskRunArgMapping.IS_FAILED, isCompleted && !isSuccess);

        update.whereEquals(TaskRunArgMapping.TASK_RUN_ID, taskRunId);
        update.whereEquals(TaskRunArgMapping.POSITION, query.get(TaskRunArgMapping.POSITION, Integer.class));
        update.whereEquals(TaskRunArgMapping.VALUE_INDEX, query.get(TaskRunArgMapping.VALUE_INDEX, Integer.class));
        update.executeAndClose();
        found++;
        if(!isCompleted) {
          blockCount++;
        }
        if(isCompleted && !isSuccess) {
          argFailedCount++;
        }
      }
    }
    // A blocked run with no argument row matched to a source can never be unblocked, so it is
    // cancelled and written through updateRunResult, which also advances its version.
    if(found == 0) {
      log.warn(String.format("Cancelling Task (%s), Dependent Argument Task missing", taskRun.getTaskRunId()));
      taskRun.cancel("Dependent Arguments Missing");
      updateRunResult(taskRun);
      return;
    }

    // Stored counts are only rewritten when they differ from what the run holds in memory.
    boolean blockedChanged = taskRun.getArgBlockCount() != blockCount;
    boolean blockFailedChanged = taskRun.getArgFailedCount() != argFailedCount;

    if(blockedChanged) {
      try (DbSession db = dbSource.open(getClass(), "checkPre.blockChanged")) {
        DbUpdate update = db.update(TaskRunMapping.TABLE);
        // The block count is set from a count over this run's argument rows that are not
        // completed, built from the table rather than from the loop's totals.
        DbViewBuilder view = update.setCountComplex(TaskRunMapping.BLOCK_COUNT, TaskRunArgMapping.SOURCE_TASK_RUN_ID);
        view.whereEquals(TaskRunArgMapping.IS_COMPLETED, false);
        view.whereEquals(TaskRunArgMapping.TASK_RUN_ID, TaskRunMapping.TASK_RUN_ID);
        update.whereEquals(TaskRunMapping.TASK_RUN_ID, taskRun.getTaskRunId());
        update.executeAndClose();
      }
    }
    if(blockFailedChanged) {
      try (DbSession db = dbSource.open(getClass(), "checkPre.blockFailed")) {
        DbUpdate update = db.update(TaskRunMapping.TABLE);
        DbViewBuilder view = update.setCountComplex(TaskRunMapping.ARG_FAILED_COUNT, TaskRunArgMapping.SOURCE_TASK_RUN_ID);
        view.whereEquals(TaskRunArgMapping.IS_FAILED, true);
        view.whereEquals(TaskRunArgMapping.TASK_RUN_ID, TaskRunMapping.TASK_RUN_ID);
        // Any failed argument also ends the run as completed and unsuccessful in the table; the
        // in-memory flags are not changed here.
        if(argFailedCount > 0) {
          update.set(TaskRunMapping.IS_COMPLETED, true);
          update.set(TaskRunMapping.IS_SUCCESS, false);
        }
        update.whereEquals(TaskRunMapping.TASK_RUN_ID, taskRun.getTaskRunId());
        update.executeAndClose();
      }
    }

    // After a recount the run takes the stored counts and drops its loaded arguments, so later
    // reads see the updated argument rows.
    if(blockedChanged || blockFailedChanged) {
      try (DbSession db = dbSource.open(getClass(), "checkPre.blockBoth")) {
        DbQuery query = db.query(TaskRunMapping.TABLE).whereEquals(TaskRunMapping.TASK_RUN_ID, taskRunId);
        query.column(TaskRunMapping.BLOCK_COUNT);
        query.column(TaskRunMapping.ARG_FAILED_COUNT);

        query.execute();
        blockCount = query.first(TaskRunMapping.BLOCK_COUNT, Integer.class);
        argFailedCount = query.first(TaskRunMapping.ARG_FAILED_COUNT, Integer.class);
        query.close();
      }
      // Reset TaskRun with new results
      taskRun.resetArguments();
      taskRun.setArgBlockCount(blockCount);
      taskRun.setArgFailedCount(argFailedCount);
    }
  }

  /**
   * Writes only runAt from the run, with no version check.
   */
  @Override
  public void updateDelay(TaskRun taskRun) throws DaoValueException, DaoTransientException {
    brandCheck(taskRun);

    try (DbSession db = dbSource.open(getClass(), "updateDelay")) {
      DbUpdate update = db.update(TaskRunMapping.TABLE);
      update.setFromBean(TaskRunMapping.RUN_AT, taskRun);
      update.whereEquals(TaskRunMapping.TASK_RUN_ID, taskRun.getTaskRunId());

      update.executeAndClose();
    }
  }

  /**
   * Returns an empty list for a run that is not completed. Runs whose work is done but whose
   * stored result is this run's id take over its result and are processed recursively. Argument
   * rows sourced from this run get its value and flags, the owning runs are recounted, and those
   * now unblocked without failures or with failed arguments are added to the returned list.
   */
  @Override
  public List<TaskRun> updateDependantsAndGetChanged(TaskRun completedTaskRun) throws DaoTransientException, DaoValueException {
    if(!completedTaskRun.isCompleted()) return Collections.emptyList();

    try (DbSession db = dbSource.open(getClass(), "updateArgs")) {
      List<TaskRun> readyList = new ArrayList<>();

      // notify all tasks waiting on a result i.e. embedded arg tasks
      final String taskRunIdResult;
      try {
        // The match below compares text, so the id must serialize to the same JSON that was stored
        // as the dependant's result.
        taskRunIdResult = dbSource.getContext().getSerializer().serialize(Syntax.JSON, completedTaskRun.getTaskRunId());
      } catch (TransformException e) {
        throw new DaoValueException("Unable to serailize taskRunId: " + completedTaskRun.getTaskRunId(), e);
      }
      DbSelectModifier select = this.select();
      select.whereEquals(TaskRunMapping.RETURNED, taskRunIdResult);
      select.whereEquals(TaskRunMapping.IS_WORK_DONE, true);
      select.whereEquals(TaskRunMapping.IS_COMPLETED, false);
      // Each such dependant is not completed yet and finished its work by returning this run's id.
      for (TaskRun resultDependant : select.list(db, TaskRun.class)) {
        resultDependant.setReturned(completedTaskRun.getReturned());
        resultDependant.setException(completedTaskRun.getException());

        resultDependant.setCompleted(completedTaskRun.isCompleted());
        resultDependant.setSuccess(completedTaskRun.isSuccess());

        DbUpdate update = db.update(TaskRunMapping.TABLE);
        update.setFromBean(TaskRunMapping.RETURNED, completedTaskRun);
        update.setFromBean(TaskRunMapping.EXCEPTION, completedTaskRun);
        update.setFromBean(TaskRunMapping.IS_COMPLETED, completedTaskRun);
        update.setFromBean(TaskRunMapping.IS_SUCCESS, completedTaskRun);
        update.whereEquals(TaskRunMapping.TASK_RUN_ID, resultDependant.getTaskRunId());
        update.executeAndClose();

        // Chains resolve one level per call: if B returned C's id and A returned B's id,
        // completing C completes B, and the recursive call on B then completes A.
        List<TaskRun> taskToNotify = updateDependantsAndGetChanged(resultDependant);
        readyList.addAll(taskToNotify);

        // Reset Result For Local Embedded Tasks
        // which are still listening
        resultDependant.getTaskFuture().setResult(completedTaskRun.getResult());
      }
      final TaskResult completedResult = completedTaskRun.getResult();
      final String returnedStr;
      // A failed run gives its argument rows a null value and isFailed true.
      if(completedTaskRun.isSuccess()) {
        try {
          returnedStr = dbSource.getContext().getSerializer().serialize(Syntax.JSON, completedResult.getReturnedRaw());
        } catch (TransformException e) {
          throw new DaoValueException("Unable to serailize result: " + completedTaskRun.getTaskRunId(), e);
        }
      } else {
        returnedStr = null;
      }
      // Update the args sourced from the completed task
      DbUpdate update = db.update(TaskRunArgMapping.TABLE);
      update.set(TaskRunArgMapping.VALUE, returnedStr);
      update.set(TaskRunArgMapping.IS_COMPLETED, true);
      update.set(TaskRunArgMapping.IS_FAILED, !completedTaskRun.isSuccess());

      update.whereEquals(TaskRunArgMapping.SOURCE_TASK_RUN_ID, completedTaskRun.getTaskRunId());
      int count = update.executeAndClose();
      // With no argument row sourced from this run, recounting and the ready queries are skipped;
      // only runs from the recursion are returned.
      if (count == 0) {
        return readyList;
      }

      // Recounts blocking arguments for every run that owns an argument row sourced from the
      // completed run.
      DbUpdate blockCountUpdate = db.update(TaskRunMapping.TABLE);
      DbViewBuilder blockView = blockCountUpdate.setCountComplex(TaskRunMapping.BLOCK_COUNT, TaskRunArgMapping.SOURCE_TASK_RUN_ID);
      blockView.whereEquals(TaskRunArgMapping.IS_COMPLETED, false);
      blockView.whereEquals(TaskRunArgMapping.TASK_RUN_ID, TaskRunMapping.TASK_RUN_ID);
      DbViewBuilder blockSourceView = blockCountUpdate.whereIn(TaskRunMapping.TASK_RUN_ID, TaskRunArgMapping.TASK_RUN_ID);
      blockSourceView.whereEquals(TaskRunArgMapping.SOURCE_TASK_RUN_ID, completedTaskRun.getTaskRunId());
      blockCountUpdate.executeAndClose();

      // Same recount for failed arguments, over the same set of runs.
      DbUpdate failedUpdate = db.update(TaskRunMapping.TABLE);
      DbViewBuilder failedView = failedUpdate.setCountComplex(TaskRunMapping.ARG_FAILED_COUNT, TaskRunArgMapping.SOURCE_TASK_RUN_ID);
      failedView.whereEquals(TaskRunArgMapping.IS_FAILED, true);
      failedView.whereEquals(TaskRunArgMapping.TASK_RUN_ID, TaskRunMapping.TASK_RUN_ID);
      DbViewBuilder failedSourceView = failedUpdate.whereIn(TaskRunMapping.TASK_RUN_ID, TaskRunArgMapping.TASK_RUN_ID);
      failedSourceView.whereEquals(TaskRunArgMapping.SOURCE_TASK_RUN_ID, completedTaskRun.getTaskRunId());
      failedUpdate.executeAndClose();

      {
        // Ready runs: this brand, nothing blocking, nothing failed, work not done, and owning an
        // argument row sourced from the completed run.
        DbSelectModifier readySelect = this.select();
        readySelect.whereEquals(TaskRunMapping.BRAND, this.brand);
        readySelect.whereEquals(TaskRunMapping.BLOCK_COUNT, 0);
        readySelect.whereEquals(TaskRunMapping.ARG_FAILED_COUNT, 0);
        readySelect.whereEquals(TaskRunMapping.IS_WORK_DONE, false);

        DbViewBuilder readyView = readySelect.whereIn(TaskRunMapping.TASK_RUN_ID, TaskRunArgMapping.TASK_RUN_ID);
        readyView.whereEquals(TaskRunArgMapping.SOURCE_TASK_RUN_ID, completedTaskRun.getTaskRunId());

        readyList.addAll(readySelect.list(db, TaskRun.class));
      }
      {
        // Runs with at least one failed argument are returned as well; since their failed count is
        // above zero they never also appear in the ready list.
        DbSelectModifier failedReadySelect = this.select();
        failedReadySelect.whereEquals(TaskRunMapping.BRAND, this.brand);
        failedReadySelect.whereGreaterThan(TaskRunMapping.ARG_FAILED_COUNT, 0);
        failedReadySelect.whereEquals(TaskRunMapping.IS_WORK_DONE, false);

        DbViewBuilder failedReadyView = failedReadySelect.whereIn(TaskRunMapping.TASK_RUN_ID, TaskRunArgMapping.TASK_RUN_ID);
        failedReadyView.whereEquals(TaskRunArgMapping.SOURCE_TASK_RUN_ID, completedTaskRun.getTaskRunId());

        readyList.addAll(failedReadySelect.list(db, TaskRun.class));
      }
      return readyList;
    }
  }


  /**
   * Claims an attempt using runAttempts as the version. A run out of attempts is marked completed
   * with no start time, unless already completed. Otherwise host and start time are written and
   * runAttempts incremented, only where the stored count still equals the in-memory one. A
   * zero-row update raises a version exception naming the current holder, or not-found if the row
   * is gone.
   */
  @Override
  public void updateRunBefore(TaskRun taskRun) throws DaoTransientException, DaoValueException {
    brandCheck(taskRun);

    boolean ranOutOfAttempts = taskRun.isOutOfAttempts();
    if (ranOutOfAttempts) {
      // An exhausted run that is already completed needs no write.
      if (taskRun.isCompleted()) return;
      try (DbSession db = dbSource.open(getClass(), "updateRunBefore.done")) {
        taskRun.setCompleted(true);
        taskRun.setRunStarted(null);

        DbUpdate update = db.update(TaskRunMapping.TABLE);
        update.set(TaskRunMapping.IS_COMPLETED, true);
        update.set(TaskRunMapping.RUN_STARTED, null);

        update.whereEquals(TaskRunMapping.TASK_RUN_ID, taskRun.getTaskRunId());
        // Guards against another host having started an attempt since this run was read.
        update.whereEquals(TaskRunMapping.RUN_ATTEMPTS, taskRun.getRunAttempts());

        // Exactly one updated row means the claim succeeded; if two hosts both read runAttempts 2,
        // the first moves it to 3 and the second matches no row.
        boolean updated = (update.executeAndClose() == 1);
        if (!updated) {
          RunAttemptInfo info = getLastRunInfo(taskRun.getTaskRunId());
          if (info != null) {
            throw new DaoVersionException(String.format(
                "Task(%s): RunAttempts Versions Mis-match, runAttempts:%,d to %,d running at host \"%s\" since %s",
                taskRun.getTaskRunId(), taskRun.getRunAttempts(), info.runAttempts, info.host, toRelativeString(info.started)));
          } else {
            throw new DaoObjectNotFoundException(String.format(
                "Task(%s) not found, cannot update before run", taskRun.getTaskRunId()));
          }
        }
      }
    } else {
      try (DbSession db = dbSource.open(getClass(), "updateRunBefore.okay")) {

        DbUpdate update = db.update(TaskRunMapping.TABLE);
        update.setFromBean(TaskRunMapping.RUN_HOST, taskRun);
        update.setFromBean(TaskRunMapping.RUN_STARTED, taskRun);
        update.set(TaskRunMapping.RUN_ATTEMPTS, taskRun.getRunAttempts() + 1);

        update.whereEquals(TaskRunMapping.TASK_RUN_ID, taskRun.getTaskRunId());
        update.whereEquals(TaskRunMapping.RUN_ATTEMPTS, taskRun.getRunAttempts());
        boolean updated = (update.executeAndClose() == 1);
        if (!updated) {
          RunAttemptInfo info = getLastRunInfo(taskRun.getTaskRunId());
          if (info != null) {
            throw new DaoVersionException(String.format(
                "Task(%s): RunAttempts Versions Mis-match, runAttempts:%,d to %,d running at host \"%s\" since %s",
                taskRun.getTaskRunId(), taskRun.getRunAttempts(), info.runAttempts, info.host, toRelativeString(info.started)));
          } else {
            throw new DaoObjectNotFoundException(String.format(
                "Task(%s) not found, cannot update before run", taskRun.getTaskRunId()));
          }
        }
        // The in-memory count is raised only after the claim succeeded, matching the stored value.
        taskRun.incrementRunAttempts();
      }
    }
  }

  /**
   * Writes the run's outcome columns and raises version by one, only where the stored version
   * equals the in-memory one; zero rows raise DaoVersionException, otherwise the in-memory version
   * is raised to match. Argument rows and block counts are not touched.
   */
  @Override
  public void updateRunResult(TaskRun taskRun) throws DaoTransientException, DaoValueException {
    brandCheck(taskRun);

    try (DbSession db = dbSource.open(getClass(), "updateRunResult")) {
      DbUpdate update = db.update(TaskRunMapping.TABLE);

      update.setFromBean(TaskRunMapping.NEXT_ID, taskRun);
      update.setFromBean(TaskRunMapping.RUN_HOST, taskRun);
      update.setFromBean(TaskRunMapping.RUN_STARTED, taskRun);

      update.setFromBean(TaskRunMapping.RETURNED, taskRun);
      update.setFromBean(TaskRunMapping.EXCEPTION, taskRun);

      update.setFromBean(TaskRunMapping.RUN_ATTEMPT_ENTRIES, taskRun);
      update.setFromBean(TaskRunMapping.MAX_ATTEMPTS, taskRun);
      update.setFromBean(TaskRunMapping.FIRST_RUN, taskRun);
      update.setFromBean(TaskRunMapping.LAST_RUN, taskRun);

      update.setFromBean(TaskRunMapping.IS_WORK_DONE, taskRun);
      update.setFromBean(TaskRunMapping.IS_COMPLETED, taskRun);
      update.setFromBean(TaskRunMapping.IS_SUCCESS, taskRun);
      update.setFromBean(TaskRunMapping.IS_CANCELLED, taskRun);
      update.setFromBean(TaskRunMapping.CANCELLED_MESSAGE, taskRun);
      update.set(TaskRunMapping.VERSION, taskRun.getVersion() + 1);

      update.whereEquals(TaskRunMapping.TASK_RUN_ID, taskRun.getTaskRunId());
      update.whereEquals(TaskRunMapping.VERSION, taskRun.getVersion());

      int count = update.executeAndClose();
      if(count == 0) {
        throw new DaoVersionException(String.format(
            "Result Version Mis-match Task(%s) expected version %s, runtime: %s",
            taskRun.getTaskRunId(), taskRun.getVersion(), taskRun.getRunTime()));
      } else {
        taskRun.setVersion(taskRun.getVersion() + 1);
      }
    }
  }

  /**
   * Snapshot of a run's current attempt holder, used only to build error messages.
   */
  private static class RunAttemptInfo {
    private String host;
    private Date started;
    private int runAttempts, version;
  }

  /**
   * Reads host, start time, attempt count and version for one run; returns null when no row is
   * found.
   */
  public RunAttemptInfo getLastRunInfo(TaskRunId taskRunId) throws DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "getLastRunInfo")) {
      DbQuery query = db.query(TaskRunMapping.TABLE);
      query.column(TaskRunMapping.RUN_HOST);
      query.column(TaskRunMapping.RUN_STARTED);
      query.column(TaskRunMapping.RUN_ATTEMPTS);
      query.column(TaskRunMapping.VERSION);

      query.whereEquals(TaskRunMapping.TASK_RUN_ID, taskRunId);
      if (!query.moveToNext()) return null;

      RunAttemptInfo info = new RunAttemptInfo();
      info.host = query.get(TaskRunMapping.RUN_HOST, String.class);
      info.started = query.get(TaskRunMapping.RUN_STARTED, Date.class);
      info.runAttempts = query.get(TaskRunMapping.RUN_ATTEMPTS, Integer.class);
      info.version = query.get(TaskRunMapping.VERSION, Integer.class);
      return info;
    }
  }

  /**
   * Callers in this class treat a null result as "no such run".
   */
  @Override
  public TaskRun findById(TaskRunId taskRunId) throws DaoValueException, DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "findById")) {
      return this.select()
          .whereEquals(TaskRunMapping.TASK_RUN_ID, taskRunId)
          .first(db, TaskRun.class);
    }
  }

  /**
   * Newest first; with since, every run created at or after it, otherwise the latest 100. Unlike
   * find, no brand condition is added.
   */
  @Override
  public List<TaskRun> status(Date since) throws DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "status")) {
      DbSelectModifier select = this.select()
          .orderByDesc(TaskRunMapping.CREATED);
      if(since != null) {
        select.whereGreaterThanOrEqual(TaskRunMapping.CREATED, since);
      } else {
        select.setLimit(100);
      }

      return select.list(db, TaskRun.class);
    }
  }

  /**
   * Applies the search's filters and order; without a limit from the search, at most 1000 rows are
   * returned.
   */
  @Override
  public Page<TaskRun> find(TaskRunSearch search) throws DaoValueException, DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "status")) {
      DbSelectModifier select = this.select();
      buildSelect(select.whereClause(), search);

      if(search.hasOrderBy()) {
        switch (search.getOrderBy()) {
          case CREATED:
            select.orderByDesc(TaskRunMapping.CREATED);
            break;
          case LAST_RUN:
            select.orderByDesc(TaskRunMapping.LAST_RUN);
            break;
        }
      }
      if(search.hasLimit()) {
        select.setLimit(search.getLimit());
      }
      if(!select.hasLimit()) {
        select.setLimit(1000);
      }
      return select.page(db, TaskRun.class);
    }
  }

  /**
   * Turns the search's status into flags first, which changes the search object. Each condition is
   * added only when its field is set; the brand condition is always added.
   */
  private void buildSelect(SqlWhereClause select, TaskRunSearch search) {
    search.convertStatusToFlags();

    if(search.hasContextPathStartsWith()) {
      select.whereStartsWith(TaskRunMapping.CONTEXT_PATH, search.getContextPathStartsWith());
    }
    if(search.getHasNextId() != null) {
      if(search.getHasNextId()) {
        select.whereNotNull(TaskRunMapping.NEXT_ID);
      } else {
        select.whereIsNull(TaskRunMapping.NEXT_ID);
      }
    }
    if(search.hasTaskNameStartsWith()) {
      select.whereStartsWith(TaskRunMapping.TASK_NAME, search.getTaskNameStartsWith());
    }
    if(search.hasTaskNameEquals()) {
      select.whereEquals(TaskRunMapping.TASK_NAME, search.getTaskNameEquals());
    }
    if(search.hasHost()) {
      select.whereEquals(TaskRunMapping.RUN_HOST, search.getHost());
    }
    if(search.hasTaskRunId()) {
      select.whereEquals(TaskRunMapping.TASK_RUN_ID, search.getTaskRunId());
    }
    if(search.hasParentTaskRunId()) {
      select.whereEquals(TaskRunMapping.PARENT_ID, search.getParentTaskRunId());
    }
    if(search.hasShowRunning()) {
      // Running means started but not completed, cancelled or work done; "not running" only
      // requires that no start time is stored.
      if(search.isShowRunning()) {
        select.whereNotNull(TaskRunMapping.RUN_STARTED);
        select.whereEquals(TaskRunMapping.IS_COMPLETED, false);
        select.whereEquals(TaskRunMapping.IS_CANCELLED, false);
        select.whereEquals(TaskRunMapping.IS_WORK_DONE, false);
      } else {
        select.whereIsNull(TaskRunMapping.RUN_STARTED);
      }
    }
    // A null showBlocked adds no block-count condition.
    if(search.getShowBlocked() == Boolean.TRUE) {
      select.whereGreaterThan(TaskRunMapping.BLOCK_COUNT, 0);
    } else if(search.getShowBlocked() == Boolean.FALSE) {
      select.whereEquals(TaskRunMapping.BLOCK_COUNT, 0);
    }
    if(search.hasShowCompleted()) {
      select.whereEquals(TaskRunMapping.IS_COMPLETED, search.isShowCompleted());
    }
    if(search.hasShowWorkDone()) {
      select.whereEquals(TaskRunMapping.IS_WORK_DONE, search.isShowWorkDone());
    }
    if(search.hasShowFailed()) {
      // The failed filter is stored inverted, as a condition on isSuccess.
      select.whereEquals(TaskRunMapping.IS_SUCCESS, !search.isShowFailed());
    }
    if(search.hasShowArgFailed()) {
      if(search.isShowArgFailed()) {
        select.whereGreaterThan(TaskRunMapping.ARG_FAILED_COUNT, 0);
      } else {
        select.whereEquals(TaskRunMapping.ARG_FAILED_COUNT, 0);
      }
    }
    if(search.hasShowCancelled()) {
      select.whereEquals(TaskRunMapping.IS_CANCELLED, search.isShowCancelled());
    }
    if(search.hasCreatedBefore()) {
      // The delta is made negative whatever its sign before being added to now, so 2 days and -2
      // days both select runs created more than two days ago.
      select.whereLessThan(TaskRunMapping.CREATED, search.getCreatedBefore().abs().invert().addToNow());
    }
    select.whereEquals(TaskRunMapping.BRAND, this.brand);
  }

  /**
   * Returns this brand's runs that own an argument row whose source is the given run.
   */
  @Override
  public Page<TaskRun> findDependants(TaskRunId dependantOn) throws DaoValueException, DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "findDependants")) {
      DbSelectModifier select = this.select();
      select.whereEquals(TaskRunMapping.BRAND, this.brand);
      select.join(TaskRunMapping.TASK_RUN_ID, TaskRunArgMapping.TASK_RUN_ID);
      select.whereEquals(TaskRunArgMapping.SOURCE_TASK_RUN_ID, dependantOn);
      return select.page(db, TaskRun.class);
    }
  }

  /**
   * Matches runs of this brand with the same name and context path that are neither completed nor
   * started; saveOrFetch uses it to reuse a pending run. A run still writing its arguments is
   * stored as completed and is not matched.
   */
  public List<TaskRun> findSimilarNotComplete(TaskMethod task, ContextPath contextPath) throws DaoValueException, DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "findSimilarNotComplete")) {
      return this.select()
          .whereEquals(TaskRunMapping.BRAND, this.brand)
          .whereEquals(TaskRunMapping.TASK_NAME, task.getTaskName())
          .whereEquals(TaskRunMapping.CONTEXT_PATH, contextPath)
          .whereEquals(TaskRunMapping.IS_COMPLETED, false)
          .whereIsNull(TaskRunMapping.RUN_STARTED)
          .list(db, TaskRun.class);
    }
  }

  /**
   * Same name, path and brand match as findSimilarNotComplete, with no state conditions.
   */
  public List<TaskRun> findSimilar(TaskMethod task, ContextPath contextPath) throws DaoValueException, DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "findSimilar")) {
      return this.select()
          .whereEquals(TaskRunMapping.BRAND, this.brand)
          .whereEquals(TaskRunMapping.TASK_NAME, task.getTaskName())
          .whereEquals(TaskRunMapping.CONTEXT_PATH, contextPath)
          .list(db, TaskRun.class);
    }
  }

  /**
   * Selects runs of this brand that are not cancelled, completed or work done, have no failed
   * arguments and were created before olderThan. No block-count condition is applied, so blocked
   * runs can be returned.
   */
  @Override
  public Page<TaskRun> getWorkTodo(int limit, @NotNull Date olderThan) throws DaoValueException, DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "getWorkTodo")) {
      DbSelectModifier select = this.select();
      select.whereEquals(TaskRunMapping.BRAND, this.brand);
      select.whereEquals(TaskRunMapping.IS_CANCELLED, false);
      select.whereEquals(TaskRunMapping.IS_COMPLETED, false);
      select.whereEquals(TaskRunMapping.IS_WORK_DONE, false);
      select.whereEquals(TaskRunMapping.ARG_FAILED_COUNT, 0);
      select.whereLessThan(TaskRunMapping.CREATED, olderThan);
      select.orderByDesc(TaskRunMapping.CREATED); // always go for new
      select.setLimit(limit);
      return select.page(db, TaskRun.class);
    }
  }

  /**
   * Removes completed runs of this brand created more than 30 days before now; with now on day 40,
   * runs created before day 10 go. Save points and logs are left in place.
   */
  @Override
  public void cleanupOldTask(@NotNull Date now) throws DaoValueException, DaoTransientException {
    try (DbSession db = dbSource.open(getClass(), "cleanupOldTask")) {
      Date date30past = TimeDelta.days(-30).addTo(now);
      // Their argument rows go first, while the runs still say which they are.
      DbDelete argDelete = db.delete(TaskRunArgMapping.TABLE);
      SqlWhereClause oldRuns = argDelete.whereIn(TaskRunArgMapping.TASK_RUN_ID, TaskRunMapping.TASK_RUN_ID).whereClause();
      oldRuns.whereEquals(TaskRunMapping.BRAND, this.brand);
      oldRuns.whereLessThan(TaskRunMapping.CREATED, date30past);
      oldRuns.whereEquals(TaskRunMapping.IS_COMPLETED, true);
      argDelete.executeAndClose();
      DbDelete delete = db.delete(TaskRunMapping.TABLE);
      delete.whereEquals(TaskRunMapping.BRAND, this.brand);
      delete.whereLessThan(TaskRunMapping.CREATED, date30past);
      delete.whereEquals(TaskRunMapping.IS_COMPLETED, true);
      delete.executeAndClose();
    }
  }

  /**
   * Counts creations, completions at lastRun and attempts per host into time windows. Runs qualify
   * if created or last run at or after the window start; no brand condition is added.
   */
  @Override
  public TimeGroupedCounterSet<String> getHostTimeSummary(TimeDelta startAt, TimeDelta windowSize) throws DaoIOException {
    try(DbSession db = dbSource.open(getClass(), "getHostTimeSummary")){
      TimeGroupedCounterSet<String> counterSet = new TimeGroupedCounterSet<>(startAt, windowSize);

      DbSelectModifier select = this.select();
      // The two date conditions are alternatives, so a run matching either one is counted.
      SqlWhereClause whereClause = select.whereClause().or();
      whereClause.whereGreaterThanOrEqual(TaskRunMapping.CREATED, counterSet.getGrouper().getStartAt());
      whereClause.whereGreaterThanOrEqual(TaskRunMapping.LAST_RUN, counterSet.getGrouper().getStartAt());
      for(TaskRun taskRun: select.list(db, TaskRun.class)) {
        counterSet.increment(taskRun.getCreated(), "CREATED");
        if(taskRun.isCompleted()) {
          counterSet.increment(taskRun.getLastRun(), "COMPLETED");
        }
        // Attempt dates are the ones already moved by the row mapper, and a missing host falls
        // back to the run id's host name.
        for(TaskRunAttempt attempt: taskRun.getRunAttemptEntries()) {
          String host = attempt.getHost();
          if(attempt.getHost() == null) {
            host = taskRun.getTaskRunId().getHostName();
          }
          counterSet.increment(attempt.getDate(), host);
        }
      }

      return counterSet;
    }
  }


  /**
   * Save points keyed by run id and name together, built through their constructor.
   */
  public static class TaskSaveMapping {
    public static final DbTableMapping TABLE = table("Task.TaskSavePoints", TaskSavePointRecord.class);
    public static final DbColumnMapping TASK_RUN_ID = column(TABLE, "taskRunId").key().constructor().build();
    public static final DbColumnMapping NAME = column(TABLE, "name").key().constructor().build();
    public static final DbColumnMapping VALUE = column(TABLE, "value").constructor().build();
    public static final DbSelect SELECT = new DbSelectTable(TABLE);
  }

  @Override
  public void addSavePoint(TaskSavePointRecord record) throws DaoTransientException, DaoValueException {
    try(DbSession db = dbSource.open(getClass(), "TaskSave.save")) {
      // Saving the same run id and name again overwrites the stored value.
      db.insertOrUpdate(TaskSaveMapping.TABLE, record);
    }
  }

  @Override
  @Nullable
  public TaskSavePointRecord getSave(TaskRunId taskRunId, String name) throws DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "TaskSave.fetch")) {
      DbSelectModifier select = TaskSaveMapping.SELECT.modify();
      select.whereEquals(TaskSaveMapping.TASK_RUN_ID, taskRunId);
      select.whereEquals(TaskSaveMapping.NAME, name);
      return select.first(db, TaskSavePointRecord.class);
    }
  }

  @Override
  @NotNull
  public List<TaskSavePointRecord> getSaves(TaskRunId taskRunId) throws DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "TaskSave.list")) {
      DbSelectModifier select = TaskSaveMapping.SELECT.modify();
      select.whereEquals(TaskSaveMapping.TASK_RUN_ID, taskRunId);
      return select.list(db, TaskSavePointRecord.class);
    }
  }

  /**
   * Log entries have a generated entry id and are otherwise built through their constructor.
   */
  public static class TaskLogMapping {
    public static final DbTableMapping TABLE = table("Task.TaskRunLogs", TaskRunLogEntry.class);
    public static final DbColumnMapping ENTRY_ID = column(TABLE, "entryId").id().build();
    public static final DbColumnMapping TASK_RUN_ID = column(TABLE, "taskRunId").constructor().build();
    public static final DbColumnMapping RUN_HOST = column(TABLE, "runHost").constructor().build();
    public static final DbColumnMapping RUN_ATTEMPT = column(TABLE, "runAttempt").constructor().build();
    public static final DbColumnMapping MESSAGE = column(TABLE, "message").constructor().build();
    public static final DbColumnMapping EXCEPTION = column(TABLE, "exception").constructor().build();
    public static final DbColumnMapping TRACE = column(TABLE, "trace").constructor().build();
    public static final DbColumnMapping CREATED = column(TABLE, "created").constructor().build();
    public static final DbSelect SELECT = new DbSelectTable(TABLE);
  }

  @Override
  public void addLog(TaskRunLogEntry entry) throws DaoTransientException, DaoValueException {
    try(DbSession db = dbSource.open(getClass(), "TaskLog.save")) {
      db.insert(TaskLogMapping.TABLE, entry);
    }
  }

  @Override
  public List<TaskRunLogEntry> getLogs(TaskRunId taskRunId) throws DaoIOException {
    try (DbSession db = dbSource.open(getClass(), "TaskLog.list")) {
      DbSelectModifier select = TaskLogMapping.SELECT.modify();
      select.whereEquals(TaskLogMapping.TASK_RUN_ID, taskRunId);
      select.orderByAsc(TaskLogMapping.RUN_ATTEMPT);
      select.orderByAsc(TaskLogMapping.RUN_HOST);
      select.orderByAsc(TaskLogMapping.CREATED);
      return select.list(db, TaskRunLogEntry.class);
    }
  }
}
