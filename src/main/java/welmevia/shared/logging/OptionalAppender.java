package welmevia.shared.logging;

import org.apache.log4j.Appender;

/**
 * An appender that Log4JDiContext.addDiContextAppenders only adds to the
 * root logger when it is enabled.
 */
public interface OptionalAppender extends Appender {

    /**
     * @return true if the appender should be enabled
     */
    boolean isEnabled();
}
