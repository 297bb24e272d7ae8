package welmevia.shared.di

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/**
 * This class is used to auto magically create Factories of Instances
 * based on the class type.
 *
 * This will provide the necessary Factory given only the class of hte type
 * you can get the factory from
 */
class DiFactoryAuto<T>(type: Class<T>) : DiFactory<T>() {
    // ===============================
    // == Fields
    // ===============================

    /** The constructor of the class. Uses the one with the most parameters */
    private val constructor: Constructor<T>

    /** The argument fetchers. List of function that return the argument. */
    private val argFetchers: List<(DiSession) -> Any?>

    val type: Class<T>

    // ===============================
    // == Init
    // ===============================

    init {
        this.type = type

        // Get the constructor with the most parameters.
        this.constructor = type.constructors.toList().sortedBy {
            // Only public constructors count; if there are none, last() throws
            // NoSuchElementException. When parameter counts are equal, the last one in the array
            // wins, because the sort is stable.
            it.parameterCount
        }.last() as Constructor<T>

        // Get the arguments for the constructor
        argFetchers = this.constructor.parameters.map { parameter ->
            // Return a function that will get the dependency with di
            {di: DiSession -> di.getInstance(parameter.type) }
        }
    }

    // ===============================
    // == Methods
    // ===============================

    /** Create a new instance of the bean for given DI Session. */
    override fun newInstance(session: DiSession): T {
        // Dependencies are resolved from the given session on every call, in parameter order.
        val args = argFetchers.map { it(session) }.toTypedArray()

        try {
            return this.constructor.newInstance(*args)
        } catch (ex: InvocationTargetException) {
            // Rethrows the constructor's own exception instead of the reflection wrapper.
            throw ex.targetException
        }
    }

    override fun toString(): String {
        return "DiFactoryAuto(${type.simpleName})"
    }


}
