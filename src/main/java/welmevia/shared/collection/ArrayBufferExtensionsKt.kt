/*
 * Copy-on-change helpers: each one builds a fresh ArrayBuffer with the receiver's bufferSize and
 * leaves the receiver untouched.
 */
package welmevia.shared.collection

public fun <T> ArrayBuffer<T>.removeToNew( predicate: (T) -> Boolean): ArrayBuffer<T> {
  // filterNot keeps the items for which predicate is false.
  val list = filterNot { predicate(it) }
  val buffer = ArrayBuffer<T>(this.bufferSize(),addToHead)
  buffer.addAll(list.reversed())
  return buffer
}

public fun <T> ArrayBuffer<T>.addToNew(add:T): ArrayBuffer<T> {
    val buffer = ArrayBuffer<T>(this.bufferSize(),addToHead)
    buffer.addAll(this.reversed())
    buffer.add(add)
    return buffer
}
