/*
 * Extension functions and small helpers over the platform collections and this package's own map,
 * page, reference and diff types. Most of them are thin, stateless wrappers: they either build a
 * new collection and return it, or they change the receiver in place and hand it back so calls can
 * be chained. Functions that take a key or value mapper call it once per element, in iteration
 * order. Each map-building helper lets a later element overwrite an earlier one that has the same
 * key. No state is kept between calls, and none of the helpers lock anything except the
 * lambda-based ConcurrentMap.putToValue.
 */
package welmevia.shared.collection.extensions

import welmevia.shared.collection.Buffer
import welmevia.shared.collection.CachedRef
import welmevia.shared.collection.Diff
import welmevia.shared.collection.KeyTransformSMap
import welmevia.shared.collection.KeyTuple
import welmevia.shared.collection.Keyed
import welmevia.shared.collection.LoadingIterator
import welmevia.shared.collection.Maps
import welmevia.shared.collection.MultiValueMap
import welmevia.shared.collection.ObjectMap
import welmevia.shared.collection.Page
import welmevia.shared.collection.PageCompleteIterable
import welmevia.shared.collection.PageConverter
import welmevia.shared.collection.PageSkipNull
import welmevia.shared.collection.Pages
import welmevia.shared.collection.ReadWriteLockBuffer
import welmevia.shared.collection.Ref
import welmevia.shared.collection.SMap
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.util.TimeDelta
import java.util.Collections
import java.util.EnumSet
import java.util.LinkedList
import java.util.Locale
import java.util.SortedMap
import java.util.concurrent.ConcurrentMap
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.jvm.javaGetter

/**
 * Runs f on a parallel stream, so calls may happen on several threads and in no set order; f must
 * tolerate concurrent use.
 */
public fun <E> Collection<out E>.forEachParallel(f: (E) -> Unit): Unit {
    this.parallelStream().forEach { f(it) }
}

/**
 * Walks the list from the end and passes each item together with the item that follows it in the
 * original order; the results come out in reversed order. For [1,2,3] the calls are (3,initial),
 * (2,3), (1,2), and the result holds those three outputs in that order.
 */
public inline fun <T, R> List<T>.reduceMapRight(initial: T? = null, reduceFn: (T, T?) -> R): List<R> {
    var last: T? = initial
    //Iterate reversed list
    return reversed().map { item ->
        reduceFn(item, last).also { last = item }
    }
}

/**
 * Pairs each item with the one before it, starting from initial: for [1,2,3] the calls are
 * (initial,1), (1,2), (2,3).
 */
public inline fun <T, R> List<T>.reduceMap(initial: T? = null, reduceFn: (T?, T) -> R): List<R> {
    var last: T? = initial
    return map { item ->
        reduceFn(last, item).also { last = item }
    }
}


/**
 * Removes up to maxItems elements from the receiver in its iterator order and returns them, so
 * repeated calls drain the collection in batches.
 */
public fun <T> MutableCollection<T>.removeToList(maxItems: Int): List<T> {
    val items: MutableList<T> = ArrayList(maxItems)
    val iter = iterator()
    while (iter.hasNext() && items.size < maxItems) {
        items.add(iter.next())
        iter.remove()
    }
    return items
}

public fun <T> MutableCollection<T>.setTo(items: Iterable<T>) {
    clear()
    addAll(items)
}

/**
 * Because addTo skips nulls, the result can be shorter than size. For example, if fn returns null
 * for index 1 of 3, the result has two elements.
 */
public fun <T> listFn(size: Int, fn: (idx: Int) -> T): List<T> {
    val list = ArrayList<T>(size)
    for (i in 0 until size) {
        fn(i).addTo(list)
    }
    return list
}

public fun <T> List<T>.copy(): List<T> {
    return ArrayList(this)
}

public fun <T : Enum<T>> Set<T>.copy(): EnumSet<T> {
    return EnumSet.copyOf(this)
}

public fun <T> Set<T>.copy(): HashSet<T> {
    return HashSet(this)
}

public fun <T : MutableList<K>, K> T.append(item: K): T {
    this.add(item)
    return this
}

/**
 * An empty outer list combines to an empty list, so a product with an empty side is empty.
 */
fun <T> List<List<T>>.combine(): List<T> {
    // Concatenates the inner lists in order, copying the running result at every step.
    return fold(emptyList()) { a, b -> a + b }
}

