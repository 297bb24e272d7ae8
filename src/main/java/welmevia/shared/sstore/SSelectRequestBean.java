/*
 * Holds a private, initially empty list of field mappings.
 */
package welmevia.shared.sstore;

import java.util.LinkedList;
import java.util.List;

public class SSelectRequestBean {

    private final List<SMapping> fieldList = new LinkedList<>();


}
