/*
 * Wraps a nullable Date as a model value, formatted with the WITH_TZ pattern and quoted in JSON.
 */
package welmevia.shared.node

import welmevia.shared.transform.TransformException
import welmevia.shared.util.DateUtil
import java.util.Date

/**
 * Model representation of dates
 */
class SModelDate : SModelValue {

    override val value: Date?

    constructor(value: Date?) {
        this.value = value
    }

    override fun copy(): SModelDate {
        // Returns this same instance, so the copy and the original share one Date object.
        return this
    }

    override val stringValue get() = DateUtil.DatePattern.WITH_TZ.format(value)
    override fun toJson(): String {
        val s = stringValue
        return if (s != null) "\"$s\"" else "null"
    }

    /**
     * Parses the text through DateUtil.fromString before storing it.
     */
    @Throws(TransformException::class)
    constructor(str: String?) : this(DateUtil.fromString(str))
}