/**
 * Cartesian product with the receiver as the outer loop: [1,2] * [x,y] gives (1,x), (1,y), (2,x),
 * (2,y).
 */
operator fun <A, B> Iterable<A>.times(listB: Iterable<B>): List<Pair<A, B>> {
    return this.map { a -> listB.map { b -> Pair(a, b) } }.combine()
}

operator fun <A, B> Iterable<A>.times(listB: Array<B>): List<Pair<A, B>> {
    return this.map { a -> listB.map { b -> Pair(a, b) } }.combine()
}

operator fun <A, B> Array<A>.times(listB: Array<B>): List<Pair<A, B>> {
    return this.map { a -> listB.map { b -> Pair(a, b) } }.combine()
}

operator fun <A, B> Array<A>.times(listB: Iterable<B>): List<Pair<A, B>> {
    return this.map { a -> listB.map { b -> Pair(a, b) } }.combine()
}

/**
 * Negative indexes count from the end. For size 3, index -1 reads element 2, while -4 becomes -1
 * and yields null, as does any index at or past size.
 */
public fun <A> Array<A>.getOrNull(index: Int): A? {
    val index = if (index < 0) size + index else index
    return if (index >= 0 && index < size) this[index] else null
}

/**
 * Combine all lists into one disregarding duplicates
 */
fun <T, C : MutableCollection<T>> List<Iterable<T>>.combineTo(agg: C): C {
    // foldRight adds the lists starting with the last one, so a list accumulator receives the
    // later sources first; a set accumulator drops the duplicates.
    return foldRight(agg) { items, acc -> acc.apply { addAll(items) } }
}

/**
 * Each call to iterator() makes a fresh LoadingIterator over fn, so the sequence can be iterated
 * more than once.
 */
fun <T> sequenceJoinList(fn: () -> List<T>): Sequence<T> {
    return object : Sequence<T> {
        override fun iterator(): Iterator<T> {
            return LoadingIterator(fn)
        }
    }
}

/**
 * Calls fn again on each step and yields every list it returns; the first empty list ends the
 * sequence and is not yielded.
 */
fun <T> sequenceListOrEmpty(fn: () -> List<T>): Sequence<List<T>> {
    return generateSequence {
        fn().let {
            if (it.isNotEmpty()) {
                return@let it
            }
            return@generateSequence null
        }
    }

}

fun <K> MutableCollection<K>.removeAllToList(): List<K> {
    return removeToList { true }
}

/**
 * Removes every element that matches f, through the iterator, and returns the removed elements in
 * the order they were met.
 */
public fun <K> MutableCollection<K>.removeToList(f: (K) -> Boolean): List<K> {
    val iter = iterator()
    val removed: MutableList<K> = LinkedList()
    while (iter.hasNext()) {
        iter.next().let { item ->
            if (f(item)) {
                iter.remove()
                removed.add(item)
            }
        }
    }
    return removed
}

public fun <T> Collection<T>.containsAny(other: Iterable<T>): Boolean {
    return other.any { this.contains(it) }
}

public fun <T, R> Collection<T>.containsAny(other: Iterable<R>, tr: (R) -> T): Boolean {
    return other.any { this.contains(tr(it)) }
}

/**
 * Builds start, items separated by joinWith, end: [a,b] with "(", ",", ")" gives ( a , b ). An
 * empty receiver gives just [start, end]; the capacity then works out to 1.
 */
public fun <T> Collection<T>.joinToList(startWith: T, joinWith: T, endWith: T): List<T> {
    val newList: MutableList<T> = ArrayList(this.size + (this.size - 1) + 2)

    newList.add(startWith)
    val iterator = this.iterator()
    if (iterator.hasNext()) {
        newList.add(iterator.next())
    }
    while (iterator.hasNext()) {
        newList.add(joinWith)
        newList.add(iterator.next())
    }
    newList.add(endWith)
    return newList
}

fun <T> Iterable<T>.exclude(f: (T) -> Boolean): List<T> {
    return this.filterNot(f)
}

/**
 * Consumes the iterator; afterwards hasNext() is false.
 */
fun <T> Iterator<T>.toList(): List<T> {
    val list = LinkedList<T>()
    while (this.hasNext()) {
        list.add(next())
    }
    return list
}

fun <T> Iterator<T>.nextOrNull(): T? {
    return if (hasNext()) next() else null
}

/**
 * A max of zero or less means no limit. When nothing is cut, the receiver itself is returned and
 * not a copy.
 */
