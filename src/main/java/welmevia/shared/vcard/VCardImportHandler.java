/*
 * Receives parsed vCard data as a sequence of callbacks: a batch start with its card count, then
 * begin, property and end calls for each card, then the batch end.
 */
package welmevia.shared.vcard;

import welmevia.shared.dao.DaoException;

import java.util.Collection;
import java.util.List;

public interface VCardImportHandler {

    void startBatch(int count) throws DaoException;

    void beginCard() throws DaoException;

    void setProperty(String name, Collection<String> features, List<String> values) throws DaoException;

    void endCard() throws DaoException;

    void endBatch(int count) throws DaoException;
}
