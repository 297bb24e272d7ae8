/*
 * Serves an HTML console over task runs: searching, listing, per-task details, task method
 * breakers, queue sizes, per-host statistics, remote host diagnostics and one-shot file downloads.
 * handleRequestToOutput reads the "view" parameter and calls one do* method. If no view matches,
 * it uses the "action" parameter, then a single task id, and otherwise shows the search page. Each
 * request gets its own ClosableSet, which lends the DAO, registry, executor, invoker and HTTP
 * factory from their FactorySources and is closed when the request ends. Tables come from
 * appendTaskTable, whose forms post checked taskRunId values and an action back to doTaskAction.
 * The fileRefMap and oldestRefs fields are shared by all requests; printFileRef fills them and
 * doFile takes entries out.
 */
package welmevia.shared.task;

import welmevia.shared.aws.SQueueItem;
import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.ExceptionBreaker;
import welmevia.shared.collection.Maps;
import welmevia.shared.collection.TimeGroupedCounterSet;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.functor.Fn1;
import welmevia.shared.html.HtmlDataTable;
import welmevia.shared.html.HtmlFormTable;
import welmevia.shared.html.HtmlLink;
import welmevia.shared.html.HtmlTag;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpRequestFactoryUtil;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.filestore.FileData;
import welmevia.shared.io.filestore.FileInfo;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.VarFileStore;
import welmevia.shared.jetty.JettyHandler;
import welmevia.shared.predicate.Call;
import welmevia.shared.queue.SQueue;
import welmevia.shared.queue.SQueueLoader;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

/**
 * Implements JettyHandler so it can be mounted directly in Jetty; handleRequest and
 * handleRequestToOutput take plain servlet types, so the same logic can run outside Jetty too.
 */
public class TaskServlet implements JettyHandler {
    private static final Logger log = Logger.getLogger(TaskServlet.class);

    /**
     * Request parameter for task run ids, used for a single id in links and for repeated checkbox
     * values in forms. The Check All / Clear All scripts in buildFormControls also name this field
     * directly as "taskRunId", so changing this value would break those buttons.
     */
    private static final String TASK_RUN_ID = "taskRunId";

    private static final String SEARCH_SQL = "sql";
    /**
     * Search parameter names are read by doTaskSearch and written into links by the
     * printSearchLink* methods. The search form in doTaskSearch spells several of them as
     * literals, so those literals must stay equal to these values.
     */
    private static final String SEARCH_PARENT_ID = "parentId";
    private static final String SEARCH_SHOW_FORM = "showForm";
    private static final String SEARCH_SHOW_TREE = "showAsTree";
    private static final String SEARCH_CONTEXT = "context";
    private static final String SEARCH_HOST = "host";
    private static final String SEARCH_TASK_NAME_STARTSWITH = "taskNameStartWith";
    private static final String SEARCH_TASK_NAME_EQUALS = "taskNameEquals";
    private static final String SEARCH_STATUS = "status";
    private static final String SEARCH_LIMIT = "limit";
    private static final String SEARCH_ORDER_BY = "orderBy";

    /**
     * Carries the reference key that printFileRef puts into a download link and that doFile looks
     * up.
     */
    private static final String FILE = "file";

    /**
     * Values of the "view" parameter. VIEW_ACTION has no dispatch branch of its own: forms post
     * view=action, no view branch matches, and dispatch falls through to the action parameter and
     * doTaskAction.
     */
    private static final String VIEW = "view";
    private static final String VIEW_LIST = "list";
    private static final String VIEW_SEARCH = "search";
    private static final String VIEW_METHOD_LIST = "methods";
    private static final String VIEW_METHOD = "method";
    private static final String VIEW_QUEUE = "queue";
    private static final String VIEW_FILE = "file";
    private static final String VIEW_STATS = "stats";
    private static final String VIEW_ACTION = "action";
    private static final String VIEW_HOSTINFO = "hostinfo";

    /**
     * ACTION_METHOD_OPEN and ACTION_METHOD_RESET are handled by doTaskMethodList on a task
     * method's breaker. ACTION_QUEUE is handled by doTaskAction, which bulk-queues runs through
     * the AWS invoker.
     */
    private static final String ACTION = "action";
    private static final String ACTION_METHOD_OPEN = "Open";
    private static final String ACTION_METHOD_RESET = "Reset";
    private static final String ACTION_QUEUE = "Queue";

    /**
     * CSS class names for row and cell colouring; addCss defines the default rules for them unless
     * a stylesheet attribute is supplied.
     */
    private static final String STYLE_RUNNING = "task-running";
    private static final String STYLE_CANCELLED = "task-cancelled";
    private static final String STYLE_SUCCESS = "task-success";
    private static final String STYLE_REENABLED = "task-renabled";
    private static final String STYLE_FAILURE = "task-failure";
    private static final String STYLE_QUEUED = "task-queued";
    private static final String STYLE_BLOCKED = "task-blocked";
    private static final String STYLE_WORK_DONE = "task-workdone";

    /**
     * Upper bound on how many file references printFileRef keeps registered for download at once.
     */
    private final static int MAX_SIZE = 10;
    /**
     * Registered file references in insertion order, oldest first. Every access is inside
     * synchronized (oldestRefs), because all requests share this list.
     */
    private final LinkedList<String> oldestRefs = new LinkedList<>();
    /**
     * Maps a download reference to its FileRef. printFileRef adds entries, and doFile removes one
     * when it is served. An entry also goes when its reference is pushed out of oldestRefs.
     */
    private final ConcurrentMap<String, FileRef> fileRefMap = new ConcurrentHashMap<>();


    /**
     * These sources are not used directly. Each request obtains instances through
     * closableSet.getInstance, so those instances belong to that request's ClosableSet and are
     * closed with it.
     */
    private final FactorySource<TaskRegistry> taskRegistryFactorySource;
    private final FactorySource<TaskRunDao> taskRunDaoFactorySource;
    private final FactorySource<TaskExecutor> taskExecutorFactorySource;
    private final FactorySource<AwsTaskInvoker> awsTaskInvokerFactorySource;
    private final FactorySource<HttpRequestFactory> requestFactoryFactorySource;
    /**
     * Shared queue set, used directly by every request for queue names, sizes and the queue a task
     * method maps to.
     */
    private final TaskQueueSet queueSet;

    /**
     * Optional hook for rendering task arguments on the detail page. It is consulted before the
     * built-in TaskFuture and FileRef handling; a null result from it falls through to those
     * cases.
     */
    public Fn1<Object, String> argumentFormatter;

    /**
     * Describes what kind of tasks a listing table holds. Action.getActionsForStatus uses it to
     * choose which bulk action buttons buildFormControls renders.
     */
    private enum ListedTasksStatus {
        INCOMPLETE,
        COMPLETED_FAILURE,
        COMPLETED,
        COMPLETED_SUCCESS,
        MIXED
    }


    /**
     * Only stores its dependencies; nothing is created or fetched until a request arrives.
     */
    public TaskServlet(final FactorySource<TaskRegistry> taskRegistryFactorySource, final FactorySource<TaskRunDao> taskRunStoreFactorySource,
                       final FactorySource<TaskExecutor> taskExecutorFactorySource, final FactorySource<AwsTaskInvoker> awsTaskInvokerFactorySource,
                       final FactorySource<HttpRequestFactory> requestFactoryFactorySource, final TaskQueueSet queueSet) {
        this.taskRegistryFactorySource = taskRegistryFactorySource;
        this.taskRunDaoFactorySource = taskRunStoreFactorySource;
        this.taskExecutorFactorySource = taskExecutorFactorySource;
        this.awsTaskInvokerFactorySource = awsTaskInvokerFactorySource;
        this.requestFactoryFactorySource = requestFactoryFactorySource;
        this.queueSet = queueSet;


    }


    @Override
    public void handleJettyRequest(String target, Request request, Response response)
            throws Exception {
        // If handleRequest throws, setHandled below is not reached and the exception propagates to
        // Jetty.
        handleRequest(request, response);
        // Marks the request handled so Jetty does not pass it on to further handlers.
        request.setHandled(true);
    }


    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {


        // A null result means doFile has already written the response body itself, so nothing more
        // may be written here.
        String output = handleRequestToOutput(request, response);
        if (output != null) {
            IoUtil.writeString(response.getOutputStream(), output);
        }
    }


    /**
     * Exceptions from any view are caught and returned as a stack trace inside a pre tag instead
     * of being thrown, so the caller writes them as ordinary page content. The result is null only
     * when the file view has streamed its own response.
     */
    public String handleRequestToOutput(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Collects every instance lent during this request; the finally block closes it on both
        // the normal and the error path.
        final ClosableSet closableSet = new ClosableSet(getClass());
        try {

            // All repeated taskRunId values, converted to ids. Only the action branch and the
            // single-id fallback below use this list.
            List<TaskRunId> ids =
                    TransformUtil.transformTo(request.getParameterValues(TASK_RUN_ID), TaskRunId.class);

            // An empty view or action parameter counts as absent, so "?view=" behaves like no view
            // at all.
            String view = StringUtil.ifEmptyNull(request.getParameter(VIEW));
            String action = StringUtil.ifEmptyNull(request.getParameter(ACTION));

            HtmlTag document = new HtmlTag("html");
            document.element("head").element("title");

            // Only these five views appear as tabs. For the other views, such as method, file and
            // hostinfo, the tab bar highlights its default instead.
            HtmlNav nav = new HtmlNav(VIEW, VIEW_LIST, VIEW_SEARCH, VIEW_METHOD_LIST, VIEW_STATS, VIEW_QUEUE);
            nav.setDefault(VIEW_SEARCH);
            document.add(nav.buildHtml(request));

            document.add(new HtmlTag("br"));

            // One-element array so that doFile can tell this method it has written the response
            // itself and the HTML document must be discarded.
            boolean[] useDocument = new boolean[] {true};
            // Dispatch order: named views first, matched case-insensitively; then any action; then
            // exactly one id, which opens its detail page; otherwise the search page. With two ids
            // and no action, doTaskSearch reads only the first taskRunId value and so shows that
            // task's details.
            if (VIEW_SEARCH.equalsIgnoreCase(view)) {
                doTaskSearch(closableSet, document, request);
            }
            else if (VIEW_METHOD_LIST.equalsIgnoreCase(view)) {
                doTaskMethodList(closableSet, document, request);
            }
            else if (VIEW_METHOD.equalsIgnoreCase(view)) {
                doTaskMethodDetails(closableSet, document, request);
            }
            else if (VIEW_QUEUE.equalsIgnoreCase(view)) {
                doTaskQueue(closableSet, document, action, request);
            }
            else if (VIEW_FILE.equalsIgnoreCase(view)) {
                doFile(closableSet, useDocument, request, response);
            }
            else if (VIEW_LIST.equalsIgnoreCase(view)) {
                doTaskListing(closableSet, document, request);
            }
            else if (VIEW_STATS.equalsIgnoreCase(view)) {
                doTaskStats(closableSet, document, request);
            }
            else if (VIEW_HOSTINFO.equalsIgnoreCase(view)) {
                doHostInfo(closableSet, document, request);
            }
            else if (action != null) {
                doTaskAction(closableSet, document, action, ids, request);
            }
            else if (ids.size() == 1) {
                doTaskDetails(closableSet, document, request, ids.get(0));
            }
            else {
                doTaskSearch(closableSet, document, request);
            }


            // Returning null here tells handleRequest to write nothing, because doFile owns the
            // response.
            if (!useDocument[0]) return null;

            return document.toString();
        }
        catch (Exception ex) {
            // Turns any failure, including a bad parameter that TransformUtil rejects, into a
            // readable page instead of an error response.
            return "<pre>" + ReflectUtil.toStringStackTrace(ex) + "</pre>";
        }
        finally {
            closableSet.close();
        }
    }