fun <T> Array<T>.limit(max: Int): Array<T> {
    if (max > 0 && size > max) {
        return sliceArray(IntRange(0, max - 1))
    }
    return this
}

fun <T> List<T>.limit(max: Int): List<T> {
    if (max > 0 && size > max) {
        return slice(IntRange(0, max - 1))
    }
    return this
}

/**
 * A one-element list gives the empty range 1..0, so the tail is empty; an empty list throws.
 */
fun <T> List<T>.headTail(): Pair<T, List<T>> {
    if (this.isEmpty()) {
        throw IndexOutOfBoundsException("list is empty")
    }
    return Pair(this.first(), this.slice(IntRange(1, size - 1)))
}

fun <T> MutableList<T>.removeLast(): T {
    return removeAt(size - 1)
}

/**
 * Return rest and last
 */
fun <T> List<T>.listAndLast(): Pair<List<T>, T> {
    // Copies the first size-1 elements, then reads the last element from the same iterator.
    if (this.isEmpty()) {
        throw IndexOutOfBoundsException("No elements")
    }
    val itr = iterator()
    val list = ArrayList<T>(size - 1)
    while (list.size < size - 1) {
        list.add(itr.next())
    }
    return Pair(list, itr.next())
}

/**
 * Return head and rest
 */
fun <T> List<T>.firstAndList(): Pair<T, List<T>> {
    if (this.isEmpty()) {
        throw IndexOutOfBoundsException("No elements")
    }
    val itr = iterator()
    val first = itr.next()
    val list = ArrayList<T>(size - 1)
    while (itr.hasNext()) {
        list.add(itr.next())
    }
    return Pair(first, list)
}

fun <T> MutableList<T>.removeLastOptional(): T? {
    if (isEmpty()) {
        return null
    }
    return removeLast()
}

/**
 * subList returns a view that stays backed by the receiver; an empty receiver throws, because the
 * end index becomes -1.
 */
fun <T> List<T>.chop(): List<T> {
    return subList(0, size - 1)
}

/**
 * subList runs first, so an empty receiver throws IndexOutOfBoundsException before last() is
 * reached.
 */
fun <T> List<T>.chopAndLast(): Pair<List<T>, T> {
    return Pair(subList(0, size - 1), this.last())
}

fun <T> Array<T>.tail(skip: Int = 1): Array<T> {
    if (size > skip) {
        return sliceArray(IntRange(skip, size - 1))
    }
    // When skip covers the whole array, slicing with the descending range 1..0 gives an empty
    // array.
    return sliceArray(IntRange(1, 0))
}


public fun <T> List<T>.tail(skip: Int = 1): List<T> {
    val size = this.size
    if (size > skip) {
        return slice(IntRange(skip, size - 1))
    }
    return Collections.emptyList()
}

/**
 * Adds the receiver only when it is non-null and always returns it, so the call can sit inside an
 * expression.
 */
fun <K> K.addTo(col: MutableCollection<in K>): K {
    if (this != null) {
        col.add(this)
    }
    return this
}

/**
 * Accepts a null collection and then adds nothing.
 */
fun <K> K?.addIf(col: MutableCollection<in K>?): K? {
    if (this != null && col != null) {
        col.add(this)
    }
    return this
}


/**
 * The contains check is linear, so adding n items this way costs quadratic time.
 */
fun <T> MutableList<T>.addUnique(item: T): List<T> {
    if (!this.contains(item)) {
        this.add(item)
    }
    return this
}

inline fun <reified T> Array<T>.addUnique(item: T): Array<T> {
    val list = this.toMutableList().addUnique(item)
    return list.toTypedArray()
}

/**
 * A null items returns the receiver, or a new empty array when both are null. A null receiver
 * returns the items array itself. Items are checked against the growing list, so duplicates inside
 * items collapse too.
 */
inline fun <reified T> Array<T>?.addAllUnique(items: Array<T>?): Array<T>? {
    if (items == null) {
        return this ?: arrayOfNulls<T>(0) as Array<T>
    }
    if (this == null) {
        return items
    }
    val list = this.toMutableList()
    for (item in items) {
        list.addUnique(item)
    }
    return list.toTypedArray()
}

/**
 * Keeps only the value lists of the MultiValueMap that hold more than one item, so the keys are
 * dropped from the result.
 */
