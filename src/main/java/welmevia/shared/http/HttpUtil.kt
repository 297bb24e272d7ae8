/*
 * Stateless helpers over the servlet request and response: they read the client address, headers,
 * parameters and URL pieces from a request, and set length, filename and method-rejection headers
 * on a response. Header and parameter maps are built in two passes: first the names are collected,
 * optionally filtered by a prefix, and then each value is looked up. The print helpers sort those
 * maps by name and write one "name => value" line per entry.
 */
package welmevia.shared.http

import welmevia.shared.util.StringUtil
import org.apache.log4j.Logger
import java.io.IOException
import java.io.PrintStream
import java.io.Writer
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

object HttpUtil {

    private val log = Logger.getLogger(HttpUtil::class.java)

    const val USER_AGENT_KEY = "User-Agent"
    const val FORWARDED_FOR_HEADER = "X-FORWARDED-FOR"

    fun toStringDebug(response: HttpResponse?): String {
        // A null response gives a fixed marker string rather than throwing, so callers can log the
        // result without checking first.
        if (response == null) return "HttpResponse(NULL)"
        return "HttpResponse(${response.responseCode} \"${response.getMessageAsString()}\")"
    }

    /** First address of the forwarded-for header when present, otherwise the remote address */
    fun getClientAddress(request: HttpServletRequest) : String {
        val forwardedAddresses = request.getHeader(FORWARDED_FOR_HEADER)
        // The first comma-separated entry is returned untrimmed, so a header "A, B" yields "A".
        // Without the header the container's remote address is used.
        return if (StringUtil.ne(forwardedAddresses)) {
            forwardedAddresses.split(",").first()
        } else {
            request.remoteAddr
        }
    }

    fun getUserAgent(request: HttpServletRequest): String {
        // A missing User-Agent header becomes an empty string, so callers never get null here.
        return request.getHeader(USER_AGENT_KEY)?:""
    }

    fun getAwsTraceId(request: HttpServletRequest) : String?{
        // Returns null when the request has no such header.
        return request.getHeader("X-Amzn-Trace-Id")
    }

