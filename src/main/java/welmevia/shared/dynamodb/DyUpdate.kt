/*
 * Builds one update against a table by wrapping the driver's update builder, turning bean and
 * column values into stored data through the context transformer before handing them on. Key
 * methods both register the key on the builder as Indexed and add a matching equality condition.
 * For versioned columns, beanVersion reads the bean's version, increments it, writes it back to
 * the bean, requires the stored version to equal the old value, and sets the new one. Calls chain,
 * and invokeOptional or invokeRequire runs the update last.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException

import welmevia.shared.dao.DaoValueException

class DyUpdate(
        val context: DyContext,
        val table: DyTable,
        val builder: DynamoDbDriver.UpdateBuilder) {

    /**
     * Conditions added through where and whereOr collect here, with values mapped by the context
     * transformer.
     */
    val expressionSet: DyExpressionSet<DyColumn> = builder.wrap(DyMappingHandler(context.transformer))

    fun set(column: DyColumn, value: Any?): DyUpdate {
        builder.setValue(column.name, column.toDataFromValue(context.transformer, value))
        return this
    }

    fun setAdd(column: DyColumn, value: Any): DyUpdate {
        builder.setAdd(column.name, column.toDataFromValue(context.transformer, value)!!)
        return this
    }

    fun setSubtract(column: DyColumn, value: Any): DyUpdate {
        builder.setSubtract(column.name, column.toDataFromValue(context.transformer, value)!!)
        return this
    }

    /**
     * Unlike setAdd, the value reaches the builder unconverted, and a null value adds nothing.
     */
    fun setAppend(column: DyColumn, value: Any?): DyUpdate {
        if (value != null) {
            builder.setAdd(column.name, value)
        }
        return this
    }

    fun setAppendFromBean(column: DyColumn, bean: Any): DyUpdate {
        return setAppend(column, column.toValueFromBean(bean))
    }

    fun setFromBean(column: DyColumn, bean: Any): DyUpdate {
        builder.setValue(column.name, column.toDataFromBean(context.transformer, bean))
        return this
    }

    fun setFromBean(bean: Any, vararg columns: DyColumn): DyUpdate {
        for (column in columns) {
            setFromBean(column, bean)
        }
        return this
    }

    fun hashEq(vararg values: Any): DyUpdate {
        val index = table.primaryIndex
        val data = index.hash.toDataFromValue(context.transformer, *values)!!
        (builder as DynamoDbDriver.Indexed<*>).hashEq(index.hash.name, data)
        builder.where(index.hash.name).eq(data)
        return this
    }

    fun rangeEq(value: Any): DyUpdate {
        val index = table.primaryIndex
        // Throws if the primary index has no range key.
        val range = index.range!!
        val data = range.toDataFromValue(context.transformer, value)!!
        (builder as DynamoDbDriver.Indexed<*>).rangeEq(range.name, data)
        builder.where(range.name).eq(data)
        return this
    }

    fun whereEqBean(column: DyColumn, bean: Any): DyUpdate {
        `where`(column).eqOrNull(column.toValueFromBean(bean))
        return this
    }

    fun beanEq(bean: Any): DyUpdate {
        beanEqKeys(bean)
        for (column in table.columns.filter { it.isVersioned }) {
            beanVersion(column, bean)
        }
        return this
    }

    fun beanEqKeys(bean: Any): DyUpdate {
        val index = table.primaryIndex
        val hashData = index.hash.toDataFromBean(context.transformer, bean)!!
        (builder as DynamoDbDriver.Indexed<*>).hashEq(index.hash.name, hashData)
        builder.where(index.hash.name).eq(hashData)
        val range = index.range
        if (range != null) {
            // The raw bean value is read here because rangeEq converts it itself.
            val rangeValue = range.toValueFromBean(bean)!!
            rangeEq(rangeValue)
        }
        return this
    }

    fun beanVersion(column: DyColumn, bean: Any): DyUpdate {
        val current = column.toValueFromBean(bean)
        // The bean is changed before the update runs, so it already holds the next version even if
        // the update then fails.
        val next = column.incrementVersion(current)
        column.toBeanFromValue(bean, next)
        `where`(column).eqOrNull(current)
        set(column, next)
        return this
    }

    fun bean(bean: Any): DyUpdate {
        beanEq(bean)
        for (column in table.columns) {
            // Key and versioned columns are already handled by beanEq, so every other column is
            // set, null values included.
            if (!column.primaryIndex && !column.isVersioned) {
                val value = column.toValueFromBean(bean)
                set(column, value)
            }
        }
        return this
    }

    fun `where`(column: DyColumn): DyExpressionBuilder<DyColumn, DyExpressionSet<DyColumn>> {
        return expressionSet.where(column)
    }

    fun whereOr(): DyExpressionSet<DyColumn> {
        return expressionSet.or()
    }

    fun invokeOptional(): DyUpdateResult {
        try {
            val result = builder.invoke()
            return DyUpdateResult(result.success)
        }
        catch (ex: ConditionalCheckFailedException) {
            throw DaoValueException("Update(${table.name}): ${ex.errorMessage}", ex)
        }
    }

    fun invokeRequire() {
        val result = invokeOptional()
        // Unlike invokeOptional, a result that reports no success is also turned into an
        // exception.
        if (!result.success) {
            throw DaoValueException("Update(${table.name}) failed, unknown reason")
        }
    }

}