inline fun <T, K> Iterable<T>.duplicatesBy(toKey: (T) -> K): Collection<List<T>> {
    val map = MultiValueMap<K, T>()
    for (item in this) {
        val key = toKey(item)
        map.put(key, item)
    }
    return map.valueList().filter { it.size > 1 }
}

fun <T, K> Iterable<T>.merge(f: (T) -> List<K>): List<K> {
    val all = LinkedList<K>()
    this.map(f).forEach { all.addAll(it) }
    return all
}

/**
 * The LinkedHashMap keeps keys in the order they are first seen, and each list keeps its values in
 * input order.
 */
fun <A, B> Iterable<Pair<A, B>>.groupPair(): Map<A, List<B>> {
    val d = LinkedHashMap<A, MutableList<B>>()
    for (item in this) {
        val a = item.first
        val b = item.second
        d.getOrPut(a) { ArrayList() }.add(b)
    }
    return d
}

/**
 * A null side counts as empty. On a key clash, the value from other wins because it is put second.
 */
fun <K, E> Map<K, E>?.merge(other: Map<K, E>?): Map<K, E> {
    val map = LinkedHashMap<K, E>((this?.size ?: 0) + (other?.size ?: 0))
    if (this != null) {
        map.putAll(this)
    }
    if (other != null) {
        map.putAll(other)
    }
    return map
}

public operator fun <K, E> Map<K, E>?.plus(other: Map<K, E>?): Map<K, E> {
    return merge(other)
}

public fun <K, E> MutableMap<K, E>.withPutOnNull(f: (K) -> E): Map<K, E> {
    return PutOnNullMap(this, f)
}

/**
 * A null key or value throws on the !! operator. When two keys share a value, the key that is
 * iterated last wins.
 */
public fun <K, E> Map<K, E>.transpose(): Map<E, K> {
    val newMap = HashMap<E, K>(this.size)
    //Swap keys
    for ((key, value) in this) {
        newMap.put(value!!, key!!)
    }
    return newMap
}


inline fun <K, V, A, B> Map<K, V>.mapEntries(f: (K, V) -> Pair<A, B>): Map<A, B> {
    val data = HashMap<A, B>(size)
    this.entries.forEach {
        f.invoke(it.key, it.value).let {
            data.put(it.first, it.second)
        }
    }

    return data
}

/**
 * Writes into the caller's map and returns it, so entries already in data survive unless f
 * produces the same key.
 */
inline fun <K, V, A, B> Map<K, V>.mapEntries(data: MutableMap<A, B>, f: (K, V) -> Pair<A, B>): Map<A, B> {
    this.entries.forEach {
        f.invoke(it.key, it.value).let {
            data.put(it.first, it.second)
        }
    }
    return data
}

inline fun <K, E, V> Map<K, E>.flatten(f: (K, E) -> V): List<V> {
    return map { f(it.key, it.value) }
}


/**
 * The array is created with the given element type through ReflectUtil and filled in iteration
 * order.
 */
fun <T> Collection<T>.toArray(type: Class<out T>): Array<T> {
    val arr = ReflectUtil.newArray(type, size) as Array<T>
    for ((index, item) in this.withIndex()) {
        arr[index] = item
    }
    return arr
}

fun <A, B> Collection<A>.toSetAs(f: (A) -> B): Set<B> {
    return mapTo(HashSet(size)) { f(it) }
}

/**
 * A repeated key keeps the last item mapped to it.
 */
fun <T, P> Collection<T>.toMap(f: (T) -> P): Map<P, T> {
    val map = HashMap<P, T>(size)
    for (item in this) {
        map.put(f(item), item)
    }
    return map
}

fun <T, P> Collection<T>.toHashMap(f: (T) -> P): HashMap<P, T> {
    val map = HashMap<P, T>(size)
    for (item in this) {
        map.put(f(item), item)
    }
    return map
}

/**
 * Items whose key is null are skipped and not stored.
 */
fun <T, P> Collection<T>.toHashMapNoNulls(f: (T) -> P): HashMap<P, T> {
    val map = HashMap<P, T>(size)
    for (item in this) {
        val k = f(item)
        if (k != null) {
            map.put(k, item)
        }
    }
    return map
}

fun <K, E> Map<K, E>.toMutableMap(): Map<K, E> {
    // Returns the receiver itself when the runtime check says it is mutable, so the caller shares
    // it; otherwise it returns a HashMap copy.
    if (this is MutableMap<K, E>) {
        return this
    }
    val map = HashMap<K, E>(size)
    map.putAll(this)
    return map
}

