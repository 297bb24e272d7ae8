/*
 * A function of one argument that may throw any checked exception.
 */
package welmevia.shared.predicate;

public interface Call<I, R> {

    R call(I argument) throws Exception;
}
