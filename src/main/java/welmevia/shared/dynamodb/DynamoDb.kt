/*
 * Maps bean-style objects onto DynamoDB tables through a builder-based driver. Each public
 * operation first resolves the physical table name and lazily creates the table. It then fills a
 * driver builder with key conditions and column values taken from DyTable metadata, and finally
 * invokes the builder. Key filling is shared by indexEq, which takes raw id values, and
 * indexEqBean, which reads them from a bean. The knownTables set decides whether create calls the
 * driver at all. The trailing extensions are small regex and collection helpers.
 */
package welmevia.shared.dynamodb

import com.amazonaws.AmazonServiceException
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException
import welmevia.shared.collection.ConcurrentHashSet
import welmevia.shared.dao.DaoDuplicateValueException
import welmevia.shared.dao.DaoVersionException
import welmevia.shared.string.extensions.toDebugString
import welmevia.shared.transform.Transformer
import welmevia.shared.util.FatalException
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Passing in a shared knownTables set lets several instances skip creating tables that another
 * instance already created; the default DyContext uses DyPassthroughTableNameTransform.
 */
class DynamoDb(val transform: Transformer, val driver: DynamoDbDriver, val knownTables: MutableSet<String> = ConcurrentHashSet(), val context: DyContext = DyContext(transform, DyPassthroughTableNameTransform())) {


    init {
        context.put(this)
    }

    fun create(table: DyTable) {
        val fullTableName = context.tableNameTransform.translateTableName(table.name)

        // The name is added only after the create call succeeds, so a failed attempt is tried
        // again by the next operation on that table.
        if (knownTables.contains(fullTableName) == false) {


            val builder = driver.createTable(fullTableName)
            // Only indexed columns become attribute definitions; other attributes are not declared
            // when the table is created.
            for (column in table.columns.filter { it.indexed }) {
                builder.addAttribute(column.name, column.dataType)
            }
            builder.hashKey(table.primaryIndex.hash.name)
            if (table.primaryIndex.range != null) {
                builder.rangeKey(table.primaryIndex.range!!.name)
            }

            // Both index-count limits are checked before the builder is invoked, so an oversized
            // definition throws IllegalArgumentException and no table is created.
            if (table.secondaryLocalIndexes.size > 5) {
                throw IllegalArgumentException("$fullTableName LocalSecondaryIndex.count=${table.secondaryLocalIndexes.size}>5")
            }
            table.secondaryLocalIndexes.forEach { index ->

                val projectedFields = index.projectedColumns.map { it.name }
                // Local indexes take only a range and a projection, while global indexes also name
                // their own hash column.
                builder.addIndexLocal(index.name)
                        .withRange(index.range?.name)
                        .withProjectFields(index.projectedType, projectedFields)

            }

            if (table.secondaryGlobalIndexes.size > 5) {
                throw IllegalArgumentException("$fullTableName GlobalSecondaryIndex.count=${table.secondaryGlobalIndexes.size}>5")
            }
            table.secondaryGlobalIndexes.forEach { index ->

                val projectedFields = index.projectedColumns.map { it.name }
                builder.addGlobalIndex(index.name, index.hash.name)
                        .withRange(index.range?.name)
                        .withProjectFields(index.projectedType, projectedFields)

            }

            try {
                builder.invoke(table.readCapacity, table.writeCapacity)
                knownTables.add(fullTableName)
            } catch (ex: AmazonServiceException) {
                throw FatalException("Error Creating Table \"$table\"", ex)
            }

        }
    }

    /**
     * Returns the physical name that every operation sends to the driver.
     */
    fun ensureTableExists(table: DyTable): String {

        create(table)

        return context.tableNameTransform.translateTableName(table.name)
    }

