/*
 * Stand-in for android.syncml.pim.vcard.VCardException (Android's vCard parser, not served by any
 * package registry). Written from the project's caller (vcard.AndriodVCardParser): the error of a
 * malformed vCard.
 */
package android.syncml.pim.vcard;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
