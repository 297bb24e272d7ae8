/*
 * Wraps an existing select with a left outer join to a secondary table. It adds one aggregated
 * column that gathers the secondary fetch column's values into a JSON array per primary row. FROM,
 * WHERE, ORDER and parameter handling all delegate to the joined primary select, so bind order is
 * the primary's. The class acts as its own mapper factory: its mapper runs the primary select's
 * mapper on each row, then reads the aggregated column as a string.
 */
package welmevia.shared.jdbc.orm.select

import welmevia.shared.jdbc.exception.JdbcException
import welmevia.shared.jdbc.internal.JdbcContext
import welmevia.shared.jdbc.internal.JdbcStatement
import welmevia.shared.jdbc.orm.DbColumnDef
import welmevia.shared.jdbc.orm.DbColumnMapping
import welmevia.shared.jdbc.orm.DbTableDef
import welmevia.shared.jdbc.orm.sql.SqlNameResolver

import java.lang.reflect.Method

abstract class DbSelectJoinAggregate(
    primary: DbSelect,
    val primaryJoinOn: DbColumnMapping,
    val secondarJoinOn: DbColumnDef,
    val secondarFetch: DbColumnDef,
    private val entryType: Class<*>,
    private val method: Method
) : DbSelect(), DbSelectMapperFactory {
    override fun getType(): Class<*> = primary.type

    /**
     * The left outer join keeps primary rows that have no secondary match.
     */
    val primary: DbSelectModifier =
        primary.modify().apply { joinLeftOuter(primaryJoinOn, secondarJoinOn) }

    /**
     * Example: a fetch column named tag yields the alias aggregate_sub_tag, which the mapper reads
     * back by this name.
     */
    val aggColumnName = "aggregate_sub_${secondarFetch.columnName}"

    /**
     * Starts from the primary select's result items, so the aggregate column comes after all of
     * them.
     */
    val resultSetItems = DbResultItemSet().apply {
        addAll(primary.selectResultSet)
        // %s takes the secondarFetch column. A left-joined row without a match adds a NULL value,
        // which array_remove drops.
        defineColumn(
            aggColumnName,
            "to_json(array_remove(array_agg(%s), NULL))",
            secondarFetch
        )
    }

    override fun getSelectResultSet(): ImmutableDbResultItemSet {
        return resultSetItems
    }

    override fun getFromClause(context: JdbcContext, resolver: SqlNameResolver, isFirst: Boolean): String {
        return primary.getFromClause(context, resolver, isFirst)
    }

    override fun getWhereClause(context: JdbcContext?, resolver: SqlNameResolver?): String {
        return primary.getWhereClause(context, resolver)
    }

    override fun getOrderClause(resolver: SqlNameResolver?): String {
        return primary.getOrderClause(resolver)
    }

    /**
     * The primary table reported here comes from the join column's mapping, not from the wrapped
     * select.
     */
    override fun getPrimaryTable(): DbTableDef {
        return primaryJoinOn.table
    }

    @Throws(JdbcException::class)
    override fun prepareWhere(statement: JdbcStatement?) {
        primary.prepareWhere(statement)
    }

    override fun getParameters(context: JdbcContext?): List<Any?> {
        return primary.getParameters(context)
    }

    override fun getResultType(): Class<*> = primary.type

    override fun getMapperFactory(): DbSelectMapperFactory {
        return this
    }

    override fun newMapper(): DbSelectMapper = object : DbSelectMapper {
        val primaryMapper = primary.mapperFactory.newMapper()

        @Throws(JdbcException::class)
        override fun mapResult(resultSet: DbResultSet): Any {
            // The primary mapper consumes the same row before the aggregate column is read from
            // it.
            primaryMapper.mapResult(resultSet)
            val data = resultSet.readValue(aggColumnName, String::class.java)

            TODO("how to deserialize data")
        }

        override fun mapNext(): Any {
            TODO("Not yet implemented")
        }
    }
}
