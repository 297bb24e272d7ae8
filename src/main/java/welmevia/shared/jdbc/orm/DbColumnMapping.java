/*
 * Ties a column definition to a property of a mapped object, with read and write access, an
 * after-save hook and a constructor-argument flag.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.dao.DaoValueException;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorSource;
import welmevia.shared.jdbc.internal.JdbcContext;

public interface DbColumnMapping extends DbColumnDef, JdbcValueAdaptorSource {

    @Override
    DbTableMapping getTable();

    public boolean hasSetter();

    public void setProperty(Object instance, Object value);

    public Object getProperty(Object instance);

    void onAfterSave(Object instance) throws DaoValueException;

    /**
     * Redeclared abstract, so implementations must supply an adaptor rather than inherit the null
     * default.
     */
    @Override
    JdbcValueAdaptor getAdaptor(JdbcContext context);

    public boolean isConstructorArg();

}