fun <T, R> List<T>.mapMutable(f: (T) -> R): MutableList<R> {
    return this.mapTo(ArrayList(size), f)
}

fun <T, R> List<T>.mapMutableFilterNull(f: (T) -> R): List<R> {
    return this.mapNotNull(f)
}

//Map collection to hashmap
//Treat pairs as key to value
fun <T> Collection<T>.asMap(): Map<T, T> {
    // Consecutive elements pair up as key and value: [a,1,b,2] gives {a=1, b=2}. An even count is
    // expected, because an odd one makes the final next() throw.
    val map = HashMap<T, T>(size / 2)
    val itr = this.iterator()
    while (itr.hasNext()) {
        //Get key value
        val key = itr.next()
        val value = itr.next()
        map.put(key, value)
    }
    return map
}

fun <T> Iterable<T>.asMap(): Map<T, T> {
    val map = HashMap<T, T>()
    val itr = this.iterator()
    while (itr.hasNext()) {
        //Get key value
        val key = itr.next()
        val value = itr.next()
        map.put(key, value)
    }
    return map
}

/**
 * Deals the items round-robin: five items into two partitions gives [0,2,4] and [1,3]. There are
 * always partitionCount lists, and some stay empty when there are fewer items.
 */
fun <T> List<T>.partitionInterleaved(partitionCount: Int): List<List<T>> {
    if (partitionCount <= 0) {
        throw IllegalArgumentException("partition count must be greater than 0")
    }
    val partitions = ArrayList<ArrayList<T>>()
    repeat(partitionCount) {
        partitions.add(ArrayList(size / partitionCount + 1))
    }
    val it = this.iterator()
    var counter = 0
    while (it.hasNext()) {
        partitions[counter++ % partitionCount].add(it.next())
    }
    return partitions
}

/**
 * A null comparator returns the receiver unchanged and not a copy.
 */
fun <T> List<T>.sortWith(comparator: Comparator<in T>?): List<T> {
    if (comparator == null) return this
    return sortedWith(comparator)
}

fun <T> Iterator<T>.sortWith(comparator: Comparator<in T>?): List<T> {
    // The List version above keeps the items as they are when there is no comparator.
    return asSequence().toList().sortWith(comparator)
}

fun <T> Iterable<T>.sortWith(fn: (Pair<T, T>) -> Int): List<T> {
    return this.sortedWith(Comparator { o1, o2 ->
        val pair = Pair(o1, o2)
        fn.invoke(pair)
    })
}

/**
 * Values found in orderList sort first, in the order of that list; the others come after and are
 * compared naturally, or by toString. With orderList [b,a], the items c, a, b sort to b, a, c.
 */
fun <T, V> Iterable<T>.sortByManual(orderList: Array<V>, toValue: (T) -> V = { it as V }): List<T> {
    return this.sortedWith(Comparator { o1, o2 ->
        val left = toValue(o1)
        val right = toValue(o2)
        val lpos = orderList.indexOf(left)
        val rpos = orderList.indexOf(right)
        return@Comparator when {
            lpos > -1 && rpos > -1 -> lpos - rpos
            lpos > -1 -> -1
            rpos > -1 -> 1
            left is Comparable<*> -> (left as Comparable<V>).compareTo(right)
            else -> (left.toString() compareTo right.toString())
        }
    })
}

fun <K, T> Iterable<T>.keyBy(toKey: (T) -> K): List<Pair<K, T>> {
    return map {
        toKey(it) to it
    }
}

fun <K : Comparable<K>, T> List<Pair<K, T>>.sortByKeys(): List<Pair<K, T>> {
    return sortedBy { it.first }
}

/**
 * Only neighbouring pairs whose keys are equal go to onMatch; pairs with different keys are both
 * kept.
 */
fun <K, T> List<Pair<K, T>>.reduceKeyMatches(onMatch: (T, T) -> ReduceTo): List<Pair<K, T>> {
    return reduceList { l, r ->
        if (l.first == r.first) onMatch.invoke(l.second, r.second) else ReduceTo.BOTH
    }
}

fun <K, T> List<Pair<K, T>>.toValues(): List<T> {
    return map { it.second }
}

/**
 * Groups items whose strings differ only in case and keeps one from each run of equal lowercased
 * keys. sortedBy is stable, so the input order breaks ties.
 */
