/*
 * Builds a DI context whose listener configures log4j when the context is registered. During
 * registration, each LogConfigListener first receives a MutableConfigSet built from the session's
 * ConfigSet, together with the prefix. The properties under that prefix are then extracted and
 * passed to log4j, and the session's Appender instances are attached to the root logger. At
 * startup the ConfigSet is visited, flattened, by a LoggingConfigSetVisitor.
 */
package welmevia.shared.logging;

import welmevia.shared.config.ConfigSet;
import welmevia.shared.config.LoggingConfigSetVisitor;
import welmevia.shared.config.MutableConfigSet;
import welmevia.shared.di.AbstractDiEventListener;
import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.util.Log4jUtil;

import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public class Log4JDiContext {

    /**
     * Builds a context that configures log4j from the config properties under
     * the "logging" prefix.
     */
    public static DiContext build() {
        return build("logging");
    }

    /**
     * Builds a context that configures log4j from the config properties under
     * the given prefix and adds the session's appenders to the root logger.
     */
    public static DiContext build(final String prefix) {
        MutableDiContext context = new MutableDiContext(Log4JDiContext.class);

        context.registerEventListener(new AbstractDiEventListener() {
            @Override
            public void onRegistration(DiSession session) throws DiTransientException {
                MutableConfigSet config = new MutableConfigSet(session.getInstance(ConfigSet.class));
                // Listeners run before extractProperties, so any changes they make to the config
                // reach the log4j properties.
                for (LogConfigListener listener : session.getAll(LogConfigListener.class)) {
                    listener.onLoggingConfig(config, prefix);
                }
                Properties props = config.extractProperties(prefix);
                Log4jUtil.configure(props);
                // Session appenders are attached only after the properties-based configuration has
                // been applied.
                addDiContextAppenders(session);
            }

            @Override
            public void onStartup(DiSession session) throws DiTransientException {
                session.getInstance(ConfigSet.class).acceptVisitorFlattened(new LoggingConfigSetVisitor());
            }
        });
        return context;
    }

    /**
     * Adds every Appender from the session to the root logger, except an OptionalAppender whose
     * isEnabled returns false, which is skipped.
     */
    public static void addDiContextAppenders(DiSession session) throws DiTransientException {
        Logger rootLogger = Logger.getRootLogger();
        for (Appender appender : session.getAll(Appender.class)) {

            if (appender instanceof OptionalAppender) {

                if (((OptionalAppender) appender).isEnabled()) {
                    rootLogger.addAppender(appender);
                }
                continue;
            }

            rootLogger.addAppender(appender);
        }
    }
}
