/*
 * Computes retry delays that double with each attempt starting from baseDelay and are capped at
 * maxDelay. The capped value is then passed through the jitter strategy, and attempts of zero or
 * below return 0 with no jitter. The secondary constructors either convert TimeDelta values
 * through mills or fill in the defaults.
 */
package welmevia.shared.util

import kotlin.math.min
import kotlin.math.pow

class ExponentialBackoffStrategy(
    private val baseDelay: Long = defaultBaseDelay,
    private val maxDelay: Long = defaultMaxDelay,
    private val jitterStrategy: JitterStrategy = FullJitter
) : BackoffStrategy {

    constructor(
        baseDelayDelta: TimeDelta = TimeDelta(defaultBaseDelay),
        maxDelayDelta: TimeDelta = TimeDelta(defaultMaxDelay),
        jitterStrategy: JitterStrategy = FullJitter
    ) : this(baseDelayDelta.mills, maxDelayDelta.mills, jitterStrategy)

    constructor(baseDelayOnly: Long): this(baseDelay = baseDelayOnly)

    constructor(baseDelayOnlyDelta: TimeDelta?): this(baseDelayDelta = baseDelayOnlyDelta ?: TimeDelta(defaultBaseDelay))

    override fun getDelay(attempt: Int): Long {
        if (attempt <= 0) return 0L
        else {
            // With the defaults, attempt 3 gives 100*8 = 800 before jitter, and attempt 4 gives
            // 1600, which is capped to 1500.
            val multiplier = 2.0.pow(attempt).toInt()
            val backoffTime = min(maxDelay, (baseDelay * multiplier))
            return jitterStrategy.getJitter(backoffTime)
        }
    }

    companion object {
        const val defaultBaseDelay = 100L
        const val defaultMaxDelay = 1500L
    }
}