fun <T> List<T>.sortedReduceSimilarBy(toStringFn: (T) -> String = { it.toString() }): List<T> {
    return this.keyBy { toStringFn.invoke(it).lowercase(Locale.getDefault()) }
            .sortByKeys()
            .reduceKeyMatches { item, _ ->
                val key = toStringFn.invoke(item)
                // Prefers a variant that contains uppercase. For [b, B], the left item "b" is
                // already lowercase, so RIGHT keeps B; for [B, b], LEFT keeps B.
                if (key != key.lowercase(Locale.getDefault())) ReduceTo.LEFT else ReduceTo.RIGHT
            }
            .toValues()
}


/**
 * Compares each element with the one kept so far. LEFT drops the current element, RIGHT drops the
 * kept one, and BOTH emits the kept one and moves on. For [1,1,2] with equal→RIGHT and otherwise
 * BOTH, the result is [1,2].
 */
fun <T> List<T>.reduceList(compareFn: (T, T) -> ReduceTo): List<T> {
    if (this.isEmpty()) {
        return emptyList()
    }
    val results = ArrayList<T>(this.size)
    val its = this.iterator()
    var last = its.next()
    while (its.hasNext()) {
        val curr = its.next()
        when (compareFn.invoke(last, curr)) {
            ReduceTo.LEFT -> last = last
            ReduceTo.BOTH -> {
                results.add(last)
                last = curr
            }
            ReduceTo.RIGHT -> last = curr
        }
    }
    // The element still held at the end is always emitted, so a non-empty input never gives an
    // empty result.
    results.add(last)
    return results
}

fun <T, R> Page<T>.convert(tr: (T) -> R): Page<R> {
    return PageConverter(this, tr)
}

fun <T> Page<T>.skipNull(): Page<T> {
    return PageSkipNull(this)
}

fun <T> List<T>.toPage(): Page<T> {
    return Pages.forList(this)
}

val <T> Page<T>.all: Iterable<T>
    get() {
        return PageCompleteIterable<T>(this)
    }

/**
 * Sorts only the elements of this page's list and rewraps them with Pages.wrap; other pages are
 * not involved.
 */
fun <T, R : Comparable<R>> Page<T>.sortPageBy(sortOn: (T) -> R?): Page<T> {
    val list = this.list
    val newList = list.sortedBy(sortOn)
    return Pages.wrap(this, newList)
}

fun <T> MutableIterable<T>.removeMatches(test: (T) -> Boolean): List<T> {
    val iter = iterator()
    val removed: MutableList<T> = LinkedList()
    while (iter.hasNext()) {
        val item = iter.next()
        if (test.invoke(item)) {
            iter.remove()
            removed.add(item)
        }
    }
    return removed
}

/**
 * For each item in the list execute the function and return the list
 */
fun <T> Iterable<T>.onEach(f: (T) -> Unit): List<T> {
    // Returns a new list built by map, not the receiver.
    return this.map {
        f.invoke(it)
        return@map it
    }

}

/**
 * For each item in the list execute the function and return the list
 */
fun <T> Array<T>.onEach(f: (T) -> Unit): List<T> {
    return this.map {
        f.invoke(it)
        return@map it
    }

}

/**
 * Null elements of iterables and arrays are dropped; any other non-null value is wrapped as a
 * single-element list.
 */
fun Any?.toListAny(): List<Any> {
    return when (this) {
        is Iterable<*> -> this.filterNotNull()
        is Array<*> -> this.filterNotNull()
        null -> emptyList<Any>()
        else -> listOf(this)
    }
}

/**
 * Maps every element first and gives null for an empty receiver.
 */
inline fun <T, R : Comparable<R>> Iterable<T>.maxOf(f: (T) -> R): R? {
    return this.map { f(it) }.maxOrNull()
}

fun <K, E, S : K> MutableMap<K, E>.getOrSet(key: S, f: (S) -> E): E {
    return getOrPut(key) { f.invoke(key) }
}

inline fun <K, E> MutableMap<K, E>.update(key: K, f: (E) -> E) {
    put(key, f.invoke(this[key] as E))
}

/**
 * A missing key counts as 0: with {a=2}, increment(a, 3) stores 5.
 */
fun <K> MutableMap<K, Int>.increment(key: K, step: Int = 1) {
    put(key, get(key).let { return@let it ?: 0 } + step)
}

/**
 * Returns the value stored under the first key, so a null value looks the same as an empty map.
 */
