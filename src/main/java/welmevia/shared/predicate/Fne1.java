/*
 * A function of one argument whose thrown exception type is a type parameter.
 */
package welmevia.shared.predicate;

public interface Fne1<I, R, E extends Exception> {

    R invoke(I argument) throws E;
}
