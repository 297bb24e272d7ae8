package welmevia.shared.dynamodb

/**
 * A query on a table's primary key or on one of its secondary indexes; where() adds filters.
 */
class DyQuery(val context: DyContext, val index: DyIndex, val builder: DynamoDbDriver.QueryBuilder) {

    val expressionSet = builder.wrap(DyMappingHandler(context.transformer))

    init {
        if (index !== index.table.primaryIndex) {
            builder.withIndex(index.name)
        }
    }

    /**
     * Several values build a composite hash, in the order of its columns.
     */
    fun hashEq(vararg values: Any): DyQuery {
        builder.hashEq(index.hash.name, index.hash.toDataFromValue(context.transformer, *values)!!)
        return this
    }

    fun hashEqFromBean(bean: Any): DyQuery {
        builder.hashEq(index.hash.name, index.hash.toDataFromBean(context.transformer, bean)!!)
        return this
    }

    fun reversed(): DyQuery {
        builder.reversed()
        return this
    }

    fun limit(limit: Int): DyQuery {
        builder.limit(limit)
        return this
    }

    fun where(column: DyColumn) = expressionSet.where(column)

    operator fun <T> invoke(beanType: Class<T>): DyQueryResultSet<T> {
        return DyQueryResultSet(context, index.table, beanType, builder.invoke())
    }
}
