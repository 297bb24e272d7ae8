package welmevia.shared.jdbc.driver.postgres;

import org.postgresql.util.PGobject;

import java.sql.SQLException;

/**
 * PGobject of the Postgres type cidr, holding the address in its text form (e.g. "10.0.0.0/8").
 */
public class PGcidr extends PGobject {

    public PGcidr(String address) throws SQLException {
        setType("cidr");
        setValue(address);
    }
}
