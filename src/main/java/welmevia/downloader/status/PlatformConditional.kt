/*
 * Passes only when the criteria platform equals this platform.
 */
package welmevia.downloader.status

import welmevia.downloader.Platform

class PlatformConditional(val platform: Platform) : Conditional() {
    override fun eval(criteria: Criteria): Boolean {
        return criteria.platform == platform
    }
}
