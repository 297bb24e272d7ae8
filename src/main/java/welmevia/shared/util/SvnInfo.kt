package welmevia.shared.util

import welmevia.shared.string.extensions.tail
import java.util.Date

/** Holder for svn info data read from revision.txt.  Use getInstance() to load the data. */
data class SvnInfo(val buildDate: Date, val revision: String, val url: String) {

    /**
     * Formatted on every read; the underlying date is not cached as text.
     */
    val buildDateString: String
        get() = DateUtil.toStringISO8601(buildDate)

    val branch: String
        get() {
            val repoPath = StringUtil.tail(url, "dfs/")
            val branch: String
            // Any URL containing "trunk" anywhere after the split reports "trunk", even under a
            // branches path.
            if (repoPath.contains("trunk")) {
                branch = "trunk"
            } else {
                // With "branches/" removed, the branch name is the text before the next "/".
                val branchPath = repoPath.replace("branches/", "")
                branch = StringUtil.head(branchPath, "/")
            }
            return branch
        }

    companion object {

        /** Parse revision and URL info from revision.txt.  If the file is missing/corrupt, they will be "[unknown]" */
        @JvmStatic
        @Throws(Exception::class)
        fun getInstance(): SvnInfo {
            // A missing resource becomes an empty string, so every field keeps its default.
            val info = SvnInfo::class.java.getResourceAsStream("/revision.txt")
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return getInstance(info)
        }

        /** Parse revision and URL info from the contents of a revision.txt file.  If the file is missing/corrupt, they will be "[unknown]" */
        @JvmStatic
        fun getInstance(svnInfo: String): SvnInfo = fromSvnInfoLines(StringUtil.split(svnInfo, "\n"))

        /** Create a new SvnInfo object from the lines of a revision.txt file.  If the file is missing/corrupt, they will be "[unknown]" */
        @JvmStatic
        fun fromSvnInfoLines(fileLines: List<String>): SvnInfo {
            var rev = "[unknown]"
            var url = "[unknown]"
            // Placeholder date kept when no Build line parses.
            var build = DateUtil.newDate(1900, 1, 1)
            // Lines are scanned in order; a later line with the same prefix overwrites an earlier
            // one.
            for (file_line in fileLines) {
                // Prefix match is case-sensitive; the value is the text after ":" trimmed.
                if (file_line.startsWith("Revision")) {
                    rev = file_line.tail(":").trim()
                } else if (file_line.startsWith("URL")) {
                    url = file_line.tail(":").trim()
                } else if (file_line.startsWith("Build")) {
                    try {
                        // A null parse result keeps the previous date, and a parse exception is
                        // ignored.
                        build = DateUtil.fromString(file_line.tail(":").trim()) ?: build
                    } catch (ignore: Exception) {
                        // just skip build date; keep going
                    }

                }
            }
            return SvnInfo(build, rev, url)
        }
    }
}
