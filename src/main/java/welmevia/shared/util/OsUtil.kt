/*
 * Reports facts about the host by running shell commands. CPU count and memory come from sysctl on
 * macOS, and from nproc and free on other systems. The instance type comes from EC2 instance
 * metadata. Every property read reruns its command, and output that cannot be parsed throws.
 */
package welmevia.shared.util

import com.amazonaws.util.EC2MetadataUtils

import welmevia.shared.io.ExecProcess

import org.apache.log4j.Logger

object OsUtil {

    private val log = Logger.getLogger(OsUtil::class.java)

    private val isMac: Boolean get() = System.getProperty("os.name").toLowerCase().contains("mac")

    val cpus: Int
        get() = if (isMac) {
            ExecProcess("sysctl -n hw.logicalcpu").execToString().trim().toInt()
        } else {
            ExecProcess("nproc --all").execToString().trim().toInt()
        }

    val memory: Long
        get() = if (isMac) {
            ExecProcess("sysctl -n hw.memsize").execToString().trim().toLong()
        } else {
            // This takes the first number after "Mem:" in free -m, which is total megabytes. The
            // macOS branch instead returns bytes.
            Regex("Mem:\\s+\\d+")
                    .find(ExecProcess("free -m").execToString())!!
                    .value
                    .let { Regex("\\d+")
                            .find(it) }?.value?.toLong()!!
        }

    val instanceType: String
        get() = if (isMac)
            "N/A (Mac)"
        else
            EC2MetadataUtils.getInstanceType()
}
