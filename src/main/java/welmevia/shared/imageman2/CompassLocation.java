/*
 * Nine grid positions, each paired with a lowercase compass word as its string value; fromValue
 * maps a word back to its constant.
 */
package welmevia.shared.imageman2;

import welmevia.shared.transform.Value;

@Value
public enum CompassLocation {
    UPPER_LEFT("northwest"),
    UPPER_CENTER("north"),
    UPPER_RIGHT("northeast"),
    MIDDLE_LEFT("west"),
    MIDDLE_CENTER("center"),
    MIDDLE_RIGHT("east"),
    BOTTOM_LEFT("southwest"),
    BOTTOM_CENTER("south"),
    BOTTOM_RIGHT("southeast");


    private final String value;

    @Value
    private CompassLocation(String value) {
        this.value = value;
    }

    @Value
    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, and an unknown or null word yields MIDDLE_CENTER, so
     * 'North' gives MIDDLE_CENTER.
     */
    public static CompassLocation fromValue(String value) {
        for (CompassLocation l : CompassLocation.values()) {
            if (l.getValue().equals(value)) {
                return l;
            }
        }
        return MIDDLE_CENTER;
    }
}
