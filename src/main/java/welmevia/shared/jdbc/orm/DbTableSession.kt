/*
 * Wraps one mapped table with typed read and write operations and, when an event sender is given,
 * sends a DbEvent topic after each write. Single-row operations filter on the column returned by
 * singleIdColumn, which is called again on every use. With a delete column, delete sets that
 * column to true and undelete sets it to false, while expunge, or a table without one, removes
 * rows outright. find, fetch and list are built on select.
 */
package welmevia.shared.jdbc.orm

import welmevia.shared.dao.DaoObjectNotFoundException
import welmevia.shared.event.EventSender
import welmevia.shared.jdbc.orm.select.DbSelectTable
import kotlin.reflect.KClass

class DbTableSession<ID : Any, T : Any, C : DbColumn<T>> (
    private val db: DbSession,
    private val sender: EventSender?,
    private val binding: KClass<T>,
    val table: DbTableMapping,
    private val deleteColumn: C?,
    private val singleIdColumn: () -> C
) {

    /**
     * Created on the first select and shared by every later call.
     */
    private val dbSelect: DbSelectTable by lazy { DbSelectTable(table) }

    fun select(): DbMappingSelect<ID, T, C> =
        DbMappingSelect(db, binding, dbSelect.modify())

    fun query(): DbMappingQuery<ID, T, C> =
        DbMappingQuery(db, table)

    fun count(): DbMappingCount<ID, T, C> =
        DbMappingCount(db, table)

    fun save(value: T): T {
        upsert(value)
        return value
    }

    fun upsert(value: T): SaveAction {
        // db.save returning true is taken as an insert and false as an update.
        val action = when (db.save(table, value)) {
            true -> SaveAction.INSERT
            false -> SaveAction.UPDATE
        }
        sender?.let {
            val insert = action == SaveAction.INSERT
            val delete = when {
                // An update is sent as a delete event when the saved object's delete column
                // property is true, so saving a flagged row sends DELETE rather than UPDATE.
                !insert && deleteColumn != null -> deleteColumn.column.getProperty(value) as Boolean
                else -> false
            }
            val event = when {
                insert -> DbEvent.INSERT
                delete -> DbEvent.DELETE
                else -> DbEvent.UPDATE
            }
            it.sendEvent(event.topic, value)
        }
        return action
    }

    fun insert(value: T): T {
        db.insert(table, value)
        sender?.sendEvent(DbEvent.INSERT.topic, value)
        return value
    }

    fun update(value: T): T {
        db.update(table, value)
        sender?.sendEvent(DbEvent.UPDATE.topic, value)
        return value
    }

    fun update(id: ID): DbMappingUpdate<ID, T, C> =
        DbMappingUpdate(db, table, singleIdColumn(), id)

    /**
     * Throws a NullPointerException when the table has no delete column.
     */
    fun isDeleted(id: ID): Boolean =
        query().column(deleteColumn!!).whereEquals(singleIdColumn(), id).get(deleteColumn, Boolean::class)

    fun expunge(id: ID, sendRecord: Boolean = false): Boolean =
        delete(id, sendRecord, expunge = true)

    fun delete(id: ID, sendRecord: Boolean = false, expunge: Boolean = false): Boolean {
        // Delete record
        val (count, record) = when {
            // Soft delete runs only when not expunging and a delete column exists; the record is
            // read after the flag is set.
            expunge != true && deleteColumn != null -> {
                val count = db.update(table).set(deleteColumn.column, true)
                    .whereEquals(singleIdColumn().column, id)
                    .executeAndClose()
                val record = when {
                    sendRecord && sender != null -> find(id)
                    else -> null
                }
                count to record
            }
            else -> {
                // The record is read before the row is removed, since find would return null
                // afterwards.
                val record = when {
                    sendRecord && sender != null -> find(id)
                    else -> null
                }
                val count = db.delete(table).whereEquals(singleIdColumn().column, id)
                    .executeAndClose()
                count to record
            }
        }

        // More than one affected row fails with IllegalStateException; zero rows just yields
        // false.
        check(count <= 1) { "Multiple rows deleted for single id table:${table.tableName} id:$id" }

        val deleted = count == 1
        // The event carries the loaded record when sendRecord is set, otherwise the bare id; if no
        // record was found, no event is sent.
        val value = if (sendRecord) record else id

        // Send delete or expunge
        if (deleted && sender != null && value != null) {
            sender.sendEvent(DbEvent.DELETE.topic, value)
        }
        return deleted
    }

    fun undelete(id: ID, sendRecord: Boolean = false): Boolean {
        // Fails with IllegalArgumentException when the table has no delete column.
        require(deleteColumn != null) { "Cannot undelete, no deleteColumn" }

        // Undelete record
        val count = db.update(table).set(deleteColumn.column, false)
            .whereEquals(singleIdColumn().column, id)
            .executeAndClose()
        check(count <= 1) { "Multiple rows undeleted for single id table:${table.tableName} id:$id" }

        val undeleted = count == 1
        // The record is read only when a sender exists and a row changed.
        val value = when {
            sender != null && undeleted == true -> when {
                sendRecord -> find(id)
                else -> id
            }
            else -> null
        }

        // Send undelete
        if (undeleted && sender != null && value != null) {
            sender.sendEvent(DbEvent.UNDELETE.topic, value)
        }
        return undeleted
    }

    fun find(id: ID): T? = select().whereEquals(singleIdColumn(), id)
        .first()

    /**
     * Turns a missing row into DaoObjectNotFoundException instead of null.
     */
    fun fetch(id: ID): T = find(id)
        ?: throw DaoObjectNotFoundException("No id '$id' for ${table.tableName}")

    fun list(ids: Collection<ID>): List<T> = select().whereIn(singleIdColumn(), ids)
        .list()

}
