/*
 * Holds either a fixed set of IP addresses or a wildcard that matches every address. The text form
 * is the addresses joined by commas, or "*". deserialize turns the whole value into the wildcard
 * set as soon as any element is "*", and discards the other elements. contains answers true for
 * any address while isAll is set.
 */
package welmevia.shared.util

import welmevia.shared.string.extensions.splitSimple
import welmevia.shared.transform.Value

@Value
class IpSet(private var isAll: Boolean = false, private val ips: Set<IpAddress> = emptySet()) {

    companion object {

        @JvmStatic
        val ALL = IpSet(true)

        @JvmStatic
        @Value
        fun deserialize(value: String): IpSet {
            val values = value.splitSimple(",")
            if (values.contains("*")) return IpSet(true)
            return values.map { IpAddress(it) }.toSet().let { IpSet(ips = it) }
        }
    }

    operator fun contains(ip: IpAddress): Boolean = if (isAll) true else ips.contains(ip)
    override fun toString() = serailize()
    @Value
    fun serailize() = if (isAll) "*" else ips.joinToString(",")
}