fun <K, E> SortedMap<K, E>.firstOrNull(): E? {
    if (isEmpty()) {
        return null
    }
    return this[firstKey()]
}

/**
 * An element that matches but is itself null gives false, because the check compares the found
 * element with null.
 */
fun <T> Iterable<T>.exists(test: (T) -> Boolean): Boolean {
    return this.firstOrNull(test) != null
}

fun <T> Array<T>.exists(test: (T) -> Boolean): Boolean {
    return this.firstOrNull(test) != null
}

fun <T, N : Comparable<N>> Iterable<T>.max(toValueFn: (T) -> N): N? {
    return this.map(toValueFn).maxOrNull()
}

fun <T, N : Comparable<N>> Array<T>.max(toValueFn: (T) -> N): N? {
    return this.map(toValueFn).maxOrNull()
}

/**
 * Returns whether any element passes test, using the same firstOrNull check as exists.
 */
fun <T> Iterable<T>.copyToArray(test: (T) -> Boolean): Boolean {
    return this.firstOrNull(test) != null
}

/**
 * Stops at the first element whose mapping is non-null and returns that mapped value.
 */
inline fun <T, K> Iterable<T>.firstNotNull(test: (T) -> K?): K? {
    for (item in this) {
        test(item)?.let {
            return it
        }
    }
    return null
}

inline fun <T, K> Array<T>.firstNotNull(test: (T) -> K?): K? {
    for (item in this) {
        test(item)?.let {
            return it
        }
    }
    return null
}


fun <K, E> Map<K, E>.forEachEntry(f: (K, E) -> Unit) {
    for (entry in entries) {
        f(entry.key, entry.value)
    }
}

fun <A, B, C> welmevia.shared.collection.Pair<A, B>.to(c: C): Triple<A, B, C> {
    return Triple(first, second, c)
}

fun isFalse(test: Boolean?): Boolean {
    return test != null && test == false
}

fun isTrue(test: Boolean?): Boolean {
    return test != null && test == true
}

fun ifTrue(test: Boolean?, action: () -> Unit) {
    if (isTrue(test)) {
        action.invoke()
    }
}

fun ifFalse(test: Boolean?, action: () -> Unit) {
    if (isFalse(test)) {
        action.invoke()
    }
}

fun <T> Collection<T>.filterIt(f: (T) -> Boolean): List<T> {
    return this.filter(f)
}

fun <T, R> Collection<T>.mapIt(f: (T) -> R): List<R> {
    return this.map(f)
}

/**
 * Array fills its slots in index order, pulling from the iterator, so the iteration count must
 * equal size.
 */
inline fun <T, reified R> Collection<T>.mapToArray(f: (T) -> R): Array<R> {
    val iterator = this.iterator()
    return Array(size) { f(iterator.next()) }
}

inline fun <T, reified R> List<T>.mapIndexedToArray(f: (Int, T) -> R): Array<R> {
    val iterator = this.iterator()
    return Array(size) { index -> f(index, iterator.next()) }
}

inline fun <T, reified R> Array<T>.mapIndexedToArray(f: (Int, T) -> R): Array<R> {
    val iterator = this.iterator()
    return Array(size) { index -> f(index, iterator.next()) }
}

public fun <K, E> ConcurrentMap<K, E>.putToValue(key: K, valueF: () -> E): E {
    // The lock-free get answers known keys. A miss takes the map's monitor and checks again, so
    // callers of this method that miss together run valueF only once for that key.
    return get(key) ?: synchronized(this) { get(key) ?: valueF().also { put(key, it) } }
}

public fun <K, E> Map<K, E>.putToKey(key: K, newValue: E): K {
    return Maps.putToKey(this, key, newValue)
}

public fun <K, E> ConcurrentMap<K, E>.putToValue(key: K, newValue: E): E {
    // putIfAbsent returns the value that was already there, or null when newValue was stored, so
    // either way the caller gets the value now in the map.
    return putIfAbsent(key, newValue) ?: newValue
}

public fun <K, E> MutableMap<K, E>.putToValue(key: K, newValue: E): E {
    return get(key) ?: newValue.also { put(key, it) }
}

/**
 * Starts from init when the key is absent, then stores and returns the changed value: a missing
 * key with init 0 and +1 stores 1.
 */
public fun <K, E> MutableMap<K, E>.changeValue(key: K, init: E, change: (E) -> E): E {
    return get(key)
        .let { it ?: init }
        .let { change.invoke(it) }
        .also { put(key, it) }
}

