/*
 * Callback run with an open connection; it adds rows to a queue as column-name maps.
 */
package welmevia.shared.jdbc.internal;

import java.util.Map;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

public interface JdbcOperation {
    void run(@NotNull JdbcConnection connection, @NotNull Queue<Map<String, Object>> rows) throws Exception;
}
