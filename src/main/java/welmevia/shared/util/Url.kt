package welmevia.shared.util

import welmevia.shared.string.extensions.ensureEndsWith
import welmevia.shared.transform.Value

import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder

@Value
class Url : Serializable {
	private val url: String

	val protocol: String?
		get() = SString.wrap(url).head("://", 1, false).trim().toStringIfEmptyNull()

	/**
	 * If there is no "://", the whole url is scanned. With no "/" after the host, the remainder is
	 * returned as is, so "h:8080" gives "h:8080".
	 */
	private val hostAndPort: String
		get() {
			val parts = StringUtil.breakAt(url, "://", 1)
			var rest = parts[1]
			if (parts[0] == null) rest = url
			val hostParts = StringUtil.breakAt(rest, "/", 1)
			if (hostParts[0] == null) return rest
			return hostParts[0]
		}

	val host: String
		get() = StringUtil.head(hostAndPort, ":", 1, true)

	val port: Int?
		get() {
			val partStr = StringUtil.tail(hostAndPort, ":", 1, false)
			return if (StringUtil.isEmpty(partStr)) null else partStr.toIntOrNull()
		}

	fun replaceProtocol(protocol: String): Url {
		var proto = protocol
		if (!proto.endsWith("://")) {
			proto = StringUtil.head(proto, ":", 1, true) + "://"
		}
		val parts = StringUtil.breakAt(url, "://")
		if (parts[0] == null) {
			return Url(proto + url)
		}
		return Url(proto + parts[1])
	}

	fun ensureProtocolHttps(): Url {
		return ensureProtocol("https://")
	}

	fun ensureProtocol(protocol: String): Url {
		val inputProtocol = protocol.ensureEndsWith("://")
		val parts = StringUtil.breakAt(url, "://")
		// An existing protocol is kept even if it differs from the one asked for. Only a url
		// without "://" gets the prefix.
		return if (parts[0] == null) Url(inputProtocol + url) else this
	}

	fun replaceHost(newHost: String?): Url {
		var result = this
		if (newHost!!.contains("://")) {
			var parts = StringUtil.breakAt(url, "://")
			if (parts[0] == null) {
				result = Url(StringUtil.combine(newHost, "/", StringUtil.tail(url, "/", 1, false)))
			} else {
				result = Url(StringUtil.combine(newHost, "/", StringUtil.tail(parts[1], "/", 1, false)))
			}
		} else {
			var parts = StringUtil.breakAt(url, "://")
			if (parts[0] == null) {
				result = Url(StringUtil.combine(newHost, "/", StringUtil.tail(url, "/", 1, false)))
			} else {
				result = Url(parts[0] + "://" + StringUtil.combine(newHost, "/", StringUtil.tail(parts[1], "/", 1, false)))
			}
		}
		return result
	}

	fun prependPath(path: String): Url {
		return prependResource(path)
	}

	private fun prependResource(part: String): Url {
		// The part is not encoded here. Passing hostAndPort plus part back through replaceHost
		// makes the part the first path segment.
		val newPart = StringUtil.combine(hostAndPort, "/", part)
		return replaceHost(newPart)
	}

	fun appendPath(path: Any): Url {
		return appendResource(path)
	}

	private fun appendResource(input: Any?): Url {
		if (input == null) {
			return this
		}
		var part = input.toString()
		// Encoding happens before the slash check, so "a/b" becomes "a%2Fb" and is appended as
		// "/a%2Fb".
		part = encode(part)
		val builder = StringBuilder(url)
		if (!part.startsWith("/")) part = "/$part"
		// The path part goes in front of any query string
		val pos = builder.indexOf("?")
		if (pos > -1) {
			builder.insert(pos, part)
		} else {
			builder.append(part)
		}
		return Url(builder.toString())
	}

	fun addParameter(name: String, value: Any?): Url {
		if (value == null) return this
		var result = toString()
		// The first parameter opens the query with "?", and each later one is joined with "&".
		result = if (!result.contains("?")) "$result?" else "$result&"
		result += "${encode(name)}=${encode(value.toString())}"
		return Url(result)
	}

	fun addParameters(params: Map<String, Any?>): Url {
		var url = this
		// Parameters are added in the map's iteration order. Null values are skipped by
		// addParameter.
		for ((key, value) in params) {
			url = url.addParameter(key, value)
		}
		return url
	}

	private fun encode(part: String): String {
		try {
			return URLEncoder.encode(part, "UTF-8")
		} catch (e: UnsupportedEncodingException) {
			throw IllegalArgumentException(e)
		}
	}

	@Value
	override fun toString(): String {
		return url
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true

		if (other !is Url) return false

		if (url != other.url) return false

		return true
	}

	override fun hashCode(): Int {
		return url.hashCode()
	}

	constructor(url: URL) : this(url.toExternalForm())

	@Value
	constructor(serverUrl: String?) {
		// A null string becomes an empty url rather than failing.
		url = serverUrl ?: ""
	}

	constructor(vararg parts: String) {
		url = StringUtil.combineMany("/", *parts)
	}
}
