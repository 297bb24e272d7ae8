/*
 * Collects general helpers used across the shared code: scope and conditional builders, wrappers
 * that release a resource, null and boolean checks, retry loops, thread and time shortcuts,
 * formatting, and class-hierarchy tests. Many are inline, so lambdas passed to them compile into
 * the caller and can return from it. The resource helpers share one shape: acquire, run the lambda
 * inside try, and release in finally, so the release happens whether the lambda returns or throws.
 * The three retry helpers share one loop and sleep schedule and differ only in how they report the
 * final failure.
 */
package welmevia.shared.kotlin.extensions

import welmevia.shared.collection.Ref
import welmevia.shared.collection.ValueRef
import welmevia.shared.util.Closable
import welmevia.shared.util.DateRange
import welmevia.shared.util.Factory
import welmevia.shared.util.FactorySource
import welmevia.shared.util.NullUtil
import welmevia.shared.util.TimeDelta

import java.util.Date

inline public fun <T> T.with(f: T.() -> Unit): T {
    return this.apply { f() }
}

inline public fun <T> T.build(f: T.() -> Unit): T {
    return this.apply { f() }
}

inline public fun <T> T.withIf(test: Boolean, f: T.() -> Unit): T {
    return this.apply { if (test) f() }
}

/**
 * Unlike withIf, the lambda's result replaces the receiver, which suits immutable values; when
 * test is false, f is never called and the receiver comes back as is.
 */
inline public fun <T> T.letIf(test: Boolean, f: T.() -> T): T {
    return if (test) this.f() else this
}

/**
 * The lambda gets the nullable item itself as its receiver, so it must handle null; whatever f
 * returns is passed straight back.
 */
inline public fun <T,R> using(item: T?, f: T?.() -> R): R {
    return item.f()
}

inline public fun <T> scope(f: ()->T): T {
  return f()
}

inline public fun <T> block(f: ()->T): T {
	return f()
}

/**
 * Both false and null count as not passing; only an explicit true runs f.
 */
inline public fun <T> ifOrNull(test: Boolean?, f: ()->T ): T? {
	return if (test==true) f() else null
}

/**
 * The label is accepted but never read.
 */
inline public fun <T> scope(label:String="", f: ()->T): T {
  return f()
}

/**
 * Only Exception subclasses reach the handler, so Errors still propagate; the handler's return
 * value stands in for the block's result.
 */
inline public fun <T> attempt(f: ()->T, exceptionHandler: (Exception)->T): T {
    return try {
        f()
    } catch (e:Exception) {
        exceptionHandler(e)
    }
}

/**
 * Joins the pair's two elements with third, e.g. (1 to 2) too 3 passes 1, 2, 3 to Tri.
 */
public infix fun <A, B, C> Pair<A, B>.too(third: C): Tri<A, B, C> {
    return Tri(this.first, this.second, third)
}

/**
 * Builds the shared collection Pair rather than kotlin.Pair, so `a pair b` and `a to b` produce
 * different classes.
 */
public infix fun <A, B> A.pair(second: B): welmevia.shared.collection.Pair<A, B> {
    return welmevia.shared.collection.Pair<A, B>(this, second)
}

public fun <A> returns(a: A): A {
	return a
}

public fun <A, B> returns(a: A, b: B): Pair<A, B> {
	return Pair(a, b)
}

public fun <A, B, C> returns(a: A, b: B, c: C): Tri<A, B, C> {
	return Tri(a, b, c)
}

public fun <A, B, C, D> returns(a: A, b: B, c: C, d: D): Quad<A, B, C, D> {
	return Quad(a, b, c, d)
}

/**
 * close runs in finally, so if close itself throws, that exception replaces any thrown by f.
 */
inline public fun <T: Closable, E> T.use(f: T.() -> E): E {
    return try { f() } finally { close() }
}

/**
 * Unlike use, exceptions from close are swallowed, so the caller sees only a failure from f.
 */
inline public fun <T: AutoCloseable,E> T.useAutoCloseable(f: T.() -> E): E {
    return try { f() } finally { closeIgnoreEx() }
}

public fun <T: AutoCloseable> T.closeIgnoreEx() {
    try { close() } catch(ex: Exception) { /* ignore */ }
}

/**
 * open takes a usage label, here the caller's simple class name; the returned handle is cast to
 * Factory for the instance and closed once f returns or throws.
 */
