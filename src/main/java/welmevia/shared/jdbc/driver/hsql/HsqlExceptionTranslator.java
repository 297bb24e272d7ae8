/*
 * Maps HSQLDB vendor error codes to the specific JDBC exception types that callers catch, and
 * leaves every other code to the default translator.
 */
package welmevia.shared.jdbc.driver.hsql;

import welmevia.shared.jdbc.exception.JdbcDbObjectNotExistException;
import welmevia.shared.jdbc.exception.JdbcDuplicateValueException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.DefaultJdbcExceptionTranslator;

import java.sql.SQLException;

public class HsqlExceptionTranslator extends DefaultJdbcExceptionTranslator {

    @Override
    public JdbcException translate(SQLException ex, String message) {
        JdbcException translated;
        int code = ex.getErrorCode();
        // Codes -104 and -21 both become JdbcDuplicateValueException, which HsqlDbFlavor's
        // insert-or-ignore catches. Code -22 becomes JdbcDbObjectNotExistException.
        if(code == -104 ) {
            translated = new JdbcDuplicateValueException(ex, message);
        }
        else if( code == -21 ) {
            translated = new JdbcDuplicateValueException(ex, message);
        }
        else if(code == -22){
            translated = new JdbcDbObjectNotExistException(ex, message);
        }
        else{
            translated = super.translate(ex, message);
        }
        return translated;
    }

}
