/*
 * Registers one connection-source factory per spec class and builds named connection sources by
 * looking up the factory for a spec's runtime class. Every source built this way is added to one
 * static list shared by all instances.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.collection.extensions.addTo
import welmevia.shared.util.FatalException
import java.util.concurrent.CopyOnWriteArrayList

class JdbcConnectionSourceFactorySet(val context:JdbcContext) {

    val factoriesBySpec = HashMap<Class<out JdbcConnectionSpec>, JdbcConnectionSourceFactory<out JdbcConnectionSpec>>()

    fun define(factory: JdbcConnectionSourceFactory<out JdbcConnectionSpec>) {
        factoriesBySpec[factory.specType] = factory
    }

    fun <T:JdbcConnectionSpec> getConnectionSource(dbname:String, spec:T):JdbcConnectionSource {
        // The lookup uses the exact runtime class, so a subclass of a registered spec type finds
        // no factory.
        val factory = factoriesBySpec[spec::class.java]
        if (factory == null) {
            throw FatalException("${JdbcConnectionSourceFactory::class.simpleName} for <${spec::class.java.simpleName}> is undefined")
        }
        @Suppress("UNCHECKED_CAST")
        factory as JdbcConnectionSourceFactory<T>

        return factory.newConnectionSource(this, dbname, spec).addTo(allSources)
    }

    companion object {
        @JvmStatic
        val allSources = CopyOnWriteArrayList<JdbcConnectionSource>()
    }
}
