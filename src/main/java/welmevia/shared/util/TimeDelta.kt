package welmevia.shared.util

import java.util.Date

// normal semantics for date
operator fun Date.minus(delta: TimeDelta) = delta.invert().addTo(this)

/**
 * Subtraction adds the inverted delta, so both operators share addTo.
 */
operator fun Date.plus(delta: TimeDelta) = delta.addTo(this)
