/*
 * Criteria builder that can also run the delete it describes.
 */
package welmevia.shared.sstore;

import welmevia.shared.dao.DaoIOException;

public interface SDeleteDriver extends SCriteria {
    void execute() throws DaoIOException;

}
