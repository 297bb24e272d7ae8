/*
 * Stand-in for android.syncml.pim.PropertyNode (Android's vCard parser, not served by any package
 * registry). Written from the project's caller (vcard.AndriodVCardParser): one property of a card,
 * its name, its values (the ';'-separated parts, unescaped and decoded) and its TYPE parameters.
 */
package android.syncml.pim;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PropertyNode {
    /** Property name, upper-cased, without its group: "TEL", "N", "EMAIL". */
    public String propName;

    /** The value's parts: "Doe;John;;;" gives [Doe, John, "", "", ""]. */
    public List<String> propValue_vector = new ArrayList<String>();

    /** The TYPE parameters, upper-cased: "TEL;TYPE=home,voice" and "TEL;HOME;VOICE" give {HOME, VOICE}. */
    public Set<String> paramMap_TYPE = new LinkedHashSet<String>();
}