inline public fun <T: Any, R> FactorySource<T>.use(usedIn: Class<*>, f: T.() -> R): R {
    val closable = open(usedIn.simpleName)
    try {
        val factory = closable as Factory<T>
        return f(factory.getInstance())
    } finally {
        closable.close()
    }
}

inline public fun <T: Any, R> FactorySource<T>.use(usage: String, f: T.() -> R): R {
    val closable = open(usage)
    try {
        val factory = closable as Factory<T>
        return f(factory.getInstance())
    } finally {
        closable.close()
    }
}

inline public fun <T:Any,R> FactorySource<T>.use(usedIn: Class<*>, usage: String, f: T.() -> R): R {
    // The label joins class and usage, e.g. class MyJob and usage "load" give "MyJob:load".
    val closable = open("${usedIn.simpleName}:$usage")
    try {
        val factory = closable as Factory<T>
        return f(factory.getInstance())
    } finally {
        closable.close()
    }
}

inline public fun <T:Any,R> FactorySource<T>.use(usedIn: Any, usage: String, f: T.() -> R): R {
    // Uses the runtime class of usedIn, so passing `this` labels the call with the concrete
    // subclass name.
    val closable = open("${usedIn.javaClass.simpleName}:$usage")
    try {
        val factory = closable as Factory<T>
        return f(factory.getInstance())
    } finally {
        closable.close()
    }
}

inline public fun <T:Any,R> FactorySource<T>.use(f: T.() -> R): R {
    // With no caller given, every such call shares the fixed label "kotlin.use".
    val closable = open("kotlin.use")
    try {
        val factory = closable as Factory<T>
        return f(factory.getInstance())
    } finally {
        closable.close()
    }
}

inline public fun Any?.isNull(): Boolean {
    return NullUtil.isNull(this)
}

inline public fun Any?.isNotNull(): Boolean {
    return !NullUtil.isNull(this)
}

inline public fun Any?.isNully(): Boolean {
    return NullUtil.isNull(this)
}

inline public fun Any?.isNotNully(): Boolean {
    return !NullUtil.isNull(this)
}

/**
 * f runs only for a non-null value, and the original value is returned either way so calls can be
 * chained.
 */
inline public fun <T> onNotNull(value: T?, f: (T)->Unit): T? {
    value?.let { f(it) }
    return value
}

inline public fun <T> ifNull(value: T?, f: ()->T): T {
    return when (value) {
        null -> f()
        else -> value
    }
}

/**
 * Polls f until it yields non-null. breakOn is checked before each call, so if it already reads
 * true, f never runs. The default flag is created here and held by nobody else, so with it only a
 * non-null result ends the loop.
 */
inline public fun <T> whileNull(breakOn: Ref<Boolean> = ValueRef.wrap(false), sleepMills:Int=0, f: ()->T?): T {
    while (!breakOn.get()) {
        val value = f()
        if (value != null)
             return value
        if (sleepMills > 0)
            Thread.sleep(sleepMills.toLong())
    }
    // Reached only after breakOn reads true.
    throw InterruptedException()
}

inline public fun <T, R> T?.onLetOrNull(test: T, onEquals: ()->R?): R? {
    // Comparison uses ==, i.e. equals, and any mismatch yields null without running onEquals.
    return if(this == test) {
        onEquals()
    } else {
        null
    }
}

inline public fun <T> T.on(test: T, onEquals: ()->Unit): T {
    if(this == test) {
        onEquals()
    }
    return this
}

/**
 * Values that are not an A pass through unchanged; matching values are replaced by fn's result.
 */
public inline fun <reified A> Any?.onIs(fn: (A)->Any?): Any? {
    return if(this is A) fn(this) else this
}

/**
 * Exceptions not of type retryOn are rethrown at once. The wait grows with the square of the
 * attempt number: with sleepMills 100 and 3 attempts it sleeps 100 ms after the first failure and
 * 400 ms after the second, with no wait after the last.
 */
inline public fun <T> retry(
    retryOn: Class<out Exception> = Exception::class.java,
    attempts: Int = 3,
    sleepMills: Int = 0,
    block: () -> T): T {
    var lastEx: Exception? = null
    for(attempt in 1..attempts) {
        try {
            return block()
        } catch(ex: Exception) {
            if(retryOn.isInstance(ex)) {
                lastEx = ex
                if(attempt < attempts) {
                    Thread.sleep((sleepMills *  attempt * attempt).toLong())
                }
            } else {
               throw ex
            }
        }
    }
    // lastEx holds the final retryable failure; it is null only when attempts is zero or less, so
    // the loop never ran.
    throw lastEx ?: IllegalStateException()
}

