/*
 * Exposes the value adaptor for a mapped property.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;

public interface DbProperty {

    JdbcValueAdaptor getAdaptor();

}
