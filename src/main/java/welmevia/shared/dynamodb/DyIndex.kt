package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.ProjectionType

/**
 * A key of a table: the primary key or a secondary index. A key made of several columns uses one
 * composite column.
 */
class DyIndex(
        val table: DyTable,
        val name: String,
        val hash: DyColumn,
        val range: DyColumn?,
        val projectedType: ProjectionType = ProjectionType.KEYS_ONLY,
        val projectedColumns: List<DyColumn> = listOf()) {

    override fun toString(): String = "${table.name}.$name"

}
