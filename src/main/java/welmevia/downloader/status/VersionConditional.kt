/*
 * Holds when the criteria's version, passed first to the operator, compares against the stored
 * version.
 */
package welmevia.downloader.status

import com.github.zafarkhaja.semver.Version

class VersionConditional(val version: Version, val op: Op) : Conditional() {
    override fun eval(criteria: Criteria): Boolean {
        return op.eval(criteria.version, version)
    }
}
