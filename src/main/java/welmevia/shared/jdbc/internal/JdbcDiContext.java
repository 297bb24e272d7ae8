/*
 * Builds a dependency-injection context that wires the JDBC layer: connection source factories, a
 * connection source, per-request connections, per-thread database sessions, the value adaptor
 * manager, the exception translator and the shared JdbcContext. Each DiFactory pulls its own
 * dependencies from the session inside newInstance, so the factory-set factory can ask for
 * JdbcContext even though it is registered further down. The request-scoped and thread-scoped
 * factories also supply commit, rollback and release hooks that forward to the instance and wrap
 * checked failures in DiTransientException. Serializer, TransformLocator, DbFlavor, SNodeBuilder
 * and JdbcConnectionSpec are requested from the session but not registered in this context.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.dao.DaoException;
import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.jdbc.adaptor.BaseFactory;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorManager;
import welmevia.shared.jdbc.adaptor.SerializerJdbcValueAdaptorFactory;
import welmevia.shared.jdbc.adaptor.TransformJdbcValueAdpatorFactory;
import welmevia.shared.jdbc.driver.hikaricp.HikariCPDataSourceSet;
import welmevia.shared.jdbc.driver.hikaricp.HikariJdbcConnectionSpec;
import welmevia.shared.jdbc.driver.postgres.PostgresConnectionSourceFactory;
import welmevia.shared.jdbc.driver.postgres.PostgresJdbcConnectionSpec;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.orm.DbFlavor;
import welmevia.shared.jdbc.orm.DbNameTranslator;
import welmevia.shared.jdbc.orm.DbSession;
import welmevia.shared.jdbc.orm.DbSessionSource;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.serialization.SerializeAnnotationTransformFactory;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.transform.TransformLocator;
import welmevia.shared.util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class JdbcDiContext {


    public static DiContext build(String usage) {
        MutableDiContext context = new MutableDiContext(JdbcDiContext.class, usage);
        context.registerSingleton(JdbcConnectionSourceFactorySet.class, new DiFactory<JdbcConnectionSourceFactorySet>() {

            @Override
            public JdbcConnectionSourceFactorySet newInstance(@NotNull DiSession session) throws DiTransientException {

                // The set receives the shared JdbcContext and three connection source factories:
                // Postgres, HikariCP and read/write.
                JdbcConnectionSourceFactorySet factorySet = new JdbcConnectionSourceFactorySet(session.getInstance(JdbcContext.class));
                factorySet.define(new PostgresConnectionSourceFactory());
                factorySet.define(new HikariCPDataSourceSet());
                factorySet.define(new JdbcReadWriteConnectionSourceFactory());
                return factorySet;
            }
        });

        // Runs eagerly on every build call rather than inside a factory, so the three spec classes
        // are registered with the serialization transform factory as soon as the context is built.
        SerializeAnnotationTransformFactory.registerTypes(PostgresJdbcConnectionSpec.class, HikariJdbcConnectionSpec.class, ReadWriteJdbcConnectionSpec.class);

        context.registerSingleton(JdbcConnectionSource.class, new DiFactory<JdbcConnectionSource>() {
            @Override
            public JdbcConnectionSource newInstance(@NotNull DiSession di) throws DiTransientException {

                // The session namespace is passed as the database name, together with the
                // JdbcConnectionSpec resolved from the same session, to pick the connection
                // source.
                String dbname = di.getNamespace();
                JdbcConnectionSpec spec = di.getInstance(JdbcConnectionSpec.class);

                return di.getInstance(JdbcConnectionSourceFactorySet.class).getConnectionSource(dbname, spec);
            }
        });

        // Request-scoped: a connection is opened under the session name, committed or rolled back
        // through the hooks below, and closed on release.
        context.registerRequest(JdbcConnection.class, new DiFactory<JdbcConnection>() {
            @Override
            public JdbcConnection newInstance(DiSession session) throws DiTransientException {

                try {
                    return session.getInstance(JdbcConnectionSource.class).openConnection(session.getName());
                } catch (JdbcException e) {
                    // newInstance and commit may throw only DiTransientException, so the checked
                    // JdbcException is wrapped here.
                    throw new DiTransientException(e);
                }
            }

            @Override
            public void commit(JdbcConnection instance) throws DiTransientException {
                try {
                    instance.commit();
                } catch (JdbcException e) {
                    throw new DiTransientException(e);
                }
            }

            @Override
            public void rollback(JdbcConnection instance) {
                // rollback and release declare no checked exception, so they call the connection
                // directly.
                instance.rollback();
            }

            @Override
            public void release(JdbcConnection instance) {
                instance.close();
            }

        });

        // Thread-scoped DbSession opened from the DbSessionSource under the session name. commit
        // wraps DaoException the same way the connection factory wraps JdbcException.
        context.registerThread(DbSession.class, new DiFactory<DbSession>() {

            @Override
            public DbSession newInstance(DiSession di) throws DiTransientException {

                return di.getInstance(DbSessionSource.class).open(di.getName());
            }

            @Override
            public void commit(DbSession instance) throws DiTransientException {
                try {
                    instance.commit();
                } catch (DaoException e) {
                    throw new DiTransientException(e);
                }

            }

            @Override
            public void rollback(DbSession instance) {
                instance.rollback();
            }

            @Override
            public void release(DbSession instance) {
                instance.close();
            }

        });

        context.registerSingleton(DbSessionSource.class, new DiFactory<DbSessionSource>() {

            @Override
            public DbSessionSource newInstance(DiSession di) throws DiTransientException {

                // Combines the DbFlavor, the SNodeBuilder and the JdbcConnectionSource resolved
                // for this session.
                return new DbSessionSource(di.getInstance(DbFlavor.class), di.getInstance(SNodeBuilder.class), di.getInstance(JdbcConnectionSource.class));
            }

        });

        // configure JdbcContext
        context.registerSingleton(JdbcValueAdaptorManager.class, new DiFactory<JdbcValueAdaptorManager>() {

            @Override
            public JdbcValueAdaptorManager newInstance(DiSession session) throws DiTransientException {

                // Adds the base factory first, then one backed by the TransformLocator and one
                // backed by the Serializer. Both of those collaborators are resolved here, so they
                // must be available from the session when the manager is first built.
                JdbcValueAdaptorManager manager = new JdbcValueAdaptorManager();
                manager.addFactory(new BaseFactory());
                manager.addFactory(new TransformJdbcValueAdpatorFactory(session.getInstance(TransformLocator.class)));
                manager.addFactory(new SerializerJdbcValueAdaptorFactory(session.getInstance(Serializer.class)));
                return manager;
            }
        });

        context.registerSingleton(JdbcExceptionTranslator.class, new DiFactory<JdbcExceptionTranslator>() {
            @Override
            public JdbcExceptionTranslator newInstance(DiSession session) throws DiTransientException {

                return new DefaultJdbcExceptionTranslator();
            }
        });

        context.registerSingleton(JdbcContext.class, new DiFactory<JdbcContext>() {

            @Override
            public JdbcContext newInstance(DiSession session) throws DiTransientException {
                // Each constructed JdbcContext gets a new uuid from StringUtil as its id.
                return new JdbcContext(StringUtil.uuid(),
                        session.getInstance(JdbcValueAdaptorManager.class),
                        session.getInstance(JdbcExceptionTranslator.class),
                        session.getInstance(Serializer.class),
                        session.getInstance(TransformLocator.class));
            }

        });

        context.registerRequest(DbNameTranslator.class, new DiFactory<DbNameTranslator>() {

            @Override
            public DbNameTranslator newInstance(DiSession session) throws DiTransientException {
                // Registered per request, but every call returns the same DbNameTranslator.NULL
                // constant.
                return DbNameTranslator.NULL;
            }

        });


        return context;
    }
}
