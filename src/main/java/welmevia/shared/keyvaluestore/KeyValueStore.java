/*
 * Declares string put and get under a key, plus NULL, a do-nothing implementation for places that
 * need a store but should keep nothing.
 */
package welmevia.shared.keyvaluestore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A simple API to put/get String-based values under a key name.
 */
public interface KeyValueStore {
    
    /**
     * NULL drops every put, so exists is always false, get and putAndGet always return null, and
     * list is always empty.
     */
    public static final KeyValueStore NULL = new KeyValueStore() {
        @Override
        public boolean exists(String key) throws IOException {
            return false;
        }
        
        @Override
        public void put(String key, String value) throws IOException {
        }
        
        @Override
        public String putAndGet(String key, String value) throws IOException {
            return null;
        }
        
        @Override
        public String get(String key) {
            return null;
        }
        
        @Override
        public void remove(String key) throws IOException {
        }

        @Override
        public List<String> list() throws IOException {
            return Collections.<String>emptyList();
        }
    };
    
    boolean exists(String key) throws IOException;

    void put(String key, String value) throws IOException;

    String putAndGet(String key, String value) throws IOException;

    /**
     * Unlike the other methods, get declares no IOException; the file-based implementation reports
     * any failure as null.
     */
    String get(String key);

    void remove(String key) throws IOException;

    List<String> list() throws IOException;
}
