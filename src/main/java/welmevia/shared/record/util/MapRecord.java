/*
 * Holds a private HashMap from string keys to values, created empty with each instance.
 */
package welmevia.shared.record.util;

import java.util.HashMap;
import java.util.Map;

public class MapRecord {
	private final Map<String, Object> data = new HashMap<String, Object>();
	
	public MapRecord() {
		
	}

}
