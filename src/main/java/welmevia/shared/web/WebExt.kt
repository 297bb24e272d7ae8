/*
 * Extension functions read and write servlet session and request attributes through typed KeyTuple
 * keys. They also collect request parameters by name or prefix. Request get looks in request
 * attributes first and falls back to the session. The casts are unchecked.
 */
package welmevia.shared.web

import welmevia.shared.collection.KeyTuple
import welmevia.shared.http.HttpUtil
import welmevia.shared.util.IpAddress
import welmevia.shared.util.StringUtil

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpSession

operator fun <T> HttpSession.get(tuple: KeyTuple<T>): T? {
	return getAttribute(tuple.getKey()!!) as T?
}

operator fun <T> HttpSession.set(tuple: KeyTuple<T>, value: T?) {
	setAttribute(tuple.getKey()!!, value)
}

/**
 * Unlike the string overload, this also requires the stored value to be an instance of the tuple's
 * type.
 */
fun <T> HttpSession.hasAttribute(tuple: KeyTuple<T>): Boolean {
	val obj = getAttribute(tuple.key) ?: return false
	return tuple.type.isInstance(obj)
}

fun HttpSession.hasAttribute(attr: String): Boolean {
	return getAttribute(attr) != null
}

operator fun <T> HttpServletRequest.get(tuple: KeyTuple<T>): T {
	var obj = getAttribute(tuple.key)
	if (obj == null) obj = session.getAttribute(tuple.key)
	return obj as T
}

fun HttpServletRequest.getParameterNamesSet(): Set<String> {
		val set = HashSet<String>()
		val en = parameterNames
		while (en.hasMoreElements()) {
			// Null names are skipped, and the set removes duplicates.
			val next = en.nextElement() as String?
			if (next != null) set.add(next.toString())
		}
		return set
	}

fun HttpServletRequest.hasParameter(parameterName: String): Boolean {
	return StringUtil.isNotEmpty(this.getParameter(parameterName))
}

fun HttpServletRequest.getParametersWithPrefix(prefix: String): Map<String, String> {
	val params = HashMap<String, String>()
	parameterMap.keys.filter { (it as String).startsWith(prefix) }.forEach {
		val key = it as String
		val value = getParameter(key)
		// Parameters with empty values are left out of the map.
		if (StringUtil.isNotEmpty(value)) {
			// The new key starts after the first "_" at or past the prefix, so prefix "opt" and
			// key "opt_color" give "color". Without "_", indexOf returns -1, so the whole key is
			// kept.
			val i = key.indexOf("_", prefix.length) + 1
			params[key.substring(i)] = value
		}
	}
	return params
}

val HttpServletRequest.ipAddress: IpAddress
	get() = IpAddress(HttpUtil.getClientAddress(this))

val HttpServletRequest.userAgent: String
	get() = HttpUtil.getUserAgent(this)
