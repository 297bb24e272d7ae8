/*
 * Reads vCard data from an input and feeds each card to a VCardImportHandler.
 */
package welmevia.shared.vcard;

import welmevia.shared.dao.DaoException;
import welmevia.shared.io.stream.InputStreamFile;
import welmevia.shared.transform.TransformException;

import java.io.IOException;

public interface VCardImporter {

    void process(InputStreamFile input, VCardImportHandler handler) throws IOException, TransformException, DaoException;

}