    /**
     * Builds the statistics page: current queue sizes, then a table of task counts per 10-minute
     * bucket over a chosen window. The table has one column each for created and completed tasks
     * and one column per host.
     */
    private void doTaskStats(final ClosableSet closableSet, final HtmlTag document, final HttpServletRequest request)
            throws Exception {
        // Must match the "ago" parameter that getStatsAgo reads, because the form below submits
        // its value under this name.
        final String AGO = "ago";

        TaskRunDao taskRunDao = closableSet.getInstance(taskRunDaoFactorySource);

        HtmlTag head = document.element("head");
        head.element("title").add("Task Stats");
        addCss(head, request);

        int totalQueueCount = 0;

        // Keeps the queueSet's iteration order so the heading lists queues in that order, printed
        // through the map's toString.
        Map<String, Integer> queueSizes = Maps.linkedHash(queueSet.size());
        for (String queueName : queueSet.getQueueNames()) {
            SQueue queue = queueSet.getQueueByFullName(queueName);
            int size = queue.getQueueSize();
            totalQueueCount += size;
            queueSizes.put(queueName, size);
        }

        // Only the hit count of this query is read; the list it fetches is not used.
        int incompleteCount = taskRunDao.find(new TaskRunSearch().setStatus(TaskStatus.QUEUED).setLimit(10)).getHitCount();

        document.inlineTag("h3", String.format("Task Counts Incomplete(DB):%,d Queued:%,d %s",
                incompleteCount, totalQueueCount, queueSizes));
        document.add("Shows the counts of task created, completed and running on host over time").br();


        // Defaults to two hours when "ago" is missing or blank.
        TimeDelta delta = getStatsAgo(request);

        // This short text is echoed both into the form field and into each host's info link, so a
        // later hostinfo request checks hosts over the same window.
        String deltaInput = delta.toStringShort();


        // Groups counts into 10-minute buckets across the window. Besides the host keys it
        // contains the two summary keys, CREATED and COMPLETED.
        TimeGroupedCounterSet<String> counterSet = taskRunDao.getHostTimeSummary(delta, TimeDelta.minutes(10));

        // Copies the keys before removing the two summary keys, leaving one column per host; the
        // counter set's own key collection is not changed.
        List<String> keys = new ArrayList<>(counterSet.getKeys());
        keys.remove("CREATED");
        keys.remove("COMPLETED");

        HtmlDataTable table = new HtmlDataTable();
        table.setClass("table");
        table.newHeaderRow().setClass("header");
        table.header("Time", "Created", "Completed");

        for (String key : keys) {
            // Each host header gets a search link for that host and a "?" link to its host info
            // page.
            HtmlTag th = table.addHeader();
            th.add(printSearchLinkHost(key));
            th.add(" (" + printHostInfoLink(key, deltaInput) + ")");
        }
        int count;
        HtmlTag cell;
        // For windows longer than a day the rows also show month and day, because times alone
        // would repeat across days.
        boolean isBiggerThanADay = delta.isMoreThan(TimeDelta.DAY_DELTA);
        // Rows run from the newest bucket to the oldest.
        for (Date startTime : counterSet.iteratorDatesReverse()) {
            if (isBiggerThanADay)
                table.cellLeft(DateUtil.toStringMonthDayHourMinutes(startTime));
            else
                table.cellLeft(DateUtil.toStringHourMinutes(startTime));

            // A created or completed count above zero gets the success colour; a zero count stays
            // uncoloured.
            count = counterSet.getSummary(startTime, "CREATED").getCount();
            cell = table.cellRight(count);
            if (count > 0)
                cell.setClass(STYLE_SUCCESS);
            count = counterSet.getSummary(startTime, "COMPLETED").getCount();
            cell = table.cellRight(count);
            if (count > 0)
                cell.setClass(STYLE_SUCCESS);

            for (String key : keys) {
                // Each bucket holds the per-host count; a host that is active in a bucket is
                // shaded with the running colour.
                count = counterSet.getSummary(startTime, key).getCount();
                cell = table.cellRight(count);
                if (count > 0)
                    cell.setClass(STYLE_RUNNING);
            }
        }

        document.add(table);

        HtmlFormTable form = new HtmlFormTable();
        // The hidden view field keeps the form on the stats page when it is submitted.
        form.addHidden(VIEW, VIEW_STATS);
        form.addInputText("Window Size (ago)", AGO, deltaInput, 30);
        form.addButtons("Submit", "submit");
        document.add(form);
    }


