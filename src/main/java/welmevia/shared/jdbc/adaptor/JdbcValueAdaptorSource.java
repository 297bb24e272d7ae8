/*
 * Defines a source that yields an adaptor for a given JdbcContext, which may be null.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import org.jetbrains.annotations.Nullable;

public interface JdbcValueAdaptorSource {

    /**
     * Get/Build Adaptor suitable to context/dialect
     */
    @Nullable
    JdbcValueAdaptor getAdaptor(JdbcContext context);
}
