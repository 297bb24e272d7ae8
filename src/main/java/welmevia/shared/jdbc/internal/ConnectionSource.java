/*
 * Opens connections and takes back ones it gave out.
 */
package welmevia.shared.jdbc.internal;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionSource {

    Connection openConnection() throws SQLException;

    void release(Connection connection);
}
