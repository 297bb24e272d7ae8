/*
 * Holds one pending change command with per-column value overrides, collected through chained
 * calls and handed to the command when it runs. set fills the map lazily, useOverrides swaps in
 * the caller's map wholesale, and executeAndClose passes whichever map is held, or null if neither
 * was used.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.dao.DaoTransientException;
import welmevia.shared.dao.DaoValueException;

import java.util.HashMap;
import java.util.Map;

public class DbChangeMapped {

    private final Command command;
    private Map<DbColumnMapping, Object> valueOverrides;

    public DbChangeMapped(Command command) {
        this.command = command;
    }

    public DbChangeMapped useOverrides(Map<DbColumnMapping, Object> overrides) {
        this.valueOverrides = overrides;
        return this;
    }

    public Map<DbColumnMapping, Object> getOverrides() {
        return valueOverrides;
    }

    /**
     * True for any held map, even an empty one.
     */
    public boolean hasOverrides() {
        return valueOverrides != null;
    }

    /**
     * The map is created with capacity 5 on first use; after useOverrides, puts go into the map
     * the caller supplied.
     */
    public DbChangeMapped set(DbColumnMapping column, Object value) {
        if (this.valueOverrides == null) {
            this.valueOverrides = new HashMap<DbColumnMapping, Object>(5);
        }
        this.valueOverrides.put(column, value);
        return this;
    }

    public boolean executeAndClose() throws DaoTransientException, DaoValueException {
        return command.execute(getOverrides());
    }

    public interface Command {

        public boolean execute(Map<DbColumnMapping, Object> valueOverrides) throws DaoTransientException, DaoValueException;
    }
}
