/*
 * Holds the filter criteria for a task-run search, built through chained setters that each return
 * the same instance, and converts it to and from an SNodeMap. Every show flag is tri-state: null
 * leaves it unset, so its has method returns false, while true or false are read through the is
 * methods. setStatus clears the flags, and convertStatusToFlags later maps that status onto them.
 * Each setShow...Only preset starts from clearShowStatus so that flags from an earlier preset
 * don't carry over. serialize and deserialize use the same keys for each field they handle.
 */
package welmevia.shared.task

import welmevia.shared.node.SModelString
import welmevia.shared.node.SNode
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.node.SNodeMap
import welmevia.shared.node.SNodeValue
import welmevia.shared.serialization.Serialize
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Value
import welmevia.shared.util.BooleanUtil
import welmevia.shared.util.StringUtil
import welmevia.shared.util.TimeDelta

import kotlin.jvm.JvmStatic

@Serialize
class TaskRunSearch {
    /**
     * Works alongside the show flags: setStatus clears them, and convertStatusToFlags rebuilds
     * them from this value.
     */
    var status: TaskStatus? = null
        private set
    var taskRunId: TaskRunId? = null
    var parentTaskRunId: TaskRunId? = null
    var contextPathStartsWith: String? = null
        private set
    var taskNameStartsWith: String? = null
        private set
    var taskNameEquals: String? = null
    var host: String? = null
        private set
    var showRunning: Boolean? = null
        private set
    var showWorkDone: Boolean? = null
        private set
    var showCompleted: Boolean? = null
        private set
    var showFailed: Boolean? = null
        private set
    var showCancelled: Boolean? = null
        private set
    var showBlocked: Boolean? = null
        private set
    /**
     * Set to true only by convertStatusToFlags for REENABLED; clearShowStatus does not reset it
     * and serialize does not write it.
     */
    var hasNextId: Boolean? = null
        private set
    var showArgFailed: Boolean? = null
        private set
    /**
     * Private with no plain getter, so callers read it only through hasShowLoadErrors,
     * isShowLoadErrors and isFilterLoadErrors.
     */
    private var showLoadErrors: Boolean? = null
    var createdBefore: TimeDelta? = null
        private set
    /**
     * -1 is the starting value; hasLimit counts only positive values, so 0 and -1 both mean no
     * limit.
     */
    var limit: Int = -1
        private set

    @Value
    enum class OrderBy(@Value val key: String) {
        CREATED("created"),
        LAST_RUN("lastrun")
    }

    var orderBy:OrderBy? = null
        private set

    @Serialize
    @Throws(TransformException::class)
    fun serialize(builder: SNodeBuilder): SNodeMap {
        // Status goes in as its key and the run ids as strings, while createdBefore and orderBy
        // are passed as objects for the map to convert.
        val data = builder.newMap()
        data.put("status", status?.key)
        data.put("taskRunId", taskRunId?.toString())
        data.put("parentTaskRunId", parentTaskRunId?.toString())
        data.put("contextPathStartsWith", contextPathStartsWith)
        data.put("taskNameStartsWith", taskNameStartsWith)
        data.put("taskNameEquals", taskNameEquals)
        data.put("host", host)
        data.put("showRunning", showRunning)
        data.put("showWorkDone", showWorkDone)
        data.put("showCompleted", showCompleted)
        data.put("showFailed", showFailed)
        data.put("showCancelled", showCancelled)
        data.put("showBlocked", showBlocked)
        data.put("showArgFailed", showArgFailed)
        data.put("showLoadErrors", showLoadErrors)
        data.put("createdBefore", createdBefore)
        data.put("limit", limit)
        data.put("orderBy", orderBy)
        return data
    }

    /**
     * Clears the show flags but doesn't set new ones; call convertStatusToFlags afterwards to turn
     * this status into flags.
     */
    fun setStatus(status: TaskStatus): TaskRunSearch {
        clearShowStatus()
        this.status = status
        return this
    }

    fun setContextPathStartsWith(contextPathStartsWith: String?): TaskRunSearch {
        // An empty string is stored as null, so hasContextPathStartsWith reports no filter.
        this.contextPathStartsWith = if (StringUtil.isEmpty(contextPathStartsWith)) null else contextPathStartsWith
        return this
    }

    fun setTaskNameStartsWith(taskNameStartsWith: String?): TaskRunSearch {
        // Uses isEmptyTrim rather than the isEmpty check used for the context path.
        this.taskNameStartsWith = if (StringUtil.isEmptyTrim(taskNameStartsWith)) null else taskNameStartsWith
        return this
    }

