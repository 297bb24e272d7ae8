/*
 * Stand-in for android.syncml.pim.VDataBuilder (Android's vCard parser, not served by any package
 * registry). Written from the project's caller (vcard.AndriodVCardParser): collects the cards the
 * parser reports into vNodeList, in file order.
 */
package android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();

    private VNode current;

    /** A card begins (BEGIN:VCARD). */
    public void startRecord() {
        current = new VNode();
    }

    /** One property of the current card. */
    public void addProperty(PropertyNode property) {
        current.propList.add(property);
    }

    /** The current card ends (END:VCARD) and joins vNodeList. */
    public void endRecord() {
        vNodeList.add(current);
        current = null;
    }
}
