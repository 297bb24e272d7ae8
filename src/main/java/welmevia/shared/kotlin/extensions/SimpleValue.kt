package welmevia.shared.kotlin.extensions

/**
 * Plain assignable holder of a value.
 */
class SimpleValue<T>(override var value: T) : Var<T>