    fun convertStatusToFlags() {
        if (status != null) {
            // The cast is needed because status is a mutable property, which Kotlin cannot
            // smart-cast after the null check.
            when (status as TaskStatus) {
                TaskStatus.QUEUED -> setShowQueuedOnly()
                TaskStatus.BLOCKED -> setShowBlockedOnly()
                // Unlike the other branches, this sets one flag without clearing the rest, so
                // flags already set are kept.
                TaskStatus.RUNNING -> showRunning = true
                TaskStatus.SUCCESS -> setShowSuccessOnly()
                TaskStatus.FAILURE -> setShowFailedOnly()
                // Example: REENABLED leaves showCompleted and hasNextId true and doesn't touch the
                // other flags.
                TaskStatus.REENABLED -> {
                    showCompleted = true
                    hasNextId = true
                }
                TaskStatus.CANCELLED -> setShowCancelledOnly()
                // BLOCK_FAILED gets the same flags as BLOCKED.
                TaskStatus.BLOCK_FAILED -> setShowBlockedOnly()
                TaskStatus.WORK_DONE -> setShowWorkDoneNotCompleted()
                else -> {}
            }
        }
    }

    fun hasTaskRunId():Boolean{
        return taskRunId != null
    }

    fun hasParentTaskRunId():Boolean{
        return parentTaskRunId != null
    }

    fun hasContextPathStartsWith():Boolean{
        return contextPathStartsWith != null
    }

    fun hasTaskNameStartsWith():Boolean{
        return taskNameStartsWith != null
    }

    fun hasTaskNameEquals():Boolean{
        return taskNameEquals != null
    }

    fun hasHost():Boolean{
        return host != null
    }

    fun setHost(host:String):TaskRunSearch{
        this.host = host
        return this
    }

    /**
     * Resets only the show flags; status, hasNextId, limit, order and the text and id filters stay
     * as they are.
     */
    fun clearShowStatus() : TaskRunSearch{
        showRunning = null
        showCancelled = null
        showCompleted = null
        showFailed = null
        showArgFailed = null
        showLoadErrors = null
        showWorkDone = null
        showBlocked = null
        return this
    }

    fun setShowRunningOnly():TaskRunSearch{
        clearShowStatus()
        showRunning = true
        return this
    }

    /**
     * Sets false on every flag except showFailed, showArgFailed and showLoadErrors, which stay
     * null after the clear.
     */
    fun setShowQueuedOnly():TaskRunSearch{
        clearShowStatus()
        showCompleted = false
        showWorkDone = false
        showCancelled = false
        showRunning = false
        showBlocked = false
        return this
    }

    fun setShowBlockedOnly():TaskRunSearch{
        clearShowStatus()
        showCompleted = false
        showWorkDone = false
        showCancelled = false
        showRunning = false
        showBlocked = true
        return this
    }

    /**
     * Only showCompleted and showCancelled are set; the other flags stay null.
     */
    fun setShowCancelledOnly():TaskRunSearch{
        clearShowStatus()
        showCompleted = false
        showCancelled = true
        return this
    }

    /**
     * Differs from setShowFailedOnly only in showFailed, false here and true there; both set
     * showCompleted to true.
     */
    fun setShowSuccessOnly():TaskRunSearch{
        clearShowStatus()
        showFailed = false
        showCompleted = true
        return this
    }

    fun setShowFailedOnly():TaskRunSearch{
        clearShowStatus()
        showFailed = true
        showCompleted = true
        return this
    }

    /**
     * Example: afterwards showWorkDone is true, showCompleted and showCancelled are false, and the
     * rest are null.
     */
    fun setShowWorkDoneNotCompleted():TaskRunSearch{
        clearShowStatus()
        showWorkDone = true
        showCompleted = false
        showCancelled = false
        return this
    }

    fun setShowLoadErrorsOnly():TaskRunSearch{
        clearShowStatus()
        showLoadErrors = true
        return this
    }

    /**
     * Doesn't call clearShowStatus, so it can be added on top of any preset.
     */
    fun setSkipLoadErrors():TaskRunSearch{
        showLoadErrors = false
        return this
    }

    fun hasShowRunning(): Boolean {
        return showRunning != null
    }

    /**
     * Declared Boolean? although the other is methods return Boolean.
     */
    fun isShowRunning(): Boolean? {
        return BooleanUtil.isTrue(showRunning)
    }

    fun setShowRunning(showRunning: Boolean?): TaskRunSearch {
        this.showRunning = showRunning
        return this
    }

    fun hasShowWorkDone(): Boolean {
        return showWorkDone != null
    }

    fun isShowWorkDone(): Boolean {
        return BooleanUtil.isTrue(showWorkDone)
    }

    fun setShowWorkDone(showWorkDone: Boolean?): TaskRunSearch {
        this.showWorkDone = showWorkDone
        return this
    }

    fun hasShowCompleted(): Boolean {
        return showCompleted != null
    }

    fun isShowCompleted(): Boolean {
        return BooleanUtil.isTrue(showCompleted)
    }

    fun setShowCompleted(showCompleted: Boolean?): TaskRunSearch {
        this.showCompleted = showCompleted
        return this
    }

