/*
 * Passes the reified type argument T to proxy as its Class.
 */
package welmevia.shared.task.extensions

import welmevia.shared.task.TaskBuilder

inline fun <reified T> TaskBuilder.proxy() = proxy(T::class.java)
