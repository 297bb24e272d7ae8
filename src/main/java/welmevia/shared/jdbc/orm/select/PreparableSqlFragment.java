/*
 * Joins SqlFragment and Preparable so one type can render SQL and bind values.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.internal.Preparable;
import welmevia.shared.jdbc.orm.sql.SqlFragment;

public interface PreparableSqlFragment extends SqlFragment, Preparable {

}
