/*
 * ConstantStrategy subclass that passes its delay straight to the parent constructor.
 */
package welmevia.shared.util

class FixedDelayStrategy(
    delay: Long
) : ConstantStrategy(delay)