    /**
     * Serves a file registered by printFileRef. It writes directly to the response and sets
     * useDocument[0] to false so that no HTML follows.
     */
    private void doFile(final ClosableSet closableSet, boolean[] useDocument, final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, TransformException, DiTransientException {

        String filename = request.getParameter(FILE);
        // remove rather than get, so each reference can be downloaded once; a second click, or a
        // reference already pushed out by newer ones, answers 404.
        FileRef fileRef = fileRefMap.remove(filename);

        FileData data = null;
        if (fileRef != null)
            data = fileRef.getData();

        // Covers three cases: an unknown reference, a reference whose data is null, and data that
        // no longer exists.
        if (data == null || !data.exists()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            OutputStream stream = response.getOutputStream();
            IoUtil.writeString(stream, "Not Found:" + filename);
        }
        else {
            response.setContentType("application/download");
            // Content length comes from the file size converted with toInt.
            response.setContentLength(data.getSize().toInt());
            // Adds an extension that matches the stored content type to the suggested filename, so
            // the browser saves it with a usable extension.
            String saveAs = MimeType.fromContentType(data.getContentType()).ensureExtension(filename);
            response.setHeader("Content-disposition", String.format("inline; filename=\"%s\"", saveAs));
            OutputStream stream = response.getOutputStream();
            IoUtil.copy(data, stream);
        }
        // Set on both the found and the not-found path, because both have already written the
        // response body.
        useDocument[0] = false;
    }


    /**
     * Shows the search form and, when at least one filter is given, the matching task runs. It can
     * also delegate to the detail page when an id is entered.
     */
    private void doTaskSearch(final ClosableSet closableSet, final HtmlTag document, final HttpServletRequest request)
            throws Exception {

        // A trimmed, non-empty taskRunId switches to the detail page. The form's ID box works this
        // way, and getParameter returns only the first value when several ids are posted.
        String taskRunId = new SString(request.getParameter(TASK_RUN_ID)).trim().toStringIfEmptyNull();
        if (taskRunId != null) {
            doTaskDetails(closableSet, document, request,
                    TransformUtil.transformTo(taskRunId, TaskRunId.class));
            return;
        }

        HtmlTag head = document.element("head");
        head.element("title").add("Task Search");
        addCss(head, request);

        // The form is shown unless showForm is given as false; the children and status-search
        // links pass false to show only results.
        boolean showForm = SString.wrap(request.getParameter(SEARCH_SHOW_FORM)).toBoolean(true);
        // Blank text becomes null before conversion, so an empty PARENT ID box does not filter by
        // parent.
        TaskRunId searchParentId = TransformUtil.transformTo(SString.wrap(request.getParameter(SEARCH_PARENT_ID)).trim().toStringIfEmptyNull(), TaskRunId.class);
        boolean showAsTree = SString.wrap(request.getParameter(SEARCH_SHOW_TREE)).trim().toBoolean(false);
        String searchContext = StringUtil.ifEmptyNull(request.getParameter(SEARCH_CONTEXT));
        String searchHost = SString.wrap(request.getParameter(SEARCH_HOST)).trim().toStringIfEmptyNull();
        String searchTaskNameStartsWith = StringUtil.ifEmptyNull(request.getParameter(SEARCH_TASK_NAME_STARTSWITH));
        String searchTaskNameEquals = StringUtil.ifEmptyNull(request.getParameter(SEARCH_TASK_NAME_EQUALS));
        String searchStatus = SString.wrap(request.getParameter(SEARCH_STATUS)).toStringIfEmptyNull();
        String searchOrderBy = SString.wrap(request.getParameter(SEARCH_ORDER_BY)).trim().toStringIfEmptyNull();
        // A missing limit stays null here and becomes 100 below.
        Integer limit = SString.wrap(request.getParameter(SEARCH_LIMIT)).trim().toInt(null);

        TaskRunSearch search = new TaskRunSearch();
        // Only the filters below set this flag; limit and order do not. For example,
        // ?view=search&limit=5 renders the form and runs no query.
        boolean hasCriteria = false;

        String limitStr;
        if (limit == null) {
            limit = 100;
            limitStr = "100";
        }
        else
            limitStr = "" + limit;

        search.setLimit(limit);

        if (searchStatus != null) {
            search.setStatus(TransformUtil.transformTo(searchStatus, TaskStatus.class));
            hasCriteria = true;
        }

        if (searchParentId != null) {
            hasCriteria = true;
            search.setParentTaskRunId(searchParentId);
        }

        if (searchContext != null) {
            hasCriteria = true;
            // The context is normalised before the search uses it, and a clickable breadcrumb for
            // it is added above the form.
            searchContext = ContextPath.cleanInput(searchContext);
            search.setContextPathStartsWith(searchContext);
            document.add(printSearchLinkContext(searchContext));
        }
        if (searchTaskNameStartsWith != null) {
            hasCriteria = true;
            search.setTaskNameStartsWith(searchTaskNameStartsWith);
        }
        if (searchTaskNameEquals != null) {
            hasCriteria = true;
            search.setTaskNameEquals(searchTaskNameEquals);
        }
        if (searchHost != null) {
            hasCriteria = true;
            search.setHost(searchHost);
        }

        // Ordering changes only how results are sorted; on its own it does not count as a
        // criterion.
        if (searchOrderBy != null) {
            TaskRunSearch.OrderBy by = TransformUtil.transformTo(searchOrderBy, TaskRunSearch.OrderBy.class);
            search.setOrderBy(by);
        }


        if (showForm) {
            HtmlFormTable form = new HtmlFormTable();
            form.addInputText("CONTEXT:", "context", searchContext, 100);
            // The ID box always starts blank; a submitted value is handled by the detail redirect
            // at the top of this method.
            form.addInputText("ID:", "taskRunId", "", 100);
            form.addInputText("PARENT ID:", "parentId", searchParentId, 100);
            form.addInputText("TASK:", "taskNameStartWith", searchTaskNameStartsWith, 100).newTag("span").add(" (name starts with)");
            form.addInputText("HOST:", "host", searchHost, 100);
            // The first, blank choice of the status dropdown stands for no status filter.
            form.addDropDown("STATUS:", "status", searchStatus, ArrayUtil.addFirst("   ", TaskStatus.getValues()));
            form.addInputText("LIMIT:", "limit", limitStr, 100);
            // Only two orderings are offered: by creation time and by last run.
            form.addDropDown("ORDER:", "orderBy", searchOrderBy, TaskRunSearch.OrderBy.CREATED.getKey(), TaskRunSearch.OrderBy.LAST_RUN.getKey());
            form.addCheckBoxes("OPTIONS:").option("showAsTree", "Tree", showAsTree);

            // The submit button itself is named "view" with the value "search", so pressing it
            // returns to this view.
            form.addButtons(VIEW, VIEW_SEARCH);

            document.add(form);
        }

        if (hasCriteria) {
            TaskRunDao dao = closableSet.getInstance(taskRunDaoFactorySource);
            // Tree mode expands each hit with all of its descendants, depth-first. When searching
            // by parent, the parent itself is put first so that its children indent beneath it.
            if (showAsTree) {
                List<TaskRun> list = dao.find(search).getList();
                list = loadTree(dao, list);
                if (searchParentId != null)
                    list.add(0, dao.findById(searchParentId));
                appendTaskTable(document, "Search", true, true, true, list,
                        TaskServlet.ListedTasksStatus.MIXED, true);
            }
            else {
                List<TaskRun> list = dao.find(search).getList();
                appendTaskTable(document, "Search", true, true, true, list,
                        TaskServlet.ListedTasksStatus.MIXED);
            }
        }
    }


    /**
     * Returns the given runs in order, each followed directly by its descendants in depth-first
     * pre-order, using one DAO query per run. For example, if A has children B and C, and B has
     * child D, the result is A, B, D, C. The parent links must not form a cycle, or the recursion
     * does not end.
     */
    public List<TaskRun> loadTree(final TaskRunDao dao, final List<TaskRun> list)
            throws DaoIOException, DaoValueException {

        List<TaskRun> results = new ArrayList<>(list.size());
        for (TaskRun taskRun : list) {
            results.add(taskRun);
            TaskRunSearch search = new TaskRunSearch();
            // The child search is built with clearShowStatus and a parent id only, so it is not
            // restricted by the search defaults that a plain TaskRunSearch carries.
            search.clearShowStatus();
            search.setParentTaskRunId(taskRun.getTaskRunId());
            List<TaskRun> children = dao.find(search).getList();

            if (!children.isEmpty()) {
                List<TaskRun> childrenTree = loadTree(dao, children);
                results.addAll(childrenTree);
            }
        }
        return results;
    }


    /**
     * Lists the registered task methods with their breaker state. A matching task and action is
     * applied first, so the row shown already reflects an Open or Reset done by the same request.
     */
    private void doTaskMethodList(final ClosableSet closableSet, final HtmlTag document, final HttpServletRequest request)
            throws TransformException, DaoIOException, DiTransientException {
        TaskRegistry registry = closableSet.getInstance(taskRegistryFactorySource);

        String action = StringUtil.ifNull(request.getParameter(ACTION));
        String taskName = StringUtil.ifNull(request.getParameter("task"));


        HtmlTag head = document.element("head");
        head.element("title").add("Task Methods");
        addCss(head, request);

        document.newLink("", VIEW, VIEW_METHOD_LIST).add("<h3>Task Methods</h3>");

        // Copies the methods into a TreeSet, which sorts them by TaskMethod's natural ordering and
        // leaves the registry's own collection untouched.
        SortedSet<TaskMethod> taskMethods = new TreeSet<>(registry.getTaskMethods());

        HtmlDataTable table = new HtmlDataTable();
        table.setClass("table");
        table.newHeaderRow().attribute("class", "header");
        table.header("Method");
        table.header("Queue");

        for (TaskMethod method : taskMethods) {
            ExceptionBreaker breaker = method.getBreaker();
            // Only the method whose name equals the "task" parameter is affected; every other row
            // is only displayed.
            if (method.getTaskName().equals(taskName)) {
                if (ACTION_METHOD_OPEN.equalsIgnoreCase(action)) {
                    // "Open" puts the breaker into the manually blocked state; "Reset" clears it.
                    breaker.setManuallyBlocked();
                }
                else if (ACTION_METHOD_RESET.equalsIgnoreCase(action)) {
                    breaker.reset();
                }
            }

            // Colour precedence: a manual block wins over an automatic block, which wins over the
            // normal queued colour.
            if (breaker.isBlockedManually()) {
                table.newRow().setClass(STYLE_CANCELLED);
            }
            else if (breaker.isBlocked()) {
                table.newRow().setClass(STYLE_FAILURE);
            }
            else {
                table.newRow().setClass(STYLE_QUEUED);
            }

            // The link label carries an error count when the method has errors, for example "name
            // (errors:2)".
            StringBuilder methodNameForLink = new StringBuilder(method.getTaskName());
            if (!method.getErrors().isEmpty()) {
                methodNameForLink
                        .append(" (errors:").append(method.getErrors().size()).append(")");
            }
            table.cell(printTaskMethodLink(method.getTaskName(), methodNameForLink));
            // Shows the queue that the method's queue name resolves to at HIGH priority.
            table.cell(queueSet.getQueue(method.getQueueName(), TaskPriority.HIGH).getQueueName());

        }

        document.add(table);
    }

    /**
     * Shows one task method: its description, its implementing method, any fatal errors, and the
     * 20 runs of this exact task name ordered by last run.
     */
    private void doTaskMethodDetails(final ClosableSet closableSet, final HtmlTag document, final HttpServletRequest request)
            throws Exception {
        TaskRegistry registry = closableSet.getInstance(taskRegistryFactorySource);

        String taskName = request.getParameter("task");
        // A missing or blank "task" parameter gives an error heading and no other content.
        if (StringUtil.isEmptyTrim(taskName)) {
            document.add(
                    new HtmlTag("h3", "style", "color:red")
                            .add("\"task\" parameter not found"));
            return;
        }

        TaskMethod method;
        try {
            // Any exception from the registry lookup is reported as "not found", with the name
            // escaped because it comes from the request.
            method = registry.getTaskMethod(taskName);
        }
        catch (Exception ex) {
            document.add(
                    new HtmlTag("h3", "style", "color:red")
                            .add("\"" + escapeHtml(taskName) + "\" TaskMethod not found"));
            return;
        }
        HtmlTag head = document.element("head");
        head.element("title").add("TaskMethod " + taskName);
        addCss(head, request);

        document.add(new HtmlTag("h3")
                .add("TaskMethod: " + method.toStringDetailed()));
        document.add(ReflectUtil.toString(method.getMethodImplimenting()));
        document.br();

        if (!method.getErrors().isEmpty()) {
            HtmlTag errorTag = new HtmlTag("pre");
            for (String error : method.getErrors()) {
                errorTag.add(error + "<br/>\n");
            }
            document.add(new HtmlTag("h4").add("Fatal Errors"));
            document.add(errorTag);
        }


        // Clears the show-failed and show-completed settings so runs of every outcome can appear,
        // then limits to this task name and the 20 most recently run.
        TaskRunSearch search = new TaskRunSearch();
        search.setShowFailed(null);
        search.setShowCompleted(null);
        search.setTaskNameEquals(taskName);
        search.setLimit(20);
        search.setOrderBy(TaskRunSearch.OrderBy.LAST_RUN);
        List<TaskRun> tasks = closableSet.getInstance(taskRunDaoFactorySource).find(search).getList();
        appendTaskTable(document, "Recent Task", true, true, true, tasks, TaskServlet.ListedTasksStatus.MIXED);
    }


    /**
     * The time the stats view covers: its "ago" parameter, else the last 2 hours.
     */
    private TimeDelta getStatsAgo(final HttpServletRequest request) throws TransformException {
        // A value that TransformUtil cannot convert raises TransformException, which
        // handleRequestToOutput renders as a stack trace page.
        TimeDelta delta = TransformUtil.transformTo(SString.wrap(request.getParameter("ago")).trim().toStringIfEmptyNull(), TimeDelta.class);
        if (delta == null)
            delta = TimeDelta.hours(2);
        return delta;
    }

    /**
     * Fetches four debug pages from a host and shows each response as escaped text. The host must
     * pass the check against the stats keys before any request is made.
     */
    private void doHostInfo(final ClosableSet closableSet, final HtmlTag document, final HttpServletRequest request)
            throws Exception {
        final String SVN = "/.debug/version";
        final String DISK_FREE = "/.debug/diskfree";
        final String UPTIME = "/.debug/uptime";
        final String THREADS = "/.debug/threads";

        String hostUrl = request.getParameter("host");
        // The short label for the title is computed from the raw parameter before the host is
        // normalised below.
        String hostIp = getHostIp(hostUrl);

        // only the hosts that the stats view lists, over the same time, can be queried
        TaskRunDao dao = closableSet.getInstance(taskRunDaoFactorySource);
        // Uses the same window as the stats page that produced the link, because the link carries
        // its "ago" value.
        if (!dao.getHostTimeSummary(getStatsAgo(request), TimeDelta.minutes(10)).getKeys().contains(hostUrl)) {
            document.add(new HtmlTag("h3", "style", "color:red").add("Unknown host"));
            return;
        }

        hostUrl = SString.wrap(hostUrl).head("/", -1, true).ensureStartsWith("http://").toString();

        HtmlTag head = document.element("head");
        head.element("title").add("Host Info: " + escapeHtml(hostIp));
        addCss(head, request);

        document.add(new HtmlTag("h2").add("Host Info: " + escapeHtml(hostIp)));

        HttpRequestFactory requestFactory = closableSet.getInstance(requestFactoryFactorySource);

        // The four fetches run one after another; each one handles its own failure, so one
        // unreachable path does not stop the rest.
        _fetchAndShowUrl(document, requestFactory, "SVN/Build Info", hostUrl + SVN);
        _fetchAndShowUrl(document, requestFactory, "Disk Free", hostUrl + DISK_FREE);
        _fetchAndShowUrl(document, requestFactory, "Uptime", hostUrl + UPTIME);
        _fetchAndShowUrl(document, requestFactory, "Threads", hostUrl + THREADS);

    }

    /**
     * A failed GET is caught and shown as an error text with the URL and exception, instead of
     * aborting the page. The output is always escaped before it goes into the pre tag.
     */
    private void _fetchAndShowUrl(final HtmlTag document, final HttpRequestFactory requestFactory, String name, String url)
            throws IOException {
        String response;
        try {
            response = HttpRequestFactoryUtil.INSTANCE.doGetToString(requestFactory, url);
        }
        catch (Exception ex) {
            response = "Error Reading URL: " + url + "\n" + ReflectUtil.toString(ex);
        }

        document.add(new HtmlTag("h3").add(name));
        document.add(new HtmlTag("pre").add(escapeHtml(response)));
    }


    /**
     * Drains an SQueueLoader on its own thread into a map keyed by task run id. The first sighting
     * of an id loads its TaskRun; later items carrying the same id add their message ids to that
     * entry.
     */
    private class TaskLoader implements Runnable {


        /**
         * Volatile so that other threads calling isLoading and isDone see the final state written
         * in finally.
         */
        private volatile boolean done = false;
        private final ConcurrentHashMap<TaskRunId, TaskRunInQueue> taskRuns = new ConcurrentHashMap<>();

        private final SQueueLoader<TaskRunId> queueLoader;

        private TaskLoader(SQueueLoader<TaskRunId> queueLoader) {
            this.queueLoader = queueLoader;
        }

        @Override
        public void run() {
            ClosableSet closableSet = new ClosableSet(getClass(), "loadInQueue");
            try {
                // The loop keeps draining while the loader reports loading, then makes exactly one
                // more pass after loading stops, so items that arrived just before the stop are
                // still read.
                boolean last = false;
                while (true) {

                    if (!queueLoader.isLoading()) {
                        if (last) break;
                        last = true;
                    }
                    for (SQueueItem<TaskRunId> item : queueLoader) {
                        // A new entry starts with no TaskRun, so a null taskRun marks the first
                        // sighting of this id and triggers the lookup.
                        TaskRunInQueue inQueue = CollectionUtil.putIfAbsent(taskRuns, item.getValue(), new TaskRunInQueue(item));
                        if (inQueue.taskRun == null) {
                            inQueue.taskRun = findById(closableSet, item.getValue());
                        }
                        else {
                            // For an id already seen, only this item's message id is added; the
                            // run is not looked up again.
                            inQueue.messageIds.add(item.getId());
                        }
                    }
                }
            }
            catch (Exception e) {//we are threaded
            }
            finally {
                closableSet.close();
                // Set in finally, so isDone becomes true even when the loop ends with an
                // exception.
                done = true;
            }
        }

        public boolean isLoading() {
            return !done;
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Returns a sorted snapshot; entries may keep changing in the map while the loader runs.
         */
        public List<TaskRunInQueue> list() {
            ArrayList<TaskRunInQueue> list = new ArrayList<TaskRunInQueue>(taskRuns.values());
            Collections.sort(list);
            return list;
        }

    }

    /**
     * One task run id together with the queue message ids that carry it; taskRun is filled in by
     * the loader after construction.
     */
    public static class TaskRunInQueue implements Comparable<TaskRunInQueue> {
        TaskRun taskRun;
        final TaskRunId taskRunId;
        final HashSet<String> messageIds = new HashSet(3);


        public TaskRunInQueue(SQueueItem<TaskRunId> queueItem) {
            this.taskRunId = queueItem.getValue();
            messageIds.add(queueItem.getId());

        }

        /**
         * Copies the set. If the loader thread changes it during the copy, the resulting
         * ConcurrentModificationException is caught and an empty list is returned, because HashSet
         * does not support concurrent changes.
         */
        public List<String> getMessageIds() {
            try
             {
                return new ArrayList<String>(messageIds);
            }
            catch (ConcurrentModificationException ex) {
                return Collections.emptyList();
            }
        }


        /**
         * Orders entries with more message ids first, then by the id's string form. Null ids sort
         * last, and identical id references compare equal. For example, with sizes 3 and 1, the
         * result is -(3-1) = -2, so the entry with three ids comes first.
         */
        @Override
        public int compareTo(TaskRunInQueue right) {
            int leftSize = getMessageIds().size();
            int rightSize = right.getMessageIds().size();
            // more message ids sort first
            if (leftSize != rightSize) return -(leftSize - rightSize);
            if (taskRunId == right.taskRunId)
                return 0;
            if (taskRunId == null) return 1;
            if (right.taskRunId == null) return -1;
            return taskRunId.toString().compareTo(right.taskRunId.toString());
        }
    }

    TaskLoader loader = null;

    /**
     * Renders one row per queue with its current size, formatted with grouping, for example
     * 12,345.
     */
    private void doTaskQueue(final ClosableSet closableSet, final HtmlTag document, final String action, final HttpServletRequest request)
            throws Exception, DiTransientException, IOException {

        HtmlTag head = document.element("head");
        head.element("title").add("Task Queue");
        addCss(head, request);


        HtmlDataTable queueSizes = new HtmlDataTable();
        queueSizes.setClass("table");
        queueSizes.header("Queue");
        queueSizes.addHeader("Size").setClass("text-right");

        for (String queueName : queueSet.getQueueNames()) {
            int size = queueSet.getQueueByFullName(queueName).getQueueSize();
            queueSizes.cellLeft(queueName);
            queueSizes.cellRight(String.format("%,d", size));
        }

        document.add(queueSizes);
    }

    /**
     * Carries out a posted action. "Queue" bulk-queues all queued runs through the AWS invoker;
     * every other action is applied to each checked id in turn, and each outcome is written as one
     * list entry with a link to the task.
     */
    private void doTaskAction(final ClosableSet closableSet, final HtmlTag document, final String action,
                              final List<TaskRunId> ids, final HttpServletRequest request)
            throws Exception {

        HtmlTag head = document.element("head");
        head.element("title").add("Task Action");
        addCss(head, request);

        HtmlTag ol = new HtmlTag("ol");
        document.add(ol);

        TaskExecutor executor = closableSet.getInstance(taskExecutorFactorySource);


        if (ACTION_QUEUE.equalsIgnoreCase(action)) {
            // Only a positive limit is applied; otherwise the search keeps its own default limit.
            Integer pullLimit = TransformUtil.transformTo(request.getParameter(SEARCH_LIMIT), Integer.valueOf(-1));
            TaskRunSearch search = new TaskRunSearch();
            search.setShowQueuedOnly();

            if (pullLimit != null && pullLimit > 0)
                search.setLimit(pullLimit);

            TaskRunDao dao = closableSet.getInstance(taskRunDaoFactorySource);
            List<TaskRun> tasks = dao.find(search).getList();
            closableSet.close();
            AwsTaskInvoker awsTaskInvoker = closableSet.getInstance(awsTaskInvokerFactorySource);
            // Each queued run found is handed to the invoker one at a time, and the total is
            // reported afterwards.
            for (TaskRun taskRun : tasks){
                awsTaskInvoker.queue(taskRun);
            }

            ol.add("Queued " +tasks.size() );
        }


        // Every id gets its task link followed by an outcome, and ol.br() ends the entry. The
        // REQUEUE and RERUN branches call br themselves before continue, which skips this.
        for (TaskRunId id : ids) {
            ol.add(printTaskLink(id)).add(": ");
            // REENABLE skips a run that is missing, has no method, or whose method is
            // runInCallerUnrecoverable. Otherwise it submits a copy through the executor, saves
            // the original, and links to the original's next id as read after those two calls.
            if (Action.REENABLE.getValue().equalsIgnoreCase(action)) {
                TaskRun taskRun = findById(closableSet, id);

                if (taskRun == null) {
                    ol.add("Task Skipped, not found");
                }
                else if (taskRun.getTaskMethod() == null) {
                    ol.add("Task Skipped, Method null");
                }
                else if (taskRun.getTaskMethod().isRunInCallerUnrecoverable()) {
                    ol.add("Task Skipped RunInCallerUnrecoverable");
                }
                else {
                    executor.submitCopy(taskRun);
                    save(closableSet, taskRun);
                    ol.add("Task Re-enabled To ").add(printTaskLink(taskRun.getNextId()));
                }
            }
            else if (Action.REENABLE_ROOT.getValue().equalsIgnoreCase(action)) {
                // Walks the parent chain up to the topmost run that can still be found. For
                // example, for C with parent B, and B with parent A where A has no parent, A is
                // resubmitted. If C itself is missing, taskRun stays null.
                TaskRun taskRun = null;
                TaskRunId parentId = id;
                // walk up the parents to the root task
                while (parentId != null) {
                    TaskRun parentTaskRun = findById(closableSet, parentId);
                    if (parentTaskRun == null) {
                        parentId = null;
                    }
                    else {
                        taskRun = parentTaskRun;
                        parentId = parentTaskRun.getParentId();
                    }
                }


                if (taskRun == null) {
                    ol.add("Task Re-enabled SKIPPED (base " + printTaskLink(id) + " NULL)");
                    ol.add("Task Re-enabled (base " + id + ") To NULL!");

                }
                else if (taskRun.getTaskMethod() == null) {
                    ol.add("Task Re-enabled SKIPPED (base " + printTaskLink(taskRun.getTaskRunId()) + " Method null)");
                }
                else if (taskRun.getTaskMethod().isRunInCallerUnrecoverable()) {
                    ol.add("Task Re-enabled SKIPPED (base " + printTaskLink(taskRun.getTaskRunId()) + " RunInCallerUnrecoverable)");
                }
                else {
                    executor.submitCopy(taskRun);
                    save(closableSet, taskRun);
                    save(closableSet, taskRun);
                    ol.add("Task Re-enabled (base " + printTaskLink(taskRun.getTaskRunId()) + ") To ").add(printTaskLink(taskRun.getNextId()));
                }

            }
            else if (Action.CANCEL.getValue().equalsIgnoreCase(action)) {
                // The run is cancelled in memory with a fixed reason and then saved; a missing run
                // is only reported.
                TaskRun taskRun = findById(closableSet, id);
                if (taskRun == null) {
                    ol.add("Task Skipped, not found");
                }
                else {
                    taskRun.cancel("Cancelled from UI");
                    save(closableSet, taskRun);
                    ol.add("Task Cancelled ").add(printTaskLink(taskRun.getTaskRunId()));
                }
            }
            else if (Action.REQUEUE.getValue().equalsIgnoreCase(action)) {
                // REQUEUE submits the same run without making a copy. Preconditions are checked
                // first, so isBlocked reflects the latest state, and only an unblocked run is
                // submitted.
                TaskRunDao dao = closableSet.getInstance(taskRunDaoFactorySource);
                TaskRun taskRun = dao.findById(id);
                if (taskRun == null) {
                    ol.add("SKIPPED, not found");
                    ol.br();
                    continue;
                }
                dao.checkPreconditions(taskRun);
                if (taskRun.getTaskMethod() == null) {
                    ol.add("SKIPPED, taskMethod null");
                }
                else if (taskRun.getTaskMethod().isRunInCallerUnrecoverable()) {
                    ol.add("SKIPPED, runInCallerUnrecoverable");
                }
                else if (!taskRun.isBlocked()) {
                    closableSet.getInstance(taskExecutorFactorySource).submit(taskRun);
                    ol.add("REQUEUED");
                }
                else {
                    ol.add("SKIPPED, preconditions");
                }
            }
            else if (Action.RERUN.getValue().equalsIgnoreCase(action)) {
                // RERUN re-enables the same run and saves it before checking preconditions, so the
                // stored run is re-enabled even when it is skipped afterwards as blocked or
                // unrecoverable.
                TaskRunDao dao = closableSet.getInstance(taskRunDaoFactorySource);
                TaskRun taskRun = dao.findById(id);
                if (taskRun == null) {
                    ol.add("SKIPPED, not found");
                    ol.br();
                    continue;
                }
                taskRun.reenable();

                dao.updateRunResult(taskRun);
                dao.checkPreconditions(taskRun);
                if (taskRun.getTaskMethod() == null) {
                    ol.add("SKIPPED, taskMethod null");
                }
                else if (taskRun.getTaskMethod().isRunInCallerUnrecoverable()) {
                    ol.add("SKIPPED, runInCallerUnrecoverable");
                }
                else if (!taskRun.isBlocked()) {
                    closableSet.getInstance(taskExecutorFactorySource).submit(taskRun);
                    ol.add("RERUN");
                }
                else {
                    ol.add("SKIPPED, preconditions");
                }
            }
            else {
                // The action text comes from the request, so it is escaped before it is shown.
                ol.add("<h2>Unkown Action: " + escapeHtml(action) + "</h2>");
            }
            ol.br();
        }
    }


    /**
     * Renders one task run. The form posts back with a hidden id; buttons depend on the run's
     * status, and a Reload button posts the id without any action, so dispatch falls back to this
     * same detail page.
     */
    private void doTaskDetails(final ClosableSet closableSet, final HtmlTag document, final HttpServletRequest request,
                               final TaskRunId taskRunId)
            throws Exception {

        TaskRun task = findById(closableSet, taskRunId);

        HtmlTag head = document.element("head");
        head.element("title").add("Task " + taskRunId);
        addCss(head, request);

        if (task == null) {
            document.add(
                    new HtmlTag("h3", "style", "color:red")
                            .add("Task not found"));
            return;
        }

        HtmlTag form = new HtmlTag("form");
        form.attribute("method", "post").attribute("action", "?");
        form.newTag("input").attribute("type", "hidden").attribute("name", TASK_RUN_ID).attribute("value", taskRunId.toString());

        // Offered actions come from the per-TaskStatus mapping in Action. Re-enable Root appears
        // whenever Re-enable does.
        if (Action.getActionsForStatus(task.getStatus()).contains(Action.REENABLE))
            form.newTag("input")
                    .attribute("type", "submit")
                    .attribute("name", "action").attribute("value", Action.REENABLE.getValue())
                    .setClass("btn btn-default");
        if (Action.getActionsForStatus(task.getStatus()).contains(Action.REENABLE))
            form.newTag("input").attribute("type", "submit").attribute("name", "action").attribute("value", Action.REENABLE_ROOT.getValue())
                    .setClass("btn btn-default");
        // Cancel asks for browser confirmation before it submits.
        if (Action.getActionsForStatus(task.getStatus()).contains(Action.CANCEL))
            form.newTag("input").attribute("type", "submit").attribute("onclick", "return confirm('Cancel this task?')")
                    .setName("action").attribute("value", Action.CANCEL.getValue())
                    .setClass("btn btn-default");
        if (Action.getActionsForStatus(task.getStatus()).contains(Action.REQUEUE))
            form.newTag("input").attribute("type", "submit").attribute("name", "action").attribute("value", Action.REQUEUE.getValue())
                    .setClass("btn btn-default");

        if (Action.getActionsForStatus(task.getStatus()).contains(Action.RERUN))
            form.newTag("input").attribute("type", "submit").attribute("name", "action").attribute("value", Action.RERUN.getValue())
                    .setClass("btn btn-default");

        form.newTag("input").attribute("type", "submit").attribute("name", "reload").attribute("value", "Reload")
                .setClass("btn btn-default");

        document.add(form);


        HtmlDataTable taskDetailsTable = new HtmlDataTable();
        taskDetailsTable.setClass("table");
        taskDetailsTable.setId("taskdetails");
        // The details table has two columns: a bold label cell and a value cell per row.
        taskDetailsTable.setColumnCountNoHeaders(2);

        taskDetailsTable.newRow();

        if (task.getTaskMethod() != null) {
            taskDetailsTable.cell("<b>Task Name</b>");
            taskDetailsTable.cell(printTaskMethodLink(task.getTaskMethod()));
        }
        else {
            taskDetailsTable.cell("<b>Task Name</b>");
            taskDetailsTable.cell("NULL");
        }
        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Queue</b>");
        // Without a method no queue can be resolved; runInCallerUnrecoverable methods have no
        // queue and are shown by that marker instead.
        if (task.getTaskMethod() == null)
            taskDetailsTable.cell("LOAD ERROR: NO METHOD");
        else if (task.getTaskMethod().isRunInCallerUnrecoverable())
            taskDetailsTable.cell("@runInCallerUnrecoverable");
        else
            taskDetailsTable.cell(queueSet.getQueue(task.getTaskMethod().getQueueName(), task.getEffectivePriority()).getQueueName());


        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>ID</b>");
        taskDetailsTable.cell(printTaskLink(task.getTaskRunId()));

        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Created</b>");
        taskDetailsTable.cell(TimeDelta.toRelativeString(task.getCreated()) + " ago at " + DateUtil.toStringISO8601(task.getCreated()));

        // Wait time, from creation to the last run, is only meaningful once the run has completed.
        if (task.isCompleted()) {
            taskDetailsTable.newRow();
            taskDetailsTable.cell("<b>Wait Time</b>");
            taskDetailsTable.cell(new TimeDelta(task.getCreated(), task.getLastRun()).toRelativeString());
        }

        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Status</b>");
        taskDetailsTable.cell(task.getStatus()).setClass(getCssClassForStatus(task));

        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Status Flags</b>");
        taskDetailsTable.cell(StringUtil.toStringDebug(task.getStatusFlags()));

        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Run Time</b>");
        taskDetailsTable.cell(TimeDelta.toRelativeString(task.getRunTime()));


        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Attempts</b>");
        // For normal methods this shows, for example, "Started:3, Completed:2, Max:5"; the
        // completed count is the number of recorded attempt entries.
        if (task.getTaskMethod() != null && task.getTaskMethod().isRunInCallerUnrecoverable())
            taskDetailsTable.cell(String.format(
                            "%,d @runInCallerUnrecoverable",
                            task.getRunAttempts()
                    )
            );
        else
            taskDetailsTable.cell(
                    String.format("Started:%,d, Completed:%,d, Max:%,d",
                            task.getRunAttempts(), task.getRunAttemptEntries().size(), task.getMaxAttempts()));


        taskDetailsTable.newRow();
        // A running task shows the host and how long it has been running; otherwise the row shows
        // the span from first run to last run.
        if (task.isRunning()) {
            taskDetailsTable.cell("<b>Running</b>");
            taskDetailsTable.cell(String.format(
                            "%s %s ago",
                            task.getRunHost(), TimeDelta.toRelativeString(task.getRunTime())
                    )
            );
        }
        else {
            taskDetailsTable.cell("<b>Run When</b>");
            taskDetailsTable.cell(String.format(
                            "%s ago - %s ago",
                            TimeDelta.toRelativeString(task.getFirstRun()),
                            TimeDelta.toRelativeString(task.getLastRun())
                    )
            );


        }

        if (task.getRunHost() != null) {
            taskDetailsTable.newRow();
            taskDetailsTable.cell("<b>Run At</b>");
            taskDetailsTable.cell(printSearchLinkHost(task.getRunHost()));
        }

        if (task.hasErrorMessages()) {
            taskDetailsTable.newRow();
            taskDetailsTable.cell("<b>Errors</b>");

            HtmlTag errorMsgTag = new HtmlTag("div");
            errorMsgTag.setStyle("background-color: khaki");
            for (String errorMsg : task.getErrorMessages())
                errorMsgTag.add("&nbsp;-&nbsp;").add(errorMsg).br();
            taskDetailsTable.cell().add(errorMsgTag);
        }

        if (task.isDelayTask()) {
            taskDetailsTable.newRow();
            taskDetailsTable.cell("<b>Delay</b>");
            taskDetailsTable.cell(task.getDelay());
        }
        TimeDelta timeout = task.getTimeout();
        if (timeout != null) {
            taskDetailsTable.newRow();
            taskDetailsTable.cell("<b>Run Timeout</b>");
            taskDetailsTable.cell(timeout);
        }


        if (task.getNextId() != null) {
            taskDetailsTable.newRow();
            taskDetailsTable.cell("<b>NextId (reenabled)</b>");
            taskDetailsTable.cell(printTaskLink(task.getNextId()));
        }

        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Relations</b>");

        StringBuilder relations = new StringBuilder();
        if (task.getParentId() != null) {
            // The parent link appears only when there is a parent; the children link always
            // appears and opens a tree search below this run.
            relations.append(printTaskLink(task.getParentId(), "Parent")).append("/");
        }
        relations.append(printSearchLinkChildren(task.getTaskRunId(), "Children"));
        taskDetailsTable.cell(relations);

        // Dependants come from a separate DAO query and get a row only when the list is not empty.
        List<TaskRun> dependants = closableSet.getInstance(taskRunDaoFactorySource).findDependants(taskRunId).getList();
        if (!dependants.isEmpty()) {
            taskDetailsTable.newRow();
            taskDetailsTable.cell("<b>Dependents</b>");

            HtmlTag dependentListTag = new HtmlTag("ol");
            for (TaskRun dependant : dependants)
                dependentListTag.inlineTag("li", dependant, printTaskLink(dependant.getTaskRunId()));

            taskDetailsTable.cell().add(dependentListTag);
        }


        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Context</b>");
        taskDetailsTable.cell(printSearchLinkContext(task.getContextPath()));


        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Args</b>");

        // The list of argument types may be shorter than the arguments; extra arguments are then
        // labelled as a type mismatch instead of being indexed out of range.
        final Class[] argTypes = task.getArgumentTypes();

        if (task.getArguments() == null || task.getArguments().length == 0) {
            taskDetailsTable.cell("None");
        }
        else {
            HtmlTag ol = new HtmlTag("ol");
            taskDetailsTable.cell().add(ol);
            // Starts at -1 because the index is incremented at the top of each loop, so the first
            // argument uses index 0.
            int i = -1;
            for (Object arg : task.getArguments()) {
                ++i;
                HtmlTag li = ol.newTag("li");

                String itemType;
                if (i < argTypes.length) {
                    itemType = String.format("&lt;%s&gt;", argTypes[i].getSimpleName());
                }
                else {
                    itemType = String.format("&lt;%s&gt;", "ARG TYPE MIS-MATCH");
                }


                // Formatting order: the argumentFormatter hook, then a TaskFuture as a task link,
                // then a FileRef as a download link. Any other value returns null.
                String itemTxt = StringUtil.toStringDebug(arg, new Call<Object, String>() {
                    @Override
                    public String call(Object arg)
                            throws Exception {
                        if (argumentFormatter != null) {
                            String result = argumentFormatter.invoke(arg);
                            if (result != null)
                                return result;
                        }
                        if (arg instanceof TaskFuture) {
                            TaskFuture future = (TaskFuture) arg;
                            return printTaskLink(future.getTaskRunId(), "Task: " + future.getTaskRunId()).toString();
                        }

                        // printFileRef also registers the file for download. A failure reading
                        // file info is ignored, so the link is still shown without a size.
                        if (arg instanceof FileRef) {
                            FileRef fileRef = (FileRef) arg;
                            StringBuilder builder = new StringBuilder(printFileRef(fileRef).toString());
                            try {
                                FileInfo info = fileRef.getInfo();
                                if (info.exists())
                                    builder.append(" (").append(info.getSize().format()).append(")");
                                else
                                    builder.append(" (NOT FOUND)");
                            }
                            catch (Exception e) {
                                //Throw away
                            }
                            return builder.toString();
                        }
                        return null;
                    }
                });

                li.add(itemTxt).add(" ").add(itemType);
            }
        }

        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Returned</b>");
        taskDetailsTable.cell(StringUtil.toStringDebug(task.getReturned()));


        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Attempts</b>");

        HtmlDataTable runAttemptsTable = new HtmlDataTable();
        runAttemptsTable.attribute("border", "0");
        runAttemptsTable.attribute("cellspacing", "0");
        runAttemptsTable.header("When", "Success", "Host", "Runtime", "Exception");

        // Iterates backwards so the newest attempt is listed first; success and failure each
        // colour their own row.
        for (int attemptId = task.getRunAttemptEntries().size() - 1; attemptId > -1; attemptId--) {
            TaskRunAttempt runAttemptEntry = task.getRunAttemptEntries().get(attemptId);

            if (runAttemptEntry.isSuccess()) {
                runAttemptsTable.newRow().setClass(STYLE_SUCCESS);
            }
            else {
                runAttemptsTable.newRow().setClass(STYLE_FAILURE);
            }


            runAttemptsTable.cellLeft(TimeDelta.toRelativeString(runAttemptEntry.getDate()));
            runAttemptsTable.cellLeft(runAttemptEntry.isSuccess() ? "YES" : "&nbsp;");
            runAttemptsTable.cellLeft(runAttemptEntry.getHost());
            runAttemptsTable.cellLeft(
                    (runAttemptEntry.getRunTime() == null ? "&nbsp;" : runAttemptEntry.getRunTime().toStringShort()));

            runAttemptsTable.cellLeft((runAttemptEntry.getThrowable() == null ? "&nbsp;" : ReflectUtil.toString(runAttemptEntry.getThrowable())));

        }


        HtmlTag runDiv = new HtmlTag("div");
        runDiv.setStyle("border:1");
        runDiv.add(runAttemptsTable);

        taskDetailsTable.cell(runDiv);

        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Last Returned</b>");
        taskDetailsTable.cell(StringUtil.toStringDebug(task.getReturned()));

        taskDetailsTable.newRow();
        taskDetailsTable.cell("<b>Last Exception</b>");
        HtmlTag pre = new HtmlTag("pre");
        taskDetailsTable.cell(pre);
        pre.add(task.getException());


        document.add(taskDetailsTable);
        document.br();
    }

    /**
     * Shows four tables of running, queued, failed and successful runs, one DAO query each.
     * Running and queued tables get the Cancel/Requeue buttons; failed and success tables get the
     * completed action set.
     */
    private void doTaskListing(final ClosableSet closableSet, final HtmlTag document, final HttpServletRequest request)
            throws Exception {
        HtmlTag head = document.element("head");
        head.element("title").add("Tasks");
        addCss(head, request);

        // Quick links to status searches limited to 200 by last run. The queued link keeps the
        // form visible; the success and failure links hide it.
        document.add(printSearchLinkStatus("Queued", 200),
                "&nbsp;|&nbsp;",
                printSearchLinkStatus(true, 200),
                "&nbsp;|&nbsp;",
                printSearchLinkStatus(false, 200));
        document.br();

        TaskRunDao taskRunDao = closableSet.getInstance(taskRunDaoFactorySource);

        // The running table leaves out the runtime column.
        appendTaskTable(document, "Task Running (limited)", true, false, true,
                taskRunDao.find(new TaskRunSearch().setStatus(TaskStatus.RUNNING)).getList(), TaskServlet.ListedTasksStatus.INCOMPLETE);

        appendTaskTable(document, "Task Queued (limited)", true, true, true,
                taskRunDao.find(new TaskRunSearch().setStatus(TaskStatus.QUEUED)).getList(), TaskServlet.ListedTasksStatus.INCOMPLETE);

        appendTaskTable(document, "Task Failed (limited)", true, true, true,
                taskRunDao.find(new TaskRunSearch().setStatus(TaskStatus.FAILURE)).getList(), TaskServlet.ListedTasksStatus.COMPLETED);

        appendTaskTable(document, "Task Success (limited)", true, true, true,
                taskRunDao.find(new TaskRunSearch().setStatus(TaskStatus.SUCCESS)).getList(), TaskServlet.ListedTasksStatus.COMPLETED);


    }


    /**
     * Looks up a run through the request's DAO instance; the result can be null when the id is
     * unknown.
     */
    private TaskRun findById(final ClosableSet closableSet, final TaskRunId taskRunId)
            throws Exception {
        TaskRunDao dao = closableSet.getInstance(taskRunDaoFactorySource);
        return dao.findById(taskRunId);
    }


    /**
     * Persists a run's current state through updateRunResult, as used after cancel and re-enable.
     */
    private void save(final ClosableSet closableSet, final TaskRun taskRun)
            throws Exception {
        TaskRunDao dao = closableSet.getInstance(taskRunDaoFactorySource);
        dao.updateRunResult(taskRun);
    }


    /**
     * Same as the full overload with asTree set to false.
     */
    public void appendTaskTable(HtmlTag document, String title, boolean showExceptions, boolean showRuntimes,
                                boolean showCheckboxes, Collection<TaskRun> tasks, final TaskServlet.ListedTasksStatus status) {

        appendTaskTable(document, title, showExceptions, showRuntimes, showCheckboxes, tasks, status, false);
    }

    /**
     * Writes a heading with the count and a table of runs. With checkboxes, the table sits inside
     * a form with action controls both above and below it. Header columns must follow the cell
     * order of each row: checkbox, row number, id, context, task, queue, created, last run,
     * optional runtime, optional exception, attempts and status.
     */
    public void appendTaskTable(HtmlTag document, String title, boolean showExceptions, boolean showRuntimes,
                                boolean showCheckboxes, Collection<TaskRun> tasks, final TaskServlet.ListedTasksStatus status,
                                boolean asTree) {
        document.inlineTag("h3", String.format("%s (%,d)", title, tasks.size()));
        // An empty collection produces only the heading "title (0)".
        if (tasks.size() > 0) {
            HtmlTag form = null;

            if (showCheckboxes) {
                form = new HtmlTag("form").attribute("method", "post").attribute("action", "?")
                        .attribute("class", "task-form");
                buildFormControls(form, status);
                // The form is added to the document before it is filled, so its controls come
                // first and the table and the second set of controls follow inside it.
                document.add(form);
            }


            HtmlDataTable table = new HtmlDataTable();
            table.setClass("table table-condensed");
            table.newHeaderRow().attribute("class", "header");

            if (showCheckboxes) {
                table.header("");
            }

            // The first, unnamed header is the row-number column.
            table.header("", "Id", "Context", "Task", "Queue", "Created", "LastRun");
            if (showRuntimes) {
                table.header("RunTime");
            }
            if (showExceptions) {
                table.header("Exception");
            }

            table.header("Attempts", "Status");

            int rowNum = 1;
            Date now = new Date();
            LinkedList<TaskRun> taskRunStack = new LinkedList<TaskRun>();
            for (TaskRun taskRun : tasks) {
                // keep only the ancestors of this task on the stack; its size is the indent depth
                if (asTree) {
                    if (taskRun.getParentId() != null) {
                        while (true) {
                            if (taskRunStack.isEmpty()) break;
                            TaskRun taskRunParent = taskRunStack.removeLast();
                            if (taskRunParent.getTaskRunId().equals(taskRun.getParentId())) {
                                taskRunStack.addLast(taskRunParent);
                                break;
                            }
                        }
                    }
                    else
                        taskRunStack.clear();
                }
                // Each row is coloured by its own status, independent of the table-wide action
                // status.
                table.newRow(getCssClassForStatus(taskRun));

                if (showCheckboxes) {
                    table.cellLeft(new HtmlTag("input").
                            attribute("type", "checkbox").attribute("name", TASK_RUN_ID).attribute("value", taskRun.getTaskRunId().toString()));
                }

                table.cell(rowNum);
                // Indents the id by two non-breaking spaces per ancestor on the stack.
                table.cellLeft(StringUtil.repeat("&nbsp;&nbsp;", taskRunStack.size()), printTaskLink(taskRun.getTaskRunId()));
                table.cellLeft(taskRun.getContextPath());
                table.cellLeft(taskRun.getTaskName());
                if (taskRun.getTaskMethod() == null) {
                    table.cellLeft("NULL METHOD!");
                }
                else if (taskRun.getTaskMethod().isRunInCallerUnrecoverable()) {
                    table.cellLeft("@runInCallerUnrecoverable");
                }
                else {
                    table.cellLeft(queueSet.
                            getQueue(taskRun.getTaskMethod().getQueueName(), taskRun.getEffectivePriority()).getQueueName());
                }

                table.cellLeft(TimeDelta.toRelativeString(taskRun.getCreated()));
                table.cellLeft(TimeDelta
                        .toRelativeString(
                                taskRun.getLastRun()
                        ));
                if (showRuntimes)
                    table.cellLeft(
                            taskRun.getRunTime()
                    );


                if (showExceptions)
                    table.cellLeft(StringUtil.trimTo(ReflectUtil.toString(taskRun.getException()), 100));


                table.cellLeft(taskRun.getAttemptStatus());


                StringBuilder statusStr = new StringBuilder().append(taskRun.getStatus());
                // A re-enabled run links to its successor run.
                if (taskRun.getNextId() != null) {
                    statusStr.append(" ").append(printTaskLink(taskRun.getNextId(), "Reenabled"));
                }

                // A queued run scheduled in the future also shows the short form of the time left
                // until it runs.
                if (taskRun.getStatus() == TaskStatus.QUEUED && taskRun.getRunAt().after(now)) {
                    statusStr.append(" / ");
                    statusStr.append(TimeDelta.fromNow(taskRun.getRunAt()).toStringShort());
                }

                table.cellLeft(statusStr);

                ++rowNum;
                // The row is pushed only after it is rendered, so it becomes the ancestor
                // candidate for the rows that follow.
                if (asTree)
                    taskRunStack.addLast(taskRun);
            }

            if (form == null)
                document.add(table);
            else {
                form.add(table);
                buildFormControls(form, status);
            }
        }
    }

    /**
     * Maps a run status to a row class. BLOCK_FAILED shares the blocked colour, and any other
     * status gets an empty class.
     */
    private String getCssClassForStatus(final TaskRun taskRun) {
        switch (taskRun.getStatus()) {
            case RUNNING:
                return STYLE_RUNNING;
            case CANCELLED:
                return STYLE_CANCELLED;
            case SUCCESS:
                return STYLE_SUCCESS;
            case REENABLED:
                return STYLE_REENABLED;
            case FAILURE:
                return STYLE_FAILURE;
            case QUEUED:
                return STYLE_QUEUED;
            case BLOCKED:
                return STYLE_BLOCKED;
            case BLOCK_FAILED:
                return STYLE_BLOCKED;
            case WORK_DONE:
                return STYLE_WORK_DONE;
            default:
                return "";
        }
    }

    /**
     * Builds the control bar: buttons that check or clear every taskRunId checkbox, one submit
     * button for each action allowed for the table, and a hidden view=action field that routes the
     * post to doTaskAction.
     */
    private void buildFormControls(HtmlTag form, TaskServlet.ListedTasksStatus status) {
        HtmlTag controls = new HtmlTag("div");
        controls.setClass("task-controls");
        HtmlTag input = new HtmlTag("input");
        input.attribute("type", "button").attribute("name", "Check").attribute("value", "Check All")
                .attribute("onClick", "for(i=0; i< this.form." + TASK_RUN_ID + ".length; i++) this.form.taskRunId[i].checked = true;")
                .setClass("btn btn-default");
        controls.add(input);
        input = new HtmlTag("input");
        input.attribute("type", "button").attribute("name", "Check").attribute("value", "Clear All")
                .attribute("onClick", "for(i=0; i< this.form." + TASK_RUN_ID + ".length; i++) this.form.taskRunId[i].checked = false;")
                .setClass("btn btn-default");
        controls.add(input);

        // Buttons follow the table-wide status, so a mixed table offers every action that a button
        // exists for.
        List<Action> actionList = Action.getActionsForStatus(status);
        controls.add(" | ");
        // Re-enable Root is shown together with Re-enable; neither has its own entry check.
        if (actionList.contains(Action.REENABLE)) {
            controls.add(new HtmlTag("input").attribute("type", "submit").attribute("name", "action").attribute("value", Action.REENABLE.getValue())
                    .setClass("btn btn-default"));
            controls.add(new HtmlTag("input")
                    .attribute("type", "submit")
                    .setName("action").attribute("value", Action.REENABLE_ROOT.getValue())
                    .setClass("btn btn-default"));
        }

        if (actionList.contains(Action.REQUEUE))
            controls.add(new HtmlTag("input")
                    .attribute("type", "submit")
                    .setName("action").attribute("value", Action.REQUEUE.getValue())
                    .setClass("btn btn-default"));

        if (actionList.contains(Action.RERUN))
            controls.add(new HtmlTag("input")
                    .attribute("type", "submit")
                    .setName("action").attribute("value", Action.RERUN.getValue())
                    .setClass("btn btn-default"));
        if (actionList.contains(Action.CANCEL))
            controls.add(new HtmlTag("input")
                    .attribute("type", "submit")
                    .attribute("onclick", "return confirm('Cancel Task(s)?')")
                    .setName("action").attribute("value", Action.CANCEL.getValue())
                    .setClass("btn btn-default"));
        // view=action matches no view branch in dispatch, so the posted action parameter decides
        // what happens.
        controls.add(new HtmlTag("input").attribute("type", "hidden").setName(VIEW).attribute("value", VIEW_ACTION));

        form.add(controls);
    }

    public HtmlTag printSearchLinkContext(ContextPath contextPath) {
        // A null context renders the text "NO CONTEXT" instead of links.
        if (contextPath == null) return new HtmlTag("span").add("NO CONTEXT");
        return printSearchLinkContext(contextPath.toString());
    }

    /**
     * Builds a breadcrumb where each segment searches by the path up to that segment. For example,
     * "/a/b" yields "/a" linked to context /a and "/b" linked to /a/b; empty segments are dropped,
     * so "a//b" gives the same result.
     */
    public HtmlTag printSearchLinkContext(String contextPath) {
        HtmlTag span = new HtmlTag("span");
        StringBuilder path = new StringBuilder();
        for (String part : StringUtil.splitStripEmpty(contextPath, "/")) {
            span.add("/");
            path.append("/").append(part);
            span.newLink("", VIEW, VIEW_SEARCH, SEARCH_CONTEXT, path.toString()).add(part);
        }
        return span;
    }


    public HtmlTag printSearchLinkChildren(TaskRunId taskRunId) {
        // Uses the id's display string as link text; a null id falls through to the "NA" marker.
        return printSearchLinkChildren(taskRunId, taskRunId == null ? "" : taskRunId.getDisplayString());
    }

    /**
     * Opens the search filtered by parent in tree mode with the form hidden, so the page shows
     * only the subtree.
     */
    public HtmlTag printSearchLinkChildren(TaskRunId taskRunId, Object text) {
        if (taskRunId == null) return new HtmlTag("b").add("NA");
        HtmlLink a =
                new HtmlLink("", VIEW, VIEW_SEARCH, SEARCH_PARENT_ID, taskRunId, SEARCH_SHOW_FORM, false, SEARCH_SHOW_TREE, true);
        a.add(text);
        return a;
    }


    public HtmlTag printSearchLinkHost(String host) {
        // The link text is the short label that getHostIp derives from the host string.
        return printSearchLinkHost(host, getHostIp(host));
    }

    /**
     * Searches runs on this host ordered by last run, so the most recent activity comes first.
     */
    public HtmlTag printSearchLinkHost(String host, String label) {
        HtmlLink a =
                new HtmlLink("", VIEW, VIEW_SEARCH, SEARCH_HOST, host, SEARCH_ORDER_BY, TaskRunSearch.OrderBy.LAST_RUN.getKey());
        a.add(label);
        return a;
    }


    /**
     * Carries the stats window as "ago" so that doHostInfo validates the host against the same
     * window.
     */
    public HtmlTag printHostInfoLink(String host, String ago) {
        HtmlLink a =
                new HtmlLink("", VIEW, VIEW_HOSTINFO, "host", host, "ago", ago);
        a.add("?");
        return a;
    }

    /**
     * The boolean picks between the success and failure status keys and labels.
     */
    public HtmlTag printSearchLinkStatus(boolean success, int limit) {
        HtmlLink a =
                new HtmlLink("", VIEW, VIEW_SEARCH, SEARCH_STATUS, (success ? TaskStatus.SUCCESS.getKey() : TaskStatus.FAILURE.getKey()), SEARCH_LIMIT, limit, SEARCH_SHOW_FORM, false, SEARCH_ORDER_BY, TaskRunSearch.OrderBy.LAST_RUN.getKey());
        a.add(success ? "Task Success" : "Task Failures");
        return a;
    }


    /**
     * The status is passed through unchanged, and the search form stays visible.
     */
    public HtmlTag printSearchLinkStatus(String status, int limit) {
        HtmlLink a =
                new HtmlLink("", VIEW, VIEW_SEARCH, SEARCH_STATUS, status, SEARCH_LIMIT, limit, SEARCH_SHOW_FORM, true, SEARCH_ORDER_BY, TaskRunSearch.OrderBy.LAST_RUN.getKey());
        a.add("Task " + status);
        return a;
    }


    /**
     * A null id gives null text and, through the overload, an empty link.
     */
    public HtmlTag printTaskLink(TaskRunId taskRunId) {
        String text = null;
        if (taskRunId != null)
            text = taskRunId.getDisplayString();
        return printTaskLink(taskRunId, text);
    }

    /**
     * The link carries only the id and no view, so dispatch takes the single-id path to the detail
     * page.
     */
    public HtmlTag printTaskLink(TaskRunId taskRunId, Object text) {
        if (taskRunId == null) {
            return new HtmlLink("");
        }
        else {
            HtmlLink a = new HtmlLink("", TASK_RUN_ID, taskRunId);
            a.add(text);
            return a;
        }
    }


    /**
     * Uses the method's detailed description as the link text.
     */
    public HtmlTag printTaskMethodLink(TaskMethod task) {
        return printTaskMethodLink(task.getTaskName(), task.toStringDetailed());
    }

    public HtmlTag printTaskMethodLink(String taskName, Object text) {
        if (taskName == null) {
            return new HtmlLink("");
        }
        else {
            HtmlLink a = new HtmlLink("", VIEW, VIEW_METHOD, "task", taskName);
            a.add(text);
            return a;
        }
    }


    /**
     * Registers the file under a reference key and returns a download link. For a VarFileStore the
     * key comes from its inner store. Registration keeps only the last MAX_SIZE keys: rendering
     * the eleventh link removes the first key, whose link then answers 404.
     */
    public HtmlTag printFileRef(final FileRef fileRef) {
        if (fileRef == null) return new HtmlTag("");
        String ref = fileRef.getReference();
        VarFileStore varStore = fileRef.getFileStore().castTo(VarFileStore.class);
        if (varStore != null) {
            ref = varStore.getInnerFileStore().getReference(fileRef.getName());
        }
        // The map entry is written before the bookkeeping list is trimmed; trimming removes map
        // entries by their key.
        fileRefMap.put(ref, fileRef);

        synchronized (oldestRefs) {
            oldestRefs.addLast(ref);
            while (oldestRefs.size() > MAX_SIZE) {
                String oldRef = oldestRefs.removeFirst();
                fileRefMap.remove(oldRef);
            }
        }

        HtmlLink a = new HtmlLink("", VIEW, VIEW_FILE, FILE, ref);
        // The link text is the FileRef itself.
        a.add(fileRef);
        return a;
    }

    // Escapes request text that is echoed into the page.
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // "&" is replaced first so the entities added afterwards are not escaped again; for
        // example "<" becomes "&lt;" and not "&amp;lt;". A null input returns null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Each value is both the submit button's label and the posted "action" parameter, which
     * doTaskAction matches case-insensitively.
     */
    private enum Action {
        REENABLE("Re-enable"),
        REENABLE_ROOT("Re-enable_Root"),
        CANCEL("Cancel_Task"),
        REAPPLY("Reapply"),
        REQUEUE("Requeue"),
        RERUN("Rerun");

        private String value;

        private Action(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Actions offered for a whole table. A null status, or a status not listed in the switch,
         * yields an empty list.
         */
        static List<Action> getActionsForStatus(TaskServlet.ListedTasksStatus status) {
            if (status != null)
                switch (status) {
                    case INCOMPLETE:
                        return Arrays.asList(CANCEL, REQUEUE);
                    case COMPLETED:
                        return Arrays.asList(REENABLE, REENABLE_ROOT, REAPPLY, RERUN);
                    case COMPLETED_FAILURE:
                        return Arrays.asList(REENABLE, REENABLE_ROOT, REAPPLY, RERUN);
                    case COMPLETED_SUCCESS:
                        return Arrays.asList(REAPPLY);
                    case MIXED:
                        return Arrays.asList(REENABLE, REENABLE_ROOT, CANCEL, REQUEUE, RERUN);
                }
            return Collections.emptyList();
        }

        /**
         * Actions offered for a single run. QUEUED and BLOCKED offer Cancel and Requeue; FAILURE
         * offers the re-enable set; every other status, including RUNNING and SUCCESS, offers only
         * Rerun.
         */
        static List<Action> getActionsForStatus(TaskStatus status) {
            if (status != null)
                switch (status) {
                    case QUEUED:
                    case BLOCKED:
                        return Arrays.asList(CANCEL, REQUEUE);
                    case FAILURE:
                        return Arrays.asList(REENABLE, REENABLE_ROOT, REAPPLY, RERUN);
                    default:
                        return Arrays.asList(RERUN);
                }
            return Collections.emptyList();
        }


    }

    /**
     * Renders a tab bar of links, each setting one parameter to a view value, and marks the
     * current view as active.
     */
    public static class HtmlNav {

        private final String varName;
        private final Set<String> views = new LinkedHashSet<>();
        private String defaultVal;

        public HtmlNav(String varName, String... vars) {
            this.varName = varName;
            views.addAll(Arrays.asList(vars));
            // The first value is the default unless setDefault replaces it; the constructor
            // therefore needs at least one view.
            defaultVal = vars[0];
        }

        public HtmlNav setDefault(String val) {
            defaultVal = val;
            return this;
        }

        public String getSelected(HttpServletRequest request) {
            String view = request.getParameter(varName);
            if (view == null) {
                return defaultVal;
            }
            // Missing or unlisted values fall back to the default. The match is case-sensitive
            // here, while dispatch ignores case, so "?view=STATS" opens stats but highlights the
            // default tab.
            if (!views.contains(view)) return defaultVal;
            return view;
        }

        public String buildHtml(HttpServletRequest request) {
            StringBuilder builder = new StringBuilder();
            builder = builder.append("<ul class=\"nav nav-pills\">");

            String selected = getSelected(request);

            for (String view : views) {
                builder = builder.append("<li role=\"presentation\"");
                if (view.equals(selected)) builder = builder.append(" class=\"active\"");
                // Each link replaces the whole query string with the single view parameter, so
                // other parameters are dropped when switching tabs.
                builder.append(String.format("><a href=\"?%s=%s\">%s</a></li>", varName, view, view));
            }
            builder = builder.append("</ul>");
            return builder.toString();
        }
    }

    /**
     * Uses SString tail around "://" and head around ":" to cut a short label out of a host
     * string; it serves as link text and page title.
     */
    protected String getHostIp(final String host) {
        return SString.wrap(host).tail("://", 1, true).head(":", 1, true).toString();
    }

    /**
     * A "stylesheet" request attribute, when present, replaces the inline default rules with a
     * linked stylesheet.
     */
    protected void addCss(HtmlTag head, HttpServletRequest request) {
        if (request.getAttribute("stylesheet") != null) {
            head.element("link")
                    .attribute("rel", "stylesheet")
                    .attribute("href", request.getAttribute("stylesheet"))
                    .attribute("type", "text/css");
        }
        else {
            head.element("style").attribute("type", "text/css").add("\n" +
                            ".task-running{ background-color: lightskyblue }\n" +
                            ".task-cancelled{ background-color: #999 }\n" +
                            ".task-success{ background-color: lightgreen }\n" +
                            ".task-renabled{ background-color: #F0F }\n" +
                            ".task-failure{ background-color: LightCoral }\n" +
                            ".task-queued{ background-color: #fff }\n" +
                            ".task-blocked{ background-color: #d3d3d3 }\n"
                    );
        }
    }
}
