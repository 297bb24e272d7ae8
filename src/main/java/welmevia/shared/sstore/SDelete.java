/*
 * Forwards delete conditions to an SDeleteDriver as they are added, and asks that driver to run
 * the delete through execute. Sub-criteria come straight from the driver, so conditions added to
 * them go to the driver directly.
 */
package welmevia.shared.sstore;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoValueException;

public class SDelete {

    private final SDeleteDriver driver;

    public SDelete(SDeleteDriver driver) {
        this.driver = driver;
    }

    public SCriteria orSubCriteria() {
        return driver.orSubCriteria();
    }

    public SCriteria andSubCriteria() {
        return driver.andSubCriteria();
    }

    public void defaultFieldTextSearch(String value) throws DaoValueException {
        driver.defaultFieldTextSearch(value);
    }

    public void whereStartsWith(SMapping field, String value) throws DaoValueException {
        driver.whereStartsWith(field, value);
    }

    public void whereEquals(SMapping field, Object value) throws DaoValueException {
        driver.whereEquals(field, value);
    }

    public void whereNotEquals(SMapping field, Object value) throws DaoValueException {
        driver.whereNotEquals(field, value);
    }

    /**
     * The plural-named method forwards to the driver's whereLessThanOrEqual.
     */
    public void whereLessThanOrEquals(SMapping field, Object value) throws DaoValueException {
        driver.whereLessThanOrEqual(field, value);
    }

    public void execute() throws DaoIOException {
        driver.execute();
    }
}
