/*
 * Checked exception for failed image metadata reads; the cause-only constructor reuses the cause's
 * message, which may be null.
 */
package welmevia.shared.image;

import org.apache.log4j.Logger;

public class MetadataExtractionException extends Exception {
    private static Logger log = Logger.getLogger(MetadataExtractionException.class);

    public MetadataExtractionException(String s) {
        super(s);
    }

    public MetadataExtractionException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public MetadataExtractionException(Throwable throwable) {
        super(throwable.getMessage(), throwable);
    }
}
