/*
 * Runs a function either by sending its argument as an event or by calling it directly, and wraps
 * the outcome in a CallResult.
 */
@file:JvmName("EventSenderKt")

package welmevia.shared.event

import welmevia.shared.task.TaskRunId
import welmevia.shared.util.FatalException

import java.lang.reflect.InvocationTargetException

import kotlin.reflect.KFunction

fun <A, R> EventSender.call(method: KFunction<R>, arg: A) =
    call(true, method, arg)

fun <A, R> EventSender.call(useSend: Boolean, method: KFunction<R>, arg: A) : CallResult<R> {
    if (useSend) {
        // send to the first topic of @OnEventTopic and keep the first task id returned
        return method.annotations.firstNotNullOfOrNull { it as? OnEventTopic }?.let {
            // If no listener returns a TaskRunId, the CallResult holds neither a task id nor a
            // result.
            CallResult<R>(sendEvent(it.value.first(), arg).filterIsInstance<TaskRunId>().firstOrNull())
        } ?: throw FatalException("missing @${OnEventTopic::class.simpleName}")

    } else {
        return try {
            CallResult<R>(result = method.call(arg))
        } catch (ex: InvocationTargetException) {
            // Unwraps the reflection wrapper so callers see the method's own exception.
            throw ex.targetException
        }
    }
}
