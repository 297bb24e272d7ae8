package welmevia.shared.webmethod

import welmevia.shared.util.Timing
import java.io.InputStream
import java.nio.charset.Charset
import javax.servlet.http.HttpServletResponse

fun InputStream.readToString(encoding: String = "UTF-8", expectSize: Int = 1024): String {
    val builder = StringBuilder(expectSize)
    // forEachLine drops line breaks, so "a\nb" becomes "ab". expectSize only sets initial
    // capacity.
    this.reader(Charset.forName(encoding)).forEachLine { builder.append(it) }
    return builder.toString()
}

fun Timing.addHeader(path: WebMethodResolvedPath, response: HttpServletResponse) {
    val total = "total;dur=$lifetime"
    // Default separator ", ", e.g. "db;dur=12, total;dur=40", with total always last.
    val times = times().joinToString { "${it.first};dur=${it.second}" }

    response.addHeader(
            "Server-Timing",
            if (times.isBlank()) {
                total
            } else {
                "$times, $total"
            }
    )
}
