/*
 * A value whose reads block until it is first assigned: the barrier starts blocked, and every set
 * unblocks it.
 */
package welmevia.shared.concurrent.extensions

import welmevia.shared.kotlin.extensions.Var

class BarrierVar<T>(def: T): Var<T> {

    val barrier = AtomicBarrier()

    private var _value: T

    init {
        barrier.block()
        _value = def
    }

    override var value: T
        get() {
            barrier.await()
            return _value
        }
        set(input) {
            _value = input
            barrier.unblock()
        }

    /**
     * Tests _value without waiting, and waits on the barrier between failed tests.
     */
    fun waitFor(f: (T) -> Boolean) {
        while (!f(_value)) {
            barrier.await()
        }
    }
}
