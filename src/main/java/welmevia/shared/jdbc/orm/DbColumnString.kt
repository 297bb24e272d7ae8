/*
 * Treats a raw string as a complete column definition. The full name and column name both return
 * the string unchanged, and the table is a CustomDbTableDef with an empty name. Every flag reports
 * false, and the prefix is empty.
 */
package welmevia.shared.jdbc.orm

import welmevia.shared.jdbc.internal.JdbcContext

class DbColumnString(private val fullname: String) : DbColumnDef {
    override fun getFullName(): String {
        return fullname
    }
    override fun getColumnName(): String {
        return fullname
    }
    override fun getTable(): DbTableDef {
        return CustomDbTableDef("")
    }
    override fun isGenerated(): Boolean {
        return false
    }

    /**
     * Already a finished definition, so the context is ignored and this same instance is returned.
     */
    override fun buildColumnDef(context: JdbcContext?): DbColumnDef {
        return this
    }

    override fun isImmutable(): Boolean {
        return false
    }

    override fun isKey(): Boolean {
        return false
    }

    override fun isSequenced(): Boolean {
        return false
    }

    override fun isAlternateKey(): Boolean {
        return false
    }

    override fun isVersion(): Boolean {
        return false
    }

    override fun getPrefix(): String {
        return ""
    }

}
