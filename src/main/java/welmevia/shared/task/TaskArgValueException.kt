/*
 * Runtime exception that pairs a message with the exception that caused a task argument value to
 * fail.
 */
package welmevia.shared.task

class TaskArgValueException(msg: String, ex: Exception) : RuntimeException(msg, ex)
