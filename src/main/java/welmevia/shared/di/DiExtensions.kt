/*
 * Wraps DiSession, DiContext, MutableDiContext and DiAdaptorStore calls that take a Class in
 * inline functions, so callers name the type once as a type argument and the reified parameter
 * supplies its Class. The instance forms hand over to getInstance, and the instanceTry forms to
 * tryInstance with a nullable result. open and useInstance create a session, run a block on it and
 * return the block's value. The onRequest, onCached, onThread and onSingleton families wrap a
 * DiSession lambda in a DiFactory, register it and return the handle.
 */
package welmevia.shared.di

import welmevia.shared.collection.KeyTuple
import welmevia.shared.collection.Ref
import welmevia.shared.string.extensions.div
import welmevia.shared.util.FactorySource
import welmevia.shared.util.TimeDelta
import welmevia.shared.util.use

/**
 * T::class.java on a reified T gives the erased class, so instance<List<String>>() looks up
 * List::class.java.
 */
inline fun <reified T> DiSession.instance(): T = getInstance(T::class.java)

inline fun <reified T> DiSession.instance(key: String): T =
    getInstance(key, T::class.java)

// Resolves "<prefix>.<key>" with the tuple's type.
inline fun <T> DiSession.instance(
    prefix: String,
    key: KeyTuple<T>
): T = getInstance(KeyTuple(prefix / "." / key.key, key.type))

/**
 * Not reified: the tuple already carries its type, for example one built by diKey.
 */
inline fun <T> DiSession.instance(key: KeyTuple<T>): T = getInstance(key)

inline fun <reified T> DiSession.instanceTry(): T? = tryInstance(T::class.java)

inline fun <reified T> DiSession.instanceTry(key: String): T? =
    tryInstance(key, T::class.java)

// Resolves "<prefix>.<key>" with the tuple's type.
inline fun <T> DiSession.instanceTry(
    prefix: String,
    key: KeyTuple<T>
): T? = tryInstance(KeyTuple(prefix / "." / key.key, key.type))

inline fun <T> DiSession.instanceTry(key: KeyTuple<T>): T? = tryInstance(key)

inline fun <reified T> DiSession.factorySource(): FactorySource<T> =
    getFactorySource(T::class.java)

inline fun <reified T> DiSession.factorySource(key: String): FactorySource<T> =
    getFactorySource(key, T::class.java)

/**
 * T is bounded by Any, so defValue cannot be null.
 */
inline fun <reified T : Any> DiSession.factorySource(
    key: String,
    defValue: T
): FactorySource<T> =
    getFactorySource(key, T::class.java, defValue)

/**
 * Example: diKey<String>("host") yields KeyTuple("host", String::class.java), which the KeyTuple
 * overloads of instance and instanceTry consume.
 */
inline fun <reified T> diKey(key: String): KeyTuple<T> = KeyTuple(key, T::class.java)

/**
 * The session is created from this store with inClass and usage, and fn runs with the session as
 * receiver; fn's return value is the result. Here usage must be a string, unlike useInstance.
 */
inline fun <T> DiAdaptorStore.open(
    inClass: Class<*>,
    usage: String,
    fn: DiSession.() -> T
): T = DiSession.newSession(this, inClass, usage).use { di -> di.fn() }

/**
 * usage may be null here. One instance of T is resolved and fn runs with it as receiver, so fn
 * never sees the session itself.
 */
inline fun <reified T, R> DiAdaptorStore.useInstance(
    inClass: Class<*>,
    usage: String? = null,
    fn: T.() -> R
): R = DiSession.newSession(this, inClass, usage).use { di -> di.getInstance<T>(T::class.java).fn() }

/**
 * Same shape as the store form, but the session comes from this context's own newSession.
 */
inline fun <T> DiContext.open(
    inClass: Class<*>,
    usage: String,
    fn: DiSession.() -> T
): T = newSession(inClass, usage).use { di -> di.fn() }

/**
 * Returns a Ref from ref instead of resolving now; usage is a Class here, not a string.
 */
inline fun <reified T> DiContext.instanceRef(usage: Class<*>): Ref<T> = ref(usage, T::class.java)

inline fun <reified T> DiContext.instanceRef(
    usage: Class<*>,
    key: String
): Ref<T> = ref(usage, key, T::class.java)

/**
 * buildFn is crossinline because it runs inside newInstance of an anonymous DiFactory rather than
 * in this body, so it cannot return from the caller.
 */
inline fun <reified T : Any> MutableDiContext.onRequest(
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerRequest<T>(T::class.java, object : DiFactory<T>() {
    // Each newInstance call runs buildFn with the passed session as receiver.
    override fun newInstance(session: DiSession): T = session.buildFn()
})

inline fun <reified T : Any> MutableDiContext.onRequest(
    key: String,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerRequest<T>(key, T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

/**
 * Only tuple.key is passed on; the registered type is the reified T and tuple.type is not read,
 * though both name T at compile time.
 */
inline fun <reified T : Any> MutableDiContext.onRequest(
    tuple: KeyTuple<T>,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerRequest<T>(tuple.key, T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

/**
 * The timeout goes to registerCached ahead of the type; the factory is built as in onRequest.
 */
inline fun <reified T : Any> MutableDiContext.onCached(
    timeout: TimeDelta,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerCached<T>(timeout, T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

inline fun <reified T : Any> MutableDiContext.onCached(
    timeout: TimeDelta,
    key: String,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerCached<T>(timeout, key, T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

inline fun <reified T : Any> MutableDiContext.onCached(
    timeout: TimeDelta,
    tuple: KeyTuple<T>,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerCached<T>(timeout, tuple.key, T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

/**
 * Same factory wrapping as onRequest, handed to registerThread.
 */
inline fun <reified T: Any> MutableDiContext.onThread(
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerThread<T>(T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

inline fun <reified T: Any> MutableDiContext.onThread(
    key: String,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerThread<T>(key, T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

inline fun <reified T: Any> MutableDiContext.onThread(
    tuple: KeyTuple<T>,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerThread<T>(tuple.key, T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

/**
 * Same factory wrapping, handed to registerSingleton; the key and tuple overloads below follow the
 * onRequest pattern.
 */
inline fun <reified T: Any> MutableDiContext.onSingleton(
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerSingleton<T>(T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

inline fun <reified T: Any> MutableDiContext.onSingleton(
    key: String,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerSingleton<T>(key, T::class.java, object : DiFactory<T>() {
    override fun newInstance(session: DiSession): T = session.buildFn()
})

inline fun <reified T: Any> MutableDiContext.onSingleton(
    tuple: KeyTuple<T>,
    crossinline buildFn: DiSession.() -> T
): DiContext.DiAdaptorHandle<T> = registerSingleton<T>(tuple.key, T::class.java, object : DiFactory<T>() {
    // As in every overload here, the factory only forwards to buildFn and holds no state of its
    // own.
    override fun newInstance(session: DiSession): T = session.buildFn()
})
