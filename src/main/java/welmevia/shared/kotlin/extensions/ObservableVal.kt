/*
 * Read-only value that also accepts change callbacks, joining Observable and Val.
 */
package welmevia.shared.kotlin.extensions

interface ObservableVal<T> : Observable<T>, Val<T>
