package welmevia.shared.util

/** Exception used to capture a stack trace; by default the message names the current thread. */
class TraceException : Exception {
    constructor(message: String) : super(message)
    /**
     * The thread name is taken from the thread that constructs the exception.
     */
    constructor() : this("Thread(${Thread.currentThread().name})")
}
