package welmevia.shared.util

/**
 * A single shared ConstantStrategy instance constructed with 0L.
 */
object ZeroDelayStrategy : ConstantStrategy(0L)
