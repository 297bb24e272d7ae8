/*
 * Stand-in for android.syncml.pim.VNode (Android's vCard parser, not served by any package
 * registry). Written from the project's caller (vcard.AndriodVCardParser): one card, as the list
 * of its properties in file order.
 */
package android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VNode {
    public List<PropertyNode> propList = new ArrayList<PropertyNode>();
}
