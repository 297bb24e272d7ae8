/*
 * Sets whether an operation is read-only and how its results are aggregated; by default it is
 * writable with a list aggregate, and each with-method returns a changed copy.
 */
package welmevia.shared.jdbc.internal

data class JdbcOperationSpec(
        var readOnly: Boolean = false,
        var aggregate: JdbcOperationAggregate = JdbcOpListAggregate()
) {
    fun withReadOnly(): JdbcOperationSpec {
        return copy(readOnly = true)
    }

    fun withSum(): JdbcOperationSpec {
        return copy(aggregate = JdbcOpSumValuesAggregate())
    }
}
