/*
 * Snapshot of date, version and platform that alert conditions are tested against.
 */
package welmevia.downloader.status

import com.github.zafarkhaja.semver.Version

import welmevia.downloader.AppInfo
import welmevia.downloader.Platform

import java.util.Date

data class Criteria(
    val date: Date,
    val version: Version,
    val platform: Platform) {
    companion object {
        /**
         * Each read builds a fresh snapshot at the current time.
         */
        val current: Criteria
            get() {
                return Criteria(Date(), AppInfo.semVersion, AppInfo.platform)
            }
    }

    fun eval(conditions: List<Conditional>): Boolean {
        // Returns true for an empty list, so alerts without conditions always pass.
        return conditions.all { it.eval(this) }
    }
}
