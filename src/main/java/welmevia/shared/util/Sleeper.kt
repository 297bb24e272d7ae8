/*
 * Static sleep helpers: the sleep variants report an interrupt as a false result, while
 * sleepWithInterrupt lets InterruptedException reach the caller.
 */
package welmevia.shared.util

import org.apache.log4j.Logger

class Sleeper {
    companion object {
        private val log = Logger.getLogger(TimeDelta::class.java)

        @JvmStatic
        fun sleep(mills: Long): Boolean {
            try {
                if (log.isDebugEnabled) log.debug("sleep for $this")
                Thread.sleep(mills)
            } catch (e: InterruptedException) {
                // The exception is swallowed, so an interrupt only ends the sleep early and is
                // seen as false.
                return false
            }
            return true
        }

        @JvmStatic
        fun sleep(delta: TimeDelta): Boolean = sleep(delta.mills)

        @Throws(InterruptedException::class)
        @JvmStatic
        fun sleepWithInterrupt(mills: Long) {
            Thread.sleep(mills)
        }

        @Throws(InterruptedException::class)
        @JvmStatic
        fun sleepWithInterrupt(delta: TimeDelta) = sleepWithInterrupt(delta.mills)
    }
}