public fun <K, E> Map<K, E>.toFlattenList(): List<List<Any?>> {
    val result = ArrayList<List<Any?>>(this.size)
    forEachEntry { key, value ->
        result.add(listOf(key, value))
    }
    return result
}

infix fun <A, B> List<A>.pair(other: List<B>): List<Pair<A, B>> {
    // The sizes must match so that bi.next() never runs past the end of other.
    if (size != other.size) throw IllegalArgumentException("Sizes does not match")
    val bi = other.iterator()
    return this.map { a -> a to bi.next() }
}

/**
 * The runtime class of def is the type requested from the map; def is returned when get yields
 * null.
 */
fun <T : Any> SMap.getOr(keySource: Keyed, def: T): T {
    return get(keySource.key, def.javaClass) ?: def
}

fun <T : Any> SMap.getOr(name: String, def: T): T {
    return get(name, def.javaClass) ?: def
}

fun <T : Any> SMap.getOr(tuple: KeyTuple<T>): T? {
    return get(tuple.key, tuple.type)
}

fun SMap.set(keySource: Keyed, value: Any?) {
    put(keySource.key, value)
}

fun SMap.set(name: String, value: Any?) {
    put(name, value)
}

fun SMap.contains(name: String): Boolean {
    return hasKey(name)
}

val SMap.size: Int
    get() {
        return size()
    }

fun SMap.isNotEmpty(): Boolean {
    return !this.isEmpty()
}

fun <K, T> SMap.onSet(prop: KMutableProperty1<K, T>, bean: K) {
    onSet(prop.name, prop, bean)
}

/**
 * Reads the property's Java getter return type and fetches the named entry as that type. The bean
 * is set only when the map has a non-null value, so otherwise the current value stays.
 */
fun <K, T> SMap.onSet(name: String, prop: KMutableProperty1<K, T>, bean: K) {
    val type = prop.javaGetter!!.returnType
    get(name, type as Class<T>)?.let {
        prop.set(bean, it)
    }
}

fun SMap.caseInsensative(): KeyTransformSMap {
    // The transform lowercases keys with the invariant locale and leaves null keys as null.
    return KeyTransformSMap(this, tr = { it?.lowercase() })
}


inline fun <reified T> ObjectMap.get(): T {
    return get(T::class.java)
}

inline fun <reified T> ObjectMap.get(label: String): T {
    return get(label, T::class.java)
}

inline fun <reified T> ObjectMap.require(label: String): T {
    return this.require(label, T::class.java)
}

inline fun <reified T> ObjectMap.require(): T {
    return this.require(T::class.java)
}

fun <T> Ref<T>.cache(timeout: TimeDelta): CachedRef<T> {
    return CachedRef(timeout, this)
}

fun <T> Buffer<T>.wrapThreadSafe(): ReadWriteLockBuffer<T> {
    return ReadWriteLockBuffer(this)
}

fun <T : Any> T?.asList(): List<T> {
    if (this == null) return emptyList()
    return listOf(this)
}

/**
 * Looks for the first update where the compared values are not both null and uses its ordering. A
 * negative result keeps the originals, a positive one keeps the current values, and zero or none
 * found returns the receiver.
 */
fun <K, V, C> Diff<welmevia.shared.collection.Pair<K, V>>.resolveUpdateWithCompareOn(
    toCompableFn: (K, V) -> C?
): Diff<welmevia.shared.collection.Pair<K, V>>
        where C : Comparable<C>? {
    val result = this.updated.firstNotNull { item: Diff.Update<welmevia.shared.collection.Pair<K, V>> ->
        val origC = toCompableFn.invoke(item.original.first, item.original.second)
        val currC = toCompableFn.invoke(item.current.first, item.current.second)
        when {
            // A null on one side orders below a non-null one; two nulls yield null, so the search
            // moves on to the next update.
            origC == null -> when {
                currC == null -> null
                else -> 1
            }
            currC == null -> -1
            else -> currC.compareTo(origC)
        }
    }
    if (result == null) {
        return this
    }
    if (result < 0) {
        // Rebuilt with the same removed and added lists, an empty list in the place of the
        // updates, and the original values appended to same.
        return Diff(
            removed,
            emptyList(),
            added,
            this.same + this.updated.map { it.original }
        )
    }
    if (result > 0) {
        return Diff(
            removed,
            emptyList(),
            added,
            this.same + this.updated.map { it.current }
        )
    }
    return this
}
