package welmevia.shared.dynamodb

/**
 * The factory of a table that was given none; building a bean through it throws.
 */
object DyNullBeanFactory : DyBeanFactory {

    override fun newBean(record: DyRecord): Any {
        throw UnsupportedOperationException("No DyBeanFactory set for the table")
    }

}
