/*
 * Builds the dependency-injection context for Postgres, layered on the generic JDBC context built
 * under the usage name with ".postgres" appended. It registers three singletons: a value-adaptor
 * manager holding the Postgres adaptors, the Postgres exception translator, and the Postgres
 * DbFlavor. The mutable context is returned for callers to depend on or resolve from.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.jdbc.adaptor.BigDecimalAdaptor;
import welmevia.shared.jdbc.adaptor.BooleanObjectAdaptor;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorManager;
import welmevia.shared.jdbc.internal.JdbcDiContext;
import welmevia.shared.jdbc.internal.JdbcExceptionTranslator;
import welmevia.shared.jdbc.orm.DbFlavor;

import java.sql.Types;

import org.apache.log4j.Logger;

public class PostgresDiContext {

    static final protected Logger log = Logger.getLogger(PostgresDiContext.class);

    /**
     * usage only feeds the dependency's name; for example, "billing" gives "billing.postgres".
     */
    static public DiContext build(final String usage) {

        final MutableDiContext context = new MutableDiContext(PostgresDiContext.class);
        context.dependOn(JdbcDiContext.build(usage + ".postgres"));

        // Fetches the existing manager through the session's override view and builds the new
        // manager on it as its base, then adds the Postgres entries.
        context.registerSingleton(JdbcValueAdaptorManager.class, new DiFactory<JdbcValueAdaptorManager>() {
            @Override
            public JdbcValueAdaptorManager newInstance(DiSession session) throws DiTransientException {
                final JdbcValueAdaptorManager base = session.override().getInstance(JdbcValueAdaptorManager.class);
                final JdbcValueAdaptorManager manager = new JdbcValueAdaptorManager(base);
                manager.register(Types.NUMERIC, new BigDecimalAdaptor());
                // Strings use the NUL-replacing adaptor in three places: keyed by Java class, and
                // for the VARCHAR and CHAR JDBC types. Each registration gets its own instance.
                manager.register(String.class, new PostgresStringValueAdaptor());
                manager.register(Types.VARCHAR, new PostgresStringValueAdaptor());
                manager.register(Types.CHAR, new PostgresStringValueAdaptor());

                // The array and money adaptor classes install their own entries through their
                // static register methods.
                PostgresArrayValueAdaptor.register(manager);
                PostgresMoneyToDoubleAdaptor.register(manager);
                PostgresMoneyToFloatAdaptor.register(manager);
                
                // Columns whose database type name is bool are handled by BooleanObjectAdaptor.
                manager.registerForDbType("bool", new BooleanObjectAdaptor());
                return manager;
            }
        });
        
        context.registerSingleton(JdbcExceptionTranslator.class, new DiFactory<JdbcExceptionTranslator>() {
            @Override
            public JdbcExceptionTranslator newInstance(DiSession session) throws DiTransientException {
                return new PostgresExceptionTranslator();
            }
        });

        context.registerSingleton(DbFlavor.class, new DiFactory<DbFlavor>() {
            @Override
            public DbFlavor newInstance(DiSession session) throws DiTransientException {
                return new PostgresDbFlavor();
            }
        });

        return context;
    }
}
