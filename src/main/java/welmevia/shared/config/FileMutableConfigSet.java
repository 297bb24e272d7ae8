/*
 * Keeps an in-memory MutableConfigSet in step with a Java properties file whose path is read,
 * under filenameKey, from the set after this one. Key reads and single-key writes first call
 * ensureLoad, which loads the file the first time a path is found; each single-key set writes to
 * the file and then to memory. File errors are logged, never thrown.
 */
package welmevia.shared.config;

import welmevia.shared.io.IoUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileMutableConfigSet extends MutableConfigSet {
    private static final Logger log = Logger.getLogger(FileMutableConfigSet.class);
    private final String filenameKey;
    /**
     * Stays null until a successor supplies a path; once set, the path is not looked up again.
     */
    private volatile String filename;

    public FileMutableConfigSet(String filenameKey) {
        this.filenameKey = filenameKey;
        ensureLoad();
    }

    public FileMutableConfigSet(String filenameKey, ConfigSet set){
        super(set);
        this.filenameKey = filenameKey;
        ensureLoad();
    }

    /** Reloads the file (without merging) */
    public void reload(){
        // Replaces all in-memory content with the file; set(Map) is not overridden here, so
        // loading does not write the file back.
        if(filename == null){
            log.error(String.format("Error loading property filename config not found (%s)",filenameKey));
        } else {
            try {
                Map<String,String> data = IoUtil.loadProperties(filename);
                set(data);
            } catch (IOException ex) {
                log.error(String.format("Error reading property file(%s)",filename),ex);
            }
        }
    }

    /**
     * When run from a constructor there may be no successor yet, so filename stays null and the
     * lookup is retried on each later access.
     */
    private void ensureLoad(){
        if(filename == null){
            synchronized (this){
                if(filename == null){
                    ConfigSet next = getNext();
                    if(next != null){
                        filename = next.getValue(filenameKey);
                    }
                    if(filename != null){
                        reload();
                    }
                }
            }
        }
    }

    public String getName() {
        return "FileMutable";
    }

    @Override
    protected Collection<String> getLocalKeys() {
        ensureLoad();
        return super.getLocalKeys();
    }

    @Override
    protected String getLocal(String key) {
        ensureLoad();
        return super.getLocal(key);
    }

    @Override
    public boolean containsLocalKey(String key) {
        ensureLoad();
        return super.containsLocalKey(key);
    }

    @Override
    public String set(String key, String value) {
        ensureLoad();
        if(filename == null){
            log.error(String.format("Error saving property(%s=%s) to filename config not found (%s)",key,value, filenameKey));
        } else {
            try {
                IoUtil.writePropertyJava(filename,key,value);
            } catch (IOException ex) {
                log.error(String.format("Error saving property(%s=%s) to file(%s)",key,value,filename),ex);
            }
        }
        return super.set(key, value);
    }
}
