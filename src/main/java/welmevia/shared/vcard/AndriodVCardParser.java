/*
 * Imports vCard data by reading the whole input into a string and parsing it with the Android
 * syncml VCardParser into a VDataBuilder. It then replays the parsed cards into a
 * VCardImportHandler. The handler gets startBatch with the card count, then beginCard, one
 * setProperty per property and endCard for each card, and finally endBatch with the same count.
 * Parsing finishes before the first callback, so a parse failure reaches the handler not at all.
 */
package welmevia.shared.vcard;

import android.syncml.pim.PropertyNode;
import android.syncml.pim.VDataBuilder;
import android.syncml.pim.VNode;
import android.syncml.pim.vcard.VCardException;
import android.syncml.pim.vcard.VCardParser;

import welmevia.shared.dao.DaoException;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.stream.InputStreamFile;
import welmevia.shared.transform.TransformException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AndriodVCardParser implements VCardImporter {
    @Override
    public void process(InputStreamFile input, VCardImportHandler handler) throws IOException, DaoException, TransformException {
        VCardParser parser = new VCardParser();
        VDataBuilder builder = new VDataBuilder();
        File file = new File("/Users/sampleuser/source/JVC_Test.vcf");
        String vcardString = IoUtil.toString(input);
        try {
            boolean parsed = parser.parse(vcardString, "UTF-8", builder);
            // A false return is raised as VCardException so the catch below reports it as
            // TransformException, like exceptions thrown by the parser. DaoException from the
            // handler passes through unchanged.
            if (!(parsed)) {
                throw new VCardException("Could not parse vCard file: " + file);
            }
            handler.startBatch(builder.vNodeList.size());
            for (VNode node : builder.vNodeList) {
                handler.beginCard();
                for (PropertyNode prop : node.propList) {
                    List<String> values = new ArrayList(prop.propValue_vector);

                    Set<String> features = new HashSet<String>();
                    features.addAll(prop.paramMap_TYPE);

                    handler.setProperty(prop.propName, features, values);
                }
                handler.endCard();
            }
            handler.endBatch(builder.vNodeList.size());
        }
        catch (VCardException ex) {
            throw new TransformException(ex);
        }
    }
}
