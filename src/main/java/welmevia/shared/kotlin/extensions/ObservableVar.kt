/*
 * Writable value that also accepts change callbacks, joining Observable and Var.
 */
package welmevia.shared.kotlin.extensions

interface ObservableVar<T> : Observable<T>, Var<T>