    fun hasShowFailed(): Boolean {
        return showFailed != null
    }

    fun isShowFailed(): Boolean {
        return BooleanUtil.isTrue(showFailed)
    }

    fun setShowFailed(showFailed: Boolean?): TaskRunSearch {
        this.showFailed = showFailed
        return this
    }

    fun hasShowArgFailed(): Boolean {
        return showArgFailed != null
    }

    /**
     * Returns the raw field, so it can return null.
     */
    fun isShowArgFailed(): Boolean? {
        return showArgFailed
    }

    fun setShowArgFailed(showArgFailed: Boolean?): TaskRunSearch {
        this.showArgFailed = showArgFailed
        return this
    }

    fun hasShowCancelled(): Boolean {
        return showCancelled != null
    }

    fun isShowCancelled(): Boolean {
        return BooleanUtil.isTrue(showCancelled)
    }

    fun setShowCancelled(showCancelled: Boolean?): TaskRunSearch {
        this.showCancelled = showCancelled
        return this
    }

    fun setShowLoadErrors(showLoadErrors:Boolean?):TaskRunSearch{
        this.showLoadErrors = showLoadErrors
        return this
    }

    fun hasShowLoadErrors():Boolean{
        return showLoadErrors != null
    }

    fun isShowLoadErrors():Boolean{
        return BooleanUtil.isTrue(showLoadErrors)
    }

    /**
     * Reads the explicit false that setSkipLoadErrors sets, the opposite of isShowLoadErrors,
     * which reads true.
     */
    fun isFilterLoadErrors():Boolean{
        return BooleanUtil.isFalse(showLoadErrors)
    }

    fun hasCreatedBefore():Boolean{
        return createdBefore != null
    }

    fun setCreatedBefore(createdBefore:TimeDelta):TaskRunSearch{
        this.createdBefore = createdBefore
        return this
    }

    fun hasLimit():Boolean{
        // Example: setLimit(0) makes this false, just like the default of -1.
        return limit > 0
    }

    fun setLimit(limit:Int):TaskRunSearch{
        this.limit = limit
        return this
    }

    fun hasOrderBy():Boolean{
        return orderBy != null
    }

    fun setOrderBy(orderBy: OrderBy):TaskRunSearch{
        this.orderBy = orderBy
        return this
    }

    companion object {
        @Serialize
        @Throws(TransformException::class)
        @JvmStatic
        fun deserialize(data:SNodeMap): TaskRunSearch {
            // Fields are assigned directly rather than through the setters, so the empty-to-null
            // handling of the prefix setters does not run here.
            val search = TaskRunSearch()
            search.status = data.get("status").deserialize(TaskStatus::class.java)
            search.taskRunId = data.get("taskRunId").deserialize(TaskRunId::class.java)
            search.parentTaskRunId = data.get("parentTaskRunId").deserialize(TaskRunId::class.java)
            search.contextPathStartsWith = data.get("contextPathStartsWith").deserialize(String::class.java)
            search.taskNameStartsWith = data.get("taskNameStartsWith").deserialize(String::class.java)
            search.taskNameEquals = data.get("taskNameEquals").deserialize(String::class.java)
            search.host = data.get("host").deserialize(String::class.java)
            // javaPrimitiveType is never null for Boolean, so the !! does not throw.
            search.showRunning = data.get("showRunning").deserialize(Boolean::class.javaPrimitiveType!!)
            search.showWorkDone = data.get("showWorkDone").deserialize(Boolean::class.javaPrimitiveType!!)
            search.showCompleted = data.get("showCompleted").deserialize(Boolean::class.javaPrimitiveType!!)
            search.showFailed = data.get("showFailed").deserialize(Boolean::class.javaPrimitiveType!!)
            search.showCancelled = data.get("showCancelled").deserialize(Boolean::class.javaPrimitiveType!!)
            search.showBlocked = data.get("showBlocked").deserialize(Boolean::class.javaPrimitiveType!!)
            search.showArgFailed = data.get("showArgFailed").deserialize(Boolean::class.javaPrimitiveType!!)
            search.showLoadErrors = data.get("showLoadErrors").deserialize(Boolean::class.javaPrimitiveType!!)
            search.createdBefore = data.get("createdBefore").deserialize(TimeDelta::class.java)
            search.orderBy = data.get("orderBy").deserialize(TaskRunSearch.OrderBy::class.java)
            var node: SNode = data.get("limit")
            // An empty limit value is read as -1 (no limit)
            if(node.model.stringValue?.isEmpty() == true){
                // Only a non-null empty string is replaced, with a string node on the map's
                // transformer, so the usual deserialize path then reads -1.
                node = SNodeValue(data.getTransformer(), SModelString("-1"))
            }
            // The -1 given here is the same value the field starts with.
            search.limit = node.deserialize(-1)
            return search
        }
    }
}
