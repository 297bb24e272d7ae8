/*
 * Global switch for debug tracing; the volatile flag is read on each call, and the format variant
 * skips formatting when tracing is off.
 */
package welmevia.shared.di;

import org.apache.log4j.Logger;

public class DiTrace {
    protected static final Logger log= Logger.getLogger(DiTrace.class);
    public static volatile boolean TRACE=false;

    public static void trace(String message) {
        if (TRACE) {
            log.debug(message);
        }
    }
    public static void trace(String format,Object... args) {
        if (TRACE) {
            trace(String.format(format,args));
        }
    }

}
