/*
 * Stores task runs in an SStore table and reads them back, scoped to the brand given to the
 * constructor. The nested Mapping class names the column for each TaskRun property and how it is
 * encoded, and TaskRunConverter rebuilds a TaskRun from a stored row, typing its arguments and
 * return value from the registered task method. updateDelay, updateListeners, updateArgWithResult,
 * updateRunBefore and updateRunResult all write the whole run through saveNew, which saves and
 * then calls checkPreconditions. The list, count and delete queries add an equality filter on the
 * brand, so they only touch this brand's runs; findById fetches by key alone.
 */
package welmevia.shared.task;

import welmevia.shared.collection.TimeGroupedCounterSet;
import welmevia.shared.dao.DaoFatalException;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoTransientException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.sstore.SDelete;
import welmevia.shared.sstore.SMapping;
import welmevia.shared.sstore.SMappingBuilder;
import welmevia.shared.sstore.SMappingGroup;
import welmevia.shared.sstore.SSelect;
import welmevia.shared.sstore.SStore;
import welmevia.shared.sstore.SStoreDriver;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.TimeDelta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class SdbTaskRunDao extends SStore
{
    /**
     * Column mappings for TaskRun, built once when the class loads and shared by the table
     * definition, the converter and every query below. Dates are kept as ISO 8601 strings and
     * flags as 0/1 strings, and the where clauses below pass plain Date and boolean values, which
     * these mappings encode.
     */
    public static class Mapping
    {
        public static final SMappingGroup TABLE = SMappingBuilder.bean(TaskRun.class);

        /**
         * The only column marked as key; findById fetches by this value.
         */
        public static final SMapping TASK_RUN_ID = SMappingBuilder.mapping(TABLE, "taskRunId").key().noSetter().build();
        public static final SMapping PARENT_ID = SMappingBuilder.mapping(TABLE, "parentId").noSetter().build();
        public static final SMapping NEXT_ID = SMappingBuilder.mapping(TABLE, "nextId").build();
        public static final SMapping TASK_NAME = SMappingBuilder.mapping(TABLE, "taskName").noSetter().build();
        public static final SMapping BRAND = SMappingBuilder.mapping(TABLE, "brand").noSetter().build();
        public static final SMapping CONTEXT_PATH = SMappingBuilder.mapping(TABLE, "contextPath").noSetter().build();
        public static final SMapping TRIGGER = SMappingBuilder.mapping(TABLE, "trigger").noSetter().build();
        /**
         * Multi-valued list of TaskRunId, so findDependants can match one id against any entry of
         * a run's list.
         */
        public static final SMapping INCOMPLETE_PRE_CONDITIONS = SMappingBuilder.mapping(TABLE, "incompletePreConditions").asList(TaskRunId.class).multiValued().build();
        /**
         * Stored serialized; the converter decodes it against the task method's parameter types,
         * so its shape must follow that signature.
         */
        public static final SMapping ARGUMENTS = SMappingBuilder.mapping(TABLE, "arguments").asListOut().noSetter().serialized().build();

        public static final SMapping RUN_HOST = SMappingBuilder.mapping(TABLE, "runHost").build();
        public static final SMapping RUN_STARTED = SMappingBuilder.mapping(TABLE, "runStarted").build();

        public static final SMapping RETURNED = SMappingBuilder.mapping(TABLE, "returned").noSetter().serialized().build();
        public static final SMapping EXCEPTION = SMappingBuilder.mapping(TABLE, "exception").serialized().build();
        public static final SMapping RUN_ATTEMPTS = SMappingBuilder.mapping(TABLE, "runAttempts").asList(TaskRunAttempt.class).serialized().build();
        public static final SMapping MAX_ATTEMPTS = SMappingBuilder.mapping(TABLE, "maxAttempts").build();

        public static final SMapping RESULT_LISTENERS = SMappingBuilder.mapping(TABLE, "resultListeners").asList(String.class).serialized().build();

        public static final SMapping CREATED = SMappingBuilder.mapping(TABLE, "created").asStringDateISO8601().build();
        public static final SMapping FIRST_RUN = SMappingBuilder.mapping(TABLE, "firstRun").asStringDateISO8601().build();
        public static final SMapping LAST_RUN = SMappingBuilder.mapping(TABLE, "lastRun").asStringDateISO8601().build();
        public static final SMapping RUN_AT = SMappingBuilder.mapping(TABLE, "runAt").asStringDateISO8601().build();
        public static final SMapping RUN_AT_MAX = SMappingBuilder.mapping(TABLE, "runAtMax").asStringDateISO8601().build();
        public static final SMapping DELAY = SMappingBuilder.mapping(TABLE, "delay").asStringTimeDelta().build();
        public static final SMapping COMPLETED = SMappingBuilder.mapping(TABLE, "isCompleted").asStringBool01().build();
        public static final SMapping SUCCESS = SMappingBuilder.mapping(TABLE, "isSuccess").asStringBool01().noSetter().build();
        public static final SMapping CANCELLED = SMappingBuilder.mapping(TABLE, "isCancelled").asStringBool01().build();
        public static final SMapping CANCELLED_MESSAGE = SMappingBuilder.mapping(TABLE, "cancelledMessage").build();
        public static final SMapping ALL_COMPLETED = SMappingBuilder.mapping(TABLE, "isAllCompleted").asStringBool01().build();
        /**
         * Marked as the version column and written as a three-digit zero-padded integer string.
         */
        public static final SMapping VERSION = SMappingBuilder.mapping(TABLE, "version").version().asStringIntZeroPad(3).build();
    }

    /**
     * Turns one stored row into a TaskRun. It is installed as the default converter in the
     * constructor, so every list, fetch and select here goes through it.
     */
    public static class TaskRunConverter implements Converter<SNodeMap, TaskRun>
    {
        private final TaskRegistry taskRegistry;
        private final TaskStats taskStats;

        public TaskRunConverter(TaskRegistry taskRegistry, TaskStats taskStats)
        {
            this.taskRegistry = taskRegistry;
            this.taskStats = taskStats;
        }

        @Override
        public TaskRun fromSource(SNodeMap data) throws TransformException
        {
            // Identity fields are read first because TaskRun.newRun needs them to build the
            // object.
            TaskRunId taskRunId = data.get(Mapping.TASK_RUN_ID).deserialize(TaskRunId.class);
            TaskRunId parentId = data.get(Mapping.PARENT_ID).deserialize(TaskRunId.class);
            String brand = data.get(Mapping.BRAND).deserialize(String.class);
            ContextPath contextPath = data.get(Mapping.CONTEXT_PATH).deserialize(ContextPath.class);

            String taskName = data.get(Mapping.TASK_NAME).deserialize(String.class);
            // A task name missing from the registry yields null here, handled in the branch below.
            TaskMethod method = taskRegistry.getTaskMethod(taskName);
            Object[] args;
            Object result;
            // Unregistered task: a placeholder method from TaskMethod.newNull stands in, with no
            // arguments and a null result, so the row still loads without decoding its serialized
            // arguments or return value.
            if (method == null)
            {
                method = TaskMethod.newNull(taskName);
                args = new Object[]{};
                result = null;
            }
            else {
                // Argument and return types come from the registered method's signature; a row
                // written for a different signature fails here with TransformException.
                args = data.get(Mapping.ARGUMENTS).deserialize(method.getParameterTypes());
                result = data.get(Mapping.RETURNED).deserialize(method.getReturnType());
            }
            TaskRun taskRun = TaskRun.newRun(brand, taskRunId, parentId, method, contextPath, args, taskStats);
            taskRun.setReturned(result);
            // Runs after newRun so the remaining mapped columns (status flags, dates, attempts,
            // listeners) are copied onto the already-built run.
            Mapping.TABLE.mapToBean(data, taskRun);
            return taskRun;
        }
    }

    private static final Logger log = Logger.getLogger(SdbTaskRunDao.class);
    /**
     * Fixed per instance; every brand filter and the cleanup delete below use it.
     */
    private final String brand;

    /**
     * The default converter must be set here, before any query runs, because select().list and
     * fetch rely on it to build TaskRun objects.
     */
    public SdbTaskRunDao(SNodeBuilder builder, SStoreDriver driver, TaskRegistry taskRegistry, String brand, TaskStats taskStats)
    {
        super(builder, driver, Mapping.TABLE);
        setDefaultConverter(new TaskRunConverter(taskRegistry, taskStats));
        this.brand = brand;
    }

    public String getDbName() {
        return getDriver().getDbName();
    }

    public boolean updateIsAllComplete(TaskRunId taskRunId, boolean isAllComplete) throws DaoTransientException, DaoValueException
    {
        throw new DaoValueException("Unable to update, not supported");
    }

    /**
     * Saves first and only then calls checkPreconditions, so that check sees the run already
     * stored.
     */
    public void saveNew(TaskRun taskRun) throws DaoValueException, DaoTransientException
    {
        super.save(taskRun);
        checkPreconditions(taskRun);
    }

    public void checkPreconditions(TaskRun taskRun) throws DaoTransientException, DaoValueException
    {
    }

    /**
     * Rewrites the full run through saveNew, not just the delay column.
     */
    public void updateDelay(TaskRun taskRun) throws DaoValueException, DaoTransientException
    {
        saveNew(taskRun);
    }

    public void updateListeners(TaskRun taskRun) throws DaoValueException, DaoTransientException {
        saveNew(taskRun);
    }

    public List<TaskRun> updateDependantsWithResults(TaskRun completedTaskRun) throws DaoTransientException, DaoValueException
    {
        if (!completedTaskRun.isCompleted()) {
            return Collections.emptyList();
        }
        completedTaskRun.getResult();
        List<TaskRun> taskReadyToRun = new ArrayList<TaskRun>();
        return taskReadyToRun;
    }

    public void updateArgWithResult(TaskRun taskRun, TaskRunId argTaskRunId) throws DaoValueException, DaoTransientException
    {
        saveNew(taskRun);
    }

    /**
     * Uses up one attempt before the run is saved: a run with maxAttempts 3 is stored with 2.
     */
    public void updateRunBefore(TaskRun taskRun) throws DaoTransientException, DaoValueException {
        taskRun.setMaxAttempts(taskRun.getMaxAttempts() - 1);
        saveNew(taskRun);
    }

    public void updateRunResult(TaskRun taskRun) throws DaoValueException, DaoTransientException {
        saveNew(taskRun);
    }

    public TaskRun findById(TaskRunId taskRunId) throws DaoValueException, DaoIOException
    {
        return fetch(taskRunId, TaskRun.class);
    }

    /**
     * Each criterion present on the search adds one filter; absent criteria add nothing, so an
     * empty search lists all runs of this brand.
     */
    public List<TaskRun> find(TaskRunSearch search) throws DaoValueException, DaoIOException
    {
        SSelect select = select();
        if (search.hasContextPathStartsWith()) {
            select.whereStartsWith(Mapping.CONTEXT_PATH, search.getContextPathStartsWith());
        }
        if (search.hasTaskNameStartsWith()) {
            select.whereStartsWith(Mapping.TASK_NAME, search.getTaskNameStartsWith());
        }
        if (search.hasTaskNameEquals()) {
            select.whereEquals(Mapping.TASK_NAME, search.getTaskNameEquals());
        }
        if (search.hasHost()) {
            select.whereEquals(Mapping.RUN_HOST, search.getHost());
        }
        if (search.hasTaskRunId()) {
            select.whereEquals(Mapping.TASK_RUN_ID, search.getTaskRunId());
        }
        if (search.hasParentTaskRunId()) {
            select.whereEquals(Mapping.PARENT_ID, search.getParentTaskRunId());
        }
        if (search.hasShowCompleted()) {
            select.whereEquals(Mapping.COMPLETED, search.isShowCompleted());
        }
        // Inverted on purpose: showFailed true asks for isSuccess false, and showFailed false asks
        // for successful runs.
        if (search.hasShowFailed()) {
            select.whereEquals(Mapping.SUCCESS, !search.isShowFailed());
        }
        if (search.hasShowCancelled()) {
            select.whereEquals(Mapping.CANCELLED, search.isShowCancelled());
        }
        if (search.hasCreatedBefore()) {
            // abs().invert() makes the delta negative whatever its sign, so the cutoff always lies
            // in the past: both +2 days and -2 days give now minus 2 days, and only runs created
            // at or before that are kept.
            select.whereLessThanOrEqual(Mapping.CREATED, search.getCreatedBefore().abs().invert().addToNow());
        }
        // Both orderings are newest first; with no orderBy the store's own order applies.
        if (search.hasOrderBy()) {
            switch (search.getOrderBy())
            {
                case CREATED:
                    select.orderByDesc(Mapping.CREATED);
                    break;
                case LAST_RUN:
                    select.orderByDesc(Mapping.LAST_RUN);
                    break;
            }
        }
        // Added regardless of the search, so a search can never reach another brand's runs.
        select.whereEquals(Mapping.BRAND, brand);
        if (search.hasLimit()) {
            // Offset 0, so the limit keeps the first rows of the chosen order.
            select.setLimits(0, search.getLimit());
        }
        return select.list(TaskRun.class);
    }

    public List<TaskRunId> findIds(TaskRunSearch search) throws DaoValueException, DaoIOException {
        throw new UnsupportedOperationException("findIds");
    }

    /**
     * Runs that list the given id among their incomplete preconditions, within this brand.
     */
    public List<TaskRun> findDependants(TaskRunId dependantOn) throws DaoValueException, DaoIOException
    {
        return select().whereEquals(Mapping.INCOMPLETE_PRE_CONDITIONS, dependantOn).whereEquals(Mapping.BRAND, brand).list(TaskRun.class);
    }

    /**
     * Same task name and context path, restricted to runs not yet completed.
     */
    public List<TaskRun> findSimilarNotComplete(TaskMethod task, ContextPath contextPath) throws DaoValueException, DaoIOException
    {
        return select()
            .whereEquals(Mapping.TASK_NAME, task.getTaskName())
            .whereEquals(Mapping.CONTEXT_PATH, contextPath)
            .whereEquals(Mapping.COMPLETED, false)
            .whereEquals(Mapping.BRAND, brand)
            .list(TaskRun.class);
    }

    /**
     * Same task name and context path, completed or not.
     */
    public List<TaskRun> findSimilar(TaskMethod task, ContextPath contextPath) throws DaoValueException, DaoIOException
    {
        return select()
            .whereEquals(Mapping.TASK_NAME, task.getTaskName())
            .whereEquals(Mapping.CONTEXT_PATH, contextPath)
            .whereEquals(Mapping.BRAND, brand)
            .list(TaskRun.class);
    }

    /**
     * A DaoValueException from building the query is rethrown as DaoFatalException, so the
     * signature only lists DaoIOException; getRunCount follows the same pattern.
     */
    public int getIncompleteCount() throws DaoIOException
    {
        try {
            SSelect select = select();
            select.whereEquals(Mapping.COMPLETED, false);
            select.whereEquals(Mapping.BRAND, brand);
            return select.count();
        } catch (DaoValueException e) {
            throw new DaoFatalException(e);
        }
    }

    /**
     * @param inLast look for task runs where last run is greater than now - inLast
     */
    public int getRunCount(TimeDelta inLast) throws DaoIOException
    {
        try {
            SSelect select = select();
            select.whereEquals(Mapping.BRAND, brand);
            // Same cutoff as in find: inLast of 1 hour, or -1 hour, counts runs whose last run is
            // at or after now minus 1 hour.
            select.whereGreaterThanOrEqual(Mapping.LAST_RUN, inLast.abs().invert().addToNow());
            return select.count();
        } catch (DaoValueException e) {
            throw new DaoFatalException(e);
        }
    }

    /**
     * Incomplete runs of this brand, newest created first; a null limit returns all of them.
     */
    public List<TaskRun> getIncomplete(Integer limit) throws DaoValueException, DaoIOException
    {
        SSelect select = select();
        select.whereEquals(Mapping.COMPLETED, false);
        select.whereEquals(Mapping.BRAND, brand);
        select.orderByDesc(Mapping.CREATED);
        if (limit != null) {
            select.setLimits(0, limit);
        }
        return select.list(TaskRun.class);
    }

    /**
     * Completed runs, ordered by last run rather than by creation, most recent first; null limit
     * means no limit.
     */
    public List<TaskRun> getCompleted(Integer limit) throws DaoValueException, DaoIOException
    {
        SSelect select = select();
        select.whereEquals(Mapping.COMPLETED, true);
        select.whereEquals(Mapping.BRAND, brand);
        select.orderByDesc(Mapping.LAST_RUN);
        if (limit != null) {
            select.setLimits(0, limit);
        }
        return select.list(TaskRun.class);
    }

    /**
     * Completed and successful runs only, most recently run first.
     */
    public List<TaskRun> getCompletedInSuccess(Integer limit) throws DaoValueException, DaoIOException
    {
        SSelect select = select();
        select.whereEquals(Mapping.COMPLETED, true);
        select.whereEquals(Mapping.SUCCESS, true);
        select.whereEquals(Mapping.BRAND, brand);
        select.orderByDesc(Mapping.LAST_RUN);
        if (limit != null) {
            select.setLimits(0, limit);
        }
        return select.list(TaskRun.class);
    }

    /**
     * Completed runs with isSuccess false, most recently run first.
     */
    public List<TaskRun> getCompletedInFailure(Integer limit) throws DaoValueException, DaoIOException
    {
        SSelect select = select();
        select.whereEquals(Mapping.COMPLETED, true);
        select.whereEquals(Mapping.SUCCESS, false);
        select.whereEquals(Mapping.BRAND, brand);
        select.orderByDesc(Mapping.LAST_RUN);
        if (limit != null) {
            select.setLimits(0, limit);
        }
        return select.list(TaskRun.class);
    }

    /**
     * Deletes this brand's completed runs created at or before 30 days before the given time; with
     * now on 31 March the cutoff is 1 March. Runs not completed are kept however old.
     */
    public void cleanupOldTask(Date now) throws DaoValueException, DaoTransientException
    {
        Date past30 = TimeDelta.days(-30).addTo(now);
        SDelete delete = delete();
        delete.whereLessThanOrEquals(Mapping.CREATED, past30);
        delete.whereEquals(Mapping.COMPLETED, true);
        delete.whereEquals(Mapping.BRAND, brand);
        delete.execute();
    }

    public TimeGroupedCounterSet<String> getHostTimeSummary(TimeDelta startAt, TimeDelta windowSize) throws DaoIOException
    {
        return new TimeGroupedCounterSet<String>(startAt, windowSize);
    }
}