/**
 * Runs the same loop as retry, but the outer catch turns every throw into a return value: null
 * means success, otherwise the result is the last retryable failure or the first non-retryable
 * one.
 */
inline public fun retryElse(
    retryOn: Class<out Exception> = Exception::class.java,
    attempts: Int = 3,
    sleepMills: Int = 0,
    block: () -> Any?): Exception? {
    try {
        var lastEx: Exception? = null
        for(attempt in 1..attempts) {
            try {
                block()
                return null // Success
            } catch(ex: Exception) {
                if(retryOn.isInstance(ex)) {
                    lastEx = ex
                    if(attempt < attempts) {
                        Thread.sleep((sleepMills *  attempt * attempt).toLong())
                    }
                } else {
                    throw ex
                }
            }
        }
        throw lastEx ?: IllegalStateException()
    } catch(ex: Exception) {
        return ex
    }
}

inline public fun <T: Any, R> retryLoad(
    first: T? = null,
    load: ()->T,
    retryOn: Class<out Exception> = Exception::class.java,
    attempts: Int = 3,
    sleepMills: Int = 0,
    block: T.() -> R): R {
    // A supplied first item is used for the first attempt; otherwise load provides it. A throw
    // from this initial load is not retried.
    var item: T = if(first != null) first else load()
    var lastEx: Exception? = null
    for(attempt in 1..attempts) {
        // After a retryable failure a fresh item is loaded before the next attempt. load runs
        // outside the try, so a failing reload ends the loop at once.
        if(lastEx != null) item = load()
        try {
            return item.block()
        } catch(ex: Exception) {
            if(retryOn.isInstance(ex)) {
                lastEx = ex
                if(attempt < attempts) {
                    Thread.sleep((sleepMills *  attempt * attempt).toLong())
                }
            } else {
                throw ex
            }
        }
    }
    throw lastEx ?: IllegalStateException()
}

public fun newThread(name: String, action: () -> Unit): Thread {
	return Thread(action, name)
}

public fun newThreadStarted(name: String, action: () -> Unit): Thread {
	return newThread(name, action).with(Thread::start)
}

public fun newThreadDaemonStarted(name: String, action: () -> Unit): Thread {
	// isDaemon must be set before start, since Thread.setDaemon throws IllegalThreadStateException
	// on a thread that has already started.
	return newThread(name, action).with {
		isDaemon = true
		start()
	}
}

/**
 * defFn runs once per thread, on that thread's first get or its first get after remove.
 */
public fun <T> threadLocal(defFn:()->T): ThreadLocal<T> {
    return object : ThreadLocal<T>() {
        override fun initialValue(): T { return defFn() }
    }
}

public fun time(): Long {
    return System.currentTimeMillis()
}

public fun timeNano(): Long {
    return System.nanoTime()
}

/**
 * A null date becomes the epoch, Date(0).
 */
public fun Date?.orOld1970(): Date {
    return if(this == null) Date(0L) else this
}

public fun now(): Date {
    return Date()
}

/**
 * The message goes to standard output, and only when block returns normally.
 */
public inline fun <T> timeOperation(label: String, block: ()->T): T {
    var start = time()
    val result = block()
    val runTime = TimeDelta.toNow(start)
    val message = "Runtime for '$label': $runTime"
    println(message)
    return result
}

//Handy extension for Java Booleans...
public fun Boolean.not(): Boolean {
    return !this
}

public fun Boolean?.isTrue(): Boolean {
    return this != null && this == true
}

/**
 * Null gives false here and in isTrue, so isFalse is not the negation of isTrue.
 */
public fun Boolean?.isFalse(): Boolean {
    return this != null && this == false
}

public val Boolean?.yes: Boolean get() { return this != null && this == true; }
public val Boolean?.no: Boolean get() { return isFalse() }

public fun Int.format(): String {
	// Grouping follows the default locale, e.g. 1234567 becomes "1,234,567" in an English locale.
	return "%,d".format(this)
}

public fun Long.format(): String {
	return "%,d".format(this)
}

public fun Float.format(): String {
	// %f prints six decimals, e.g. 1234.5 becomes "1,234.500000".
	return "%,f".format(this)
}

public fun Double.format(): String {
	return "%,f".format(this)
}

/**
 * Lets `start..end` build a DateRange.
 */
public operator fun Date.rangeTo(next: Date): DateRange {
	return DateRange(this, next)
}

