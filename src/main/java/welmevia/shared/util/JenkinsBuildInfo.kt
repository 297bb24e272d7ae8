/*
 * Loads build metadata from the classpath resource jenkins_build.properties into a serializable
 * value. getInstance rereads the file on every call. Any failure gives a placeholder with the
 * current time and "???" in every text field.
 */
package welmevia.shared.util

import welmevia.shared.serialization.Serialize
import welmevia.shared.serialization.SerializeProp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties

import org.apache.log4j.Logger

@Serialize
data class JenkinsBuildInfo(
        @param:SerializeProp("buildDate") val buildDate: Date?,
        @param:SerializeProp("buildName") val buildName: String,
        @param:SerializeProp("branch") val branch: String,
        @param:SerializeProp("commitId") val commitId: String,
        @param:SerializeProp("publicName") val publicName: String
) {
    /**
     * Uses the first eight characters of the commit id, or the whole id when it is shorter. The
     * "???" placeholder therefore stays as it is.
     */
    val commitIdShort = if (commitId.length < 8) commitId else commitId.substring(0, 8)

    companion object {

        // This formatter matches output in the style of the Unix date command, with the day name
        // first and the year last. SimpleDateFormat is not thread-safe, so each parse holds its
        // lock.
        private val unixDateFormat = SimpleDateFormat("E MMM d kk:mm:ss z yyyy")
        private val log = Logger.getLogger(JenkinsBuildInfo::class.java)
        const val uninitializedValue = "???"

        @JvmStatic
        fun getInstance(): JenkinsBuildInfo {
            return fromPropsFile()
        }

        fun fromPropsFile(): JenkinsBuildInfo {
            val properties = Properties()
            return try {
                // A missing resource yields a null stream, and loading from it throws, which ends
                // in the fallback.
                JenkinsBuildInfo::class.java.getResourceAsStream("/resources/jenkins_build.properties").use { properties.load(it) }
                // A missing property comes back as null. parse then throws, or the null is
                // rejected by a non-null constructor parameter, and either way control reaches the
                // catch.
                properties.getProperty("build_date")
                        .let { synchronized(unixDateFormat) { unixDateFormat.parse(it) } }
                        .let { date ->
                            properties.getProperty("build_name")
                                    .let { name ->
                                        properties.getProperty("git_branch")
                                                .let { gitBranch ->
                                                    properties.getProperty("git_commit")
                                                            .let { gitCommit ->
                                                                properties.getProperty("public_release_name")
                                                                        .let { publicName ->
                                                                            JenkinsBuildInfo(date, name, gitBranch, gitCommit, publicName)
                                                                        }
                                                            }
                                                }
                                    }
                        }
            } catch (e: Exception) {
                log.warn("error parsing build info", e)
                JenkinsBuildInfo(Date(), uninitializedValue, uninitializedValue, uninitializedValue, uninitializedValue)
            }
        }
    }
}
