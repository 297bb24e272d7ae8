/*
 * bind and curry do the same: each wraps this functor and one argument in a BoundFunctor.
 */
package welmevia.shared.functor

fun <T> Functor<T>.bind(arg: Any?): BoundFunctor<T> = BoundFunctor(this, arg)
fun <T> Functor<T>.curry(arg: Any?): BoundFunctor<T> = BoundFunctor(this, arg)