    /**
     * Ids map onto the key by position: without a range key all ids build the hash value; with
     * one, the last id is the range value and the rest build the hash, e.g. ids ("eu", 42, 7) give
     * a hash from ("eu", 42) and a range of 7. A key part that converts to null throws
     * NullPointerException before any request.
     */
    private fun <T : DynamoDbDriver.Indexed<T>> indexEq(indexed: DynamoDbDriver.Indexed<T>, index: DyIndex, vararg ids: Any) {
        if (index.range == null) {
            indexed.hashEq(index.hash.name, index.hash.toDataFromValue(transform, *ids)!!)
        } else {

            val hashIds = ids.sliceArray(0..(ids.size - 2))
            indexed.hashEq(index.hash.name, index.hash.toDataFromValue(transform, *hashIds)!!)
            indexed.range(index.range.name).eq(index.range.toDataFromValue(transform, ids[ids.size - 1])!!)

        }

    }

    /**
     * Same key filling as indexEq, but each key value is read from the bean.
     */
    private fun <T : DynamoDbDriver.Indexed<T>> indexEqBean(indexed: DynamoDbDriver.Indexed<T>, index: DyIndex, bean: Any) {

        indexed.hashEq(index.hash.name, index.hash.toDataFromBean(transform, bean)!!)

        if (index.range != null) {

            indexed.range(index.range.name).eq(index.range.toDataFromBean(transform, bean)!!)

        }

    }

    /**
     * Class.cast passes null through for a missing item and throws ClassCastException when the
     * stored bean is not a beanType.
     */
    fun <T : Any> fetchBean(table: DyTable, beanType: Class<T>, vararg ids: Any): T? {

        val bean = fetch(table, *ids)

        return beanType.cast(bean)
    }


    /**
     * Looks the item up by the key fields of the given bean and returns the stored record
     * converted to the bean's class by the transformer.
     */
    fun <T : Any> fetchBean(table: DyTable, bean: T): T? {
        val fullTableName = ensureTableExists(table)

        val builder = driver.get(fullTableName)

        indexEqBean(builder, table.primaryIndex, bean)

        val result = builder()

        val record = DyRecord(context, result.data)

        if (record.isEmpty()) {
            return null
        } else {

            val storedBean = table.toBean(record)
            return context.transformer.transformTo(storedBean, bean.javaClass)

        }
    }

    fun fetch(table: DyTable, vararg ids: Any): Any? {

        val fullTableName = ensureTableExists(table)

        val builder = driver.get(fullTableName)

        indexEq(builder, table.primaryIndex, *ids)

        val result = builder()

        val record = DyRecord(context, result.data)

        if (record.isEmpty()) {
            return null
        } else {
            return table.toBean(record)
        }

    }

    fun deleteById(table: DyTable, vararg ids: Any) {
        val fullTableName = ensureTableExists(table)

        val builder = driver.delete(fullTableName)

        indexEq(builder, table.primaryIndex, *ids)

        builder()

    }

    fun deleteBean(table: DyTable, bean: Any) {
        val fullTableName = ensureTableExists(table)
        val builder = driver.delete(fullTableName)

        builder.hashEq(table.primaryIndex.hash.name, table.primaryIndex.hash.toDataFromBean(transform, bean)!!)

        if (table.primaryIndex.range != null) {
            builder.range(table.primaryIndex.range!!.name).eq(table.primaryIndex.range!!.toDataFromBean(transform, bean)!!)
        }
        builder()
    }

    fun save(table: DyTable, bean: Any) {
        val fullTableName = ensureTableExists(table)
        val builder = driver.put(fullTableName)

        table.columns.forEach { column ->

            if (column.isVersioned) {

                // The put succeeds only if the stored version equals the bean's version, and it
                // writes the incremented value: a bean at version 3 requires 3 in storage and
                // stores incrementVersion(3). A mismatch surfaces as DaoVersionException.
                val version = column.toDataFromBean(transform, bean)!!
                builder.where(column.name).eq(version)

                builder.setValue(column.name, column.incrementVersion(version))

            } else {
                builder.setValue(column.name, column.toDataFromBean(transform, bean))
            }
        }

        try {
            builder()
        } catch (ex: ConditionalCheckFailedException) {
            throw DaoVersionException(ex)
        }

    }


