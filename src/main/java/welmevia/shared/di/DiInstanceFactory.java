/*
 * Creates an instance for a session; DiAdaptor builds on it with commit, rollback and release.
 */
package welmevia.shared.di;

import org.jetbrains.annotations.NotNull;

public interface DiInstanceFactory<T> {

	T newInstance(@NotNull DiSession session) throws DiTransientException;

}
