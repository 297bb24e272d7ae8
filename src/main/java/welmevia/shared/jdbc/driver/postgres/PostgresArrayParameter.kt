/*
 * Binds a ready-made java.sql.Array as a statement parameter. toArrayValue builds that array from
 * a collection, using the target column's adaptor to choose the element type. Reading values back
 * is not supported.
 */
package welmevia.shared.jdbc.driver.postgres

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor
import welmevia.shared.jdbc.internal.JdbcContext
import welmevia.shared.jdbc.internal.JdbcStatement
import welmevia.shared.jdbc.orm.DbColumnDef
import java.sql.Array
import java.sql.CallableStatement
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

object PostgresArrayParameter : JdbcValueAdaptor<Any>() {
	override fun getJdbcType() = Types.ARRAY
	override fun getJavaType() = Any::class.java

	/**
	 * Only VARCHAR and INTEGER columns are accepted, and any other type throws. A column with no
	 * adaptor fails at the non-null assertion.
	 */
	fun toArrayValue(statement: JdbcStatement, column: DbColumnDef, values: Collection<*>): Array {
		val adaptor = column.getAdaptor(statement.context)!!
		val (type, name) = when (adaptor.jdbcType) {
			Types.VARCHAR -> String::class.java to "varchar"
			Types.INTEGER -> Int::class.java to "integer"
			else -> throw IllegalArgumentException("Wrong Type: ${adaptor.javaClass.simpleName}")
		}

		// Null elements are dropped, so [1, null, 2] becomes a two-element array. Each remaining
		// element is converted to the chosen Java type.
		val javaArray = values.filterNotNull().map {
			statement.context.transformLocator.transformTo(it, type)
		}.toTypedArray()

		// The array is created on the statement's own connection, so it belongs to that
		// connection.
		return statement.statement.connection.createArrayOf(name, javaArray)
	}

	override fun _prepareInput(context: JdbcContext, statement: PreparedStatement, pos: Int, value: Any?) {
		// The value must already be an Array, for example from toArrayValue; null or any other
		// value throws.
		statement.setArray(pos, value as? Array ?: throw IllegalArgumentException("is not array"))
	}

	/**
	 * All three read overloads throw.
	 */
	override fun _read(context: JdbcContext, resultSet: ResultSet, name: String?): Any = throw UnsupportedOperationException()
	override fun _read(context: JdbcContext, resultSet: ResultSet, pos: Int): Any = throw UnsupportedOperationException()
	override fun _read(context: JdbcContext, statement: CallableStatement, pos: Int): Any = throw UnsupportedOperationException()

}
