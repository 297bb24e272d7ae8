/*
 * Backend contract behind SSelect: it collects fields, ordering, limits and criteria, then returns
 * rows as a page of SNodeMap or a count, optionally from a raw query string.
 */
package welmevia.shared.sstore;

import welmevia.shared.collection.ResultPage;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;

public interface SSelectDriver extends SCriteria {
    void addField(SMapping field);
    void orderByAsc(SMapping field);
    void orderByDesc(SMapping field);

    /**
     * SSelect.setPage passes startAt as an offset, 0 for the first page.
     */
    void setLimits(int startAt, int pageSize);

    ResultPage<SNodeMap> list(SNodeBuilder builder) throws DaoValueException, DaoIOException;

    ResultPage<SNodeMap> list(SNodeBuilder builder, String rawQuery) throws DaoValueException, DaoIOException;

    int count(SNodeBuilder builder) throws DaoValueException, DaoIOException;
}
