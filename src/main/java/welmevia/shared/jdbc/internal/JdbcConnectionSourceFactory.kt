package welmevia.shared.jdbc.internal

/**
 * Defines a renderer of JdbcDatabase from a spec
 * @param specType what type of spec can create this
 */
abstract class JdbcConnectionSourceFactory<T : JdbcConnectionSpec>(val specType:Class<T>) {

    /**
     * Called by the factory set with the database name and a spec of exactly specType.
     */
    abstract fun newConnectionSource(factorySet:JdbcConnectionSourceFactorySet, name:String, spec:T):JdbcConnectionSource

    /** Called when [JdbcContext] is shutting down to give an opportunity for the factory
     * to close/return any resources acquired during init. */
    abstract fun shutdown()
}
