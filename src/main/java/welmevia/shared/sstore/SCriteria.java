/*
 * Builds filter conditions on mapped fields for a query driver. orSubCriteria and andSubCriteria
 * return a nested group whose conditions combine by OR or by AND. Each condition method may throw
 * DaoValueException.
 */
package welmevia.shared.sstore;

import welmevia.shared.dao.DaoValueException;

public interface SCriteria {
    SCriteria orSubCriteria();
    SCriteria andSubCriteria();

    void defaultFieldTextSearch(String value) throws DaoValueException;
    void whereStartsWith(SMapping field, String value) throws DaoValueException;
    void whereEquals(SMapping field, Object value) throws DaoValueException;
    void whereNotEquals(SMapping field, Object value) throws DaoValueException;
    void whereBetween(SMapping field, Object low, Object high) throws DaoValueException;
    void whereGreaterThanOrEqual(SMapping field, Object value) throws DaoValueException;
    void whereLessThanOrEqual(SMapping field, Object value) throws DaoValueException;
}
