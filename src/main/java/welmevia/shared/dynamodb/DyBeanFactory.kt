package welmevia.shared.dynamodb

/**
 * DyBean factory interface it will handle the construction of a bean. So that
 * the framework does not need to handle the construction of beans
 */
interface DyBeanFactory {
    /**
     * Builds the bean for a record; the result is never null.
     */
    fun newBean(record: DyRecord): Any
}
