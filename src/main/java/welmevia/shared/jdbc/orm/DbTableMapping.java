/*
 * Extends a table definition with the mapped class, mapping-typed columns, a column lookup by name
 * and a hook run after an instance is saved.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.dao.DaoValueException;
import welmevia.shared.jdbc.internal.JdbcContext;

import java.util.List;

/**
 * Table mapping interface.
 */
public interface DbTableMapping extends DbTableDef {
	Class getType();

	@Override
	List<DbColumnMapping> getColumns();

	default DbColumnMapping getColumnByName(String name) {
		// Linear scan that returns the first column whose name matches exactly; no match throws
		// IllegalArgumentException instead of returning null.
		return getColumns().stream()
				.filter(it -> it.getColumnName().equals(name))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No column exists with name " + name));
	}

	/** Method called after save of instance (via any method) */
	void onAfterSave(JdbcContext db, Object instance) throws DaoValueException;
}