    /**
     * The servlet API takes the length as an int, so a length over 2 GiB goes out as the header.
     */
    @JvmStatic
    fun setContentLength(response: HttpServletResponse, bytes: Long) {
        // For example, 3,000,000,000 bytes is written as decimal header text, while 1,024 goes
        // through setContentLength as an int.
        if (bytes > Int.MAX_VALUE) response.setHeader("Content-Length", bytes.toString())
        else response.setContentLength(bytes.toInt())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun printRequestHeaders(request: HttpServletRequest, out: Writer) {
        // toSortedMap uses String's case-sensitive natural order, so uppercase names sort before
        // lowercase ones.
        getHeadersMap(request).toSortedMap().forEach {
            out.appendLine("${it.key} => ${it.value}")
        }
    }

    fun getHeadersMap(request: HttpServletRequest, prefix: String? = null):Map<String, String>{
        // getHeader gives only the first value of a header sent several times, so extra values do
        // not appear in the map.
        return getHeadersWithPrefix(request, prefix).associateWith { request.getHeader(it) }
    }

    fun getHeaderNames(request: HttpServletRequest): List<String> {
        return getHeadersWithPrefix(request, null)
    }

    /**
     * A null prefix keeps every name. Otherwise the match is a case-sensitive startsWith, so the
     * prefix "X-" does not match a name reported as "x-id".
     */
    fun getHeadersWithPrefix(request: HttpServletRequest, prefix: String? = null): List<String> {
        val out = mutableListOf<String>()
        val headers = request.headerNames
        while (headers.hasMoreElements()) {
            val obj = headers.nextElement() as String
            if (prefix == null || obj.startsWith(prefix)) {
                out.add(obj)
            }
        }
        return out
    }

    fun printRequestParameters(request: HttpServletRequest, out: PrintStream) {
        getParametersMap(request).toSortedMap().forEach {
            out.println("${it.key} => ${it.value}")
        }
    }

    fun getParametersMap(request: HttpServletRequest, prefix: String? = null):Map<String, String>{
        // getParameter returns only the first value of a multi-valued parameter, so later values
        // are dropped from the map.
        return getParametersWithPrefix(request, prefix).associateWith { request.getParameter(it) }
    }

    fun getParameterNames(request: HttpServletRequest): List<String> {
        return getParametersWithPrefix(request, null)
    }

    fun getParametersWithPrefix(request: HttpServletRequest, prefix: String? = null): List<String> {
        val out = mutableListOf<String>()
        val names = request.parameterNames
        while (names.hasMoreElements()) {
            val obj = names.nextElement() as String
            if (prefix == null || obj.startsWith(prefix)) {
                out.add(obj)
            }
        }
        return out
    }

    /** baseUrl, without the final slash */
    fun getBaseUrl(request: HttpServletRequest) : String{
        return getBaseUrl(request, true)
    }

    /** baseUrl, without the final slash */
    fun getBaseUrlNoProtocol(request: HttpServletRequest) : String{
        return getBaseUrl(request, false)
    }

    /** baseUrl, without the final slash */
    private fun getBaseUrl(request: HttpServletRequest, includeProtocol: Boolean) : String{
        val url = request.requestURL.toString()
        val protocolLength = url.indexOf("://") + 3
        val protocol = url.substring(0, protocolLength)
        val trailingSlash = url.indexOf("/", protocolLength)
        val serverAndPort = if (trailingSlash < 0) url.substring(protocolLength) else url.substring(protocolLength, trailingSlash)
        // The context path is appended as the container reports it, so a root context adds nothing
        // and no trailing slash appears.
        var baseUrl = serverAndPort + request.contextPath
        if (includeProtocol) baseUrl = protocol + baseUrl
        return baseUrl
    }

    fun getProtocolServerPort(request: HttpServletRequest): String {
        val url = request.requestURL.toString()
        val indexOfDoubleSlash = url.indexOf("//")
        val indexOfSlash = url.indexOf("/", indexOfDoubleSlash + 2)
        return if(indexOfSlash>-1) url.substring(0, indexOfSlash) else url
    }

    fun setDownloadFileName(response: HttpServletResponse, downloadFileName: String?) {
        // Nothing is set for a null or empty name.
        if (StringUtil.isNotEmpty(downloadFileName)) {
            var filename = downloadFileName!!
            // The name is first reduced to ASCII with '?' as the substitute. Then slash, colon,
            // backslash and double quote are passed to translate with "-", before the name is
            // placed inside the quoted filename parameter.
            filename = StringUtil.toASCII(filename, '?')
            filename = StringUtil.translate(filename, "/:\\\"", "-")
            response.setHeader("Content-disposition", "inline; filename=\"${filename}\"");
        }
    }

    @Throws(IOException::class)
    fun requirePost(request: HttpServletRequest, response: HttpServletResponse): Boolean {
        // The comparison ignores case, so "post" and "POST" both pass. Callers must stop handling
        // the request when false is returned, because the error has already been sent.
        if (request.method.equals("post", true)) return true
        val url = getUrlWithQueryString(request)
        // A new Exception is logged only to record the stack of the caller that reached this
        // check.
        log.warn("Rejecting ${request.method} request (POST required): $url", Exception())
        response.setHeader("Allow", "POST")
        // The Allow header is set before sendError so that it goes out with the 405 response.
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "${request.method} is not supported for this request")
        return false
    }

    fun getUrlWithQueryString(request: HttpServletRequest): String {
        val url = request.requestURL.toString()
        val query = request.queryString
        // Null and empty query strings both give the bare URL, so no dangling '?' appears.
        return if(query.isNullOrEmpty()) url else "$url?$query"
    }
}
