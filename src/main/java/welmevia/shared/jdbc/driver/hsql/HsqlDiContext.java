/*
 * Builds the dependency-injection context for HSQLDB by layering HSQL-specific factories on top of
 * the generic JDBC context: one each for the exception translator, the DB flavor and the
 * connection source. It also offers helpers to register an in-memory database spec and to check
 * whether a table exists. The connection source needs an HsqlJdbcConnectionSpec and a JdbcContext
 * from the session. A spec must therefore be registered, for example by injectInMemoryDb, before a
 * source is requested.
 */
package welmevia.shared.jdbc.driver.hsql;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcConnectionSource;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcDiContext;
import welmevia.shared.jdbc.internal.JdbcExceptionTranslator;
import welmevia.shared.jdbc.internal.JdbcMetadata;
import welmevia.shared.jdbc.internal.JdbcTable;
import welmevia.shared.jdbc.orm.DbFlavor;

public class HsqlDiContext {

    public static final String PROVIDER = "hsql";

    public static DiContext build(final String usage) {
        MutableDiContext context = new MutableDiContext(HsqlDiContext.class);
        // The JDBC context is built under the usage name with ".hsql" appended, so usage "app"
        // becomes "app.hsql".
        context.dependOn(JdbcDiContext.build(usage + "." + PROVIDER));

        context.registerRequest(JdbcExceptionTranslator.class, new DiFactory<JdbcExceptionTranslator>() {
            @Override
            public JdbcExceptionTranslator newInstance(DiSession session) throws DiTransientException {
                return new HsqlExceptionTranslator();
            }
        });

        context.registerRequest(DbFlavor.class, new DiFactory<DbFlavor>() {
            @Override
            public DbFlavor newInstance(DiSession session) throws DiTransientException {
                return new HsqlDbFlavor();
            }
        });

        // Takes two factories. The first returns the session's spec. The second builds the source
        // from the session's JdbcContext and that same spec.
        context.registerScopedSingleton(JdbcConnectionSource.class, new DiFactory<HsqlJdbcConnectionSpec>() {
            @Override
            public HsqlJdbcConnectionSpec newInstance(DiSession session) throws DiTransientException {
                return session.getInstance(HsqlJdbcConnectionSpec.class);
            }
        },
        new DiFactory<JdbcConnectionSource>(){
            @Override
            public JdbcConnectionSource newInstance(DiSession session) throws DiTransientException {
                return new HsqlConnectionSource(session.getInstance(JdbcContext.class), session.getInstance(HsqlJdbcConnectionSpec.class));
            }
        });

        return context;
    }

    public static void injectInMemoryDb(MutableDiContext context, String name){
        // Registers only the spec, not a source. The connection-source factory above later reads
        // this spec from the session.
        context.registerInstance(HsqlConnectionSource.newEmbeddedInMemory(name));
    }

    public static boolean tableExists(JdbcConnection connection, String tablename) throws JdbcException {
        return tableExists(connection, "PUBLIC", tablename);
    }

    public static boolean tableExists(JdbcConnection connection, String schema, String tablename) throws JdbcException {
        // Both names are upper-cased before the metadata lookup, so table "users" in schema
        // "public" is looked up as PUBLIC.USERS.
        schema = schema.toUpperCase();
        tablename = tablename.toUpperCase();
        JdbcMetadata dbmeta = connection.getMetadata();
        JdbcTable table = dbmeta.getTable(schema, tablename);
        boolean found = table != null;
        return found;
    }
}