    /**
     * Partial update of the item keyed by the bean: key columns are skipped, multi-valued columns
     * are merged with setAdd, and every other column is set from the bean even when its value is
     * null.
     */
    fun append(table: DyTable, bean: Any) {

        val fullTableName = ensureTableExists(table)

        val update = driver.update(fullTableName)

        table.columns.forEach { column ->

            if (column.primaryIndex) {
                return@forEach
            } else if (column.isMultiValued) {
                // addAll
                val value = column.toDataFromBean(transform, bean)

                // A null multi-valued value is skipped, leaving the stored set unchanged.
                if (value != null) {
                    update.setAdd(column.name, value)
                }
            } else {
                update.setValue(column.name, column.toDataFromBean(transform, bean))
            }
        }

        update.hashEq(table.primaryIndex.hash.name, table.primaryIndex.hash.toDataFromBean(transform, bean)!!)

        if (table.primaryIndex.range != null) {

            update.rangeEq(table.primaryIndex.range!!.name, table.primaryIndex.range!!.toDataFromBean(transform, bean)!!)

        }

        update()
    }

    fun insert(table: DyTable, bean: Any) {

        val fullTableName = ensureTableExists(table)

        val op = driver.put(fullTableName)

        table.columns.forEach { column ->

            val value = column.toDataFromBean(transform, bean)

            op.setValue(column.name, value)

        }


        // Requiring the key attributes not to exist makes the put fail, rather than replace the
        // item, when the key is already stored.
        op.where(table.primaryIndex.hash.name).notExists()

        if (table.primaryIndex.range != null) {
            op.where(table.primaryIndex.range!!.name).notExists()
        }

        try {
            op()
        } catch (ex: ConditionalCheckFailedException) {

            // The message lists the key values read from the bean, adding the range part only for
            // a composite key.
            val indexes = "${table.primaryIndex.hash.name} = ${table.primaryIndex.hash.toValueFromBean(bean).toDebugString()}" +
                    (if (table.primaryIndex.range != null) (" ${table.primaryIndex.range!!.name} = ${table.primaryIndex.range!!.toValueFromBean(bean).toDebugString()}") else "")
            throw DaoDuplicateValueException("Insert($fullTableName) $indexes")

        }

    }

    fun update(table: DyTable, bean: Any) {

        update(table).bean(bean).invokeRequire()

    }

    /**
     * The table is ensured here, when the builder is handed out, not when the update is invoked.
     */
    fun update(table: DyTable): DyUpdate {
        val fullTableName = ensureTableExists(table)
        return DyUpdate(context, table, driver.update(fullTableName))
    }

    /**
     * Querying a secondary index still ensures its owning table, which creates all of that table's
     * indexes together.
     */
    fun query(index: DyIndex): DyQuery {
        val fullTableName = ensureTableExists(index.table)

        return DyQuery(context, index, driver.query(fullTableName))

    }

    fun query(table: DyTable): DyQuery {
        return query(table.primaryIndex)
    }

    fun scan(table: DyTable): DyScan {

        val fullTableName = ensureTableExists(table)

        return DyScan(context, table, driver.scan(fullTableName))
    }

}

/**
 * Calls onMatch only when the whole string matches; a partial match does nothing.
 */
internal fun Pattern.matchesMatcher(test: String, onMatch: (Matcher) -> Unit) {
    val matcher = matcher(test)
    if (matcher.matches()) onMatch(matcher)

}

/**
 * Group 0 is the whole match, so the array holds groupCount()+1 entries; a group that took no part
 * in the match makes the !! throw. Returns whether onMatch ran.
 */
internal fun Pattern.matches(test: String, onMatch: (Array<String>) -> Unit): Boolean {
    val matcher = matcher(test)
    return if (matcher.matches()) {
        val groups = (0..matcher.groupCount()).map { matcher.group(it)!! }.toTypedArray()
        onMatch(groups)
        true
    } else {
        false
    }
}

/**
 * Deduplicates by attribute name only, so a later definition with the same name but another type
 * is dropped; returns whether the item was added.
 */
internal fun MutableCollection<AttributeDefinition>.addIfNew(item: AttributeDefinition) =
        if (count { it.attributeName.equals(item.attributeName) } == 0) add(item) else false

/**
 * Runs action only for a new item, before adding it, so action still sees the collection without
 * the item.
 */
internal inline fun <T> MutableCollection<T>.addIfNew(item: T, action: () -> Unit) =
        if (contains(item)) false else {
            action()
            this.add(item)
            true
        }