public fun NPE(vararg items: Any?): NullPointerException {
	return NullPointerException(items.filter{ it == null }.joinToString())
}

public fun ILLEGAL(vararg items: Any?): IllegalStateException {
	return IllegalStateException(items.filter{ it == null }.joinToString())
}

public fun BADARG(vararg items: Any?): IllegalArgumentException {
	return IllegalArgumentException(items.filter{ it == null }.joinToString())
}

/**
 * Copies the pair with either element replaced, e.g. (1 to 2).or(second = 5) gives (1, 5).
 */
public fun <A, B> Pair<A, B>.or(first: A=this.first, second: B=this.second): Pair<A, B> {
	return Pair(first, second)
}

public fun Any?.asString(onNull: String = "", append: String = ""): String {
	// append is added only to non-null values, e.g. 5 with append "%" gives "5%", while null gives
	// onNull.
	return if (this != null) this.toString() + append else onNull
}

public infix fun Any.format(cformat: String): String {
	return java.lang.String.format(cformat, this)
}

// Helper to cast a Class<*> to Class<Any>
public fun Class<out Any?>.toJavaClass(): Class<Any> {
	return this as Class<Any>
}

inline public fun <reified T:Any> Class<out Any>.isSubTypeOf(): Boolean {
	// True also when the class is T itself, as isAssignableFrom holds for a class and itself.
	return T::class.java.isAssignableFrom(this)
}

inline public fun <reified T:Any> Class<out Any>.isSuperTypeOf(): Boolean {
	return this.isAssignableFrom(T::class.java)
}

fun Class<out Any>.isSubTypeOf(otherType: Class<out Any>): Boolean {
	return otherType.isAssignableFrom(this)
}

public fun Class<out Any>.isSuperTypeOf(otherType: Class<out Any>): Boolean {
  return this.isAssignableFrom(otherType)
}

//Helpful adapters...
public val Class<*>.name: String
    get() = simpleName

public val Class<*>.fullname: String
    get() = name

// Helper to execute something else if False or Null. True does nothing.

inline public fun Boolean?.otherwise(f: ()->Unit) {
    if (this == null || this == false) {
        f()
    }
}

inline public fun <T> T?.onNull(f: ()->T): T {
    // The null test goes through NullUtil.isNull, the same check as isNull above.
    return if (this.isNull()) f() else this as T
}

inline public fun <T: Any> T?.onNull(alt: T): T {
    return if (this.isNull()) alt else this as T
}

inline public fun Exception?.elseError(f: (Exception)->Unit ) {
	if (this != null) f(this)
}

/**
 * Any Exception from f yields null, so a failure looks the same as f returning null.
 */
inline public fun <T, R> T.letsTry(f: (T)->R): R? = try { f(this) } catch (ex:Exception) { null }

public fun <K, V> Map<K, V>.findValueByKey(predicate: (K)->Boolean): V? {
    // Takes the first matching key in the map's iteration order; a null value stored under that
    // key also gives null.
    val foundKey = keys.firstOrNull { predicate(it) }
    return if (foundKey == null) null else get(foundKey)
}

/**
 * An existing key keeps its old value. With elseFail true a duplicate throws, and its message
 * shows the new value. Otherwise the duplicate is ignored.
 */
public fun <K, V> MutableMap<K, V>.putOnce(key: K, value: V, elseFail: Boolean = true) {
	if (!containsKey(key)) {
		put(key, value)
	} else {
		if (elseFail) {
			throw IllegalArgumentException("Map already has value '${value}' for key '${key}'")
		}
	}
}

public fun anyAreNull(vararg args: Any?): Boolean {
	return args.any{ it == null }
}

public fun anyAreBlank(vararg args: String?): Boolean {
	// Null counts as blank; with no arguments this gives false and noneAreBlank gives true.
	return args.any{ it == null || it.isBlank() }
}

public fun noneAreBlank(vararg args: String?): Boolean {
	return args.none{ it == null || it.isBlank() }
}

public fun moreOneNotNull(vararg args: Any?): Boolean {
	// True only for two or more non-null arguments, e.g. (a, null, b) gives true, (a, null) gives
	// false.
	return args.filterNotNull().count() > 1
}

public fun String.ensurePrefix(prefix: String): String {
	// Adds the prefix only when it is absent, e.g. "path" with "/" becomes "/path".
	return if (startsWith(prefix)) this else prefix+this
}

public fun String.ensurePostfix(postfix: String): String {
	return if (endsWith(postfix)) this else this+postfix
}
