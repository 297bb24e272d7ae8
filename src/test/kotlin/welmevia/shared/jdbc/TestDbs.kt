package welmevia.shared.jdbc

import welmevia.shared.di.DiContext
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import welmevia.shared.di.MutableDiContext
import welmevia.shared.jdbc.driver.postgres.PostgresDiContext
import welmevia.shared.jdbc.driver.postgres.PostgresJdbcConnectionSpec
import welmevia.shared.jdbc.internal.JdbcConnectionSpec
import welmevia.shared.jdbc.orm.DbSessionSource
import welmevia.shared.serialization.SerializerDiContext
import welmevia.shared.transform.TransformDiContext

/** The test databases: PostgreSQL as started by .ci/services/postgresql.sh, unless told otherwise. */
object TestDbs {
    /** Spec "user:password@host:port/dbname" from -Dwelmevia.test.pg or env WELMEVIA_TEST_PG. */
    val pg: PostgresJdbcConnectionSpec = PostgresJdbcConnectionSpec.fromString(
        System.getProperty("welmevia.test.pg") ?: System.getenv("WELMEVIA_TEST_PG")
        ?: "welmevia:welmevia@localhost:5432/welmevia")

    /** A name no earlier run has used, so reruns start from empty tables. */
    fun unique(prefix: String) = "${prefix}_${System.currentTimeMillis().toString(36)}${(Math.random() * 1e6).toInt()}"

    /** The DI context a program builds: the provider's context, with transforms and serializer, under the database's name. */
    fun context(dbname: String, provider: DiContext = PostgresDiContext.build("test"), setup: (MutableDiContext) -> Unit): DiContext {
        val db = MutableDiContext(TestDbs::class.java, "db", provider, TransformDiContext.build("test"), SerializerDiContext.build("test"))
        setup(db)
        // Lookups made through a factory's override() session come back without the namespace: the root serves them.
        return MutableDiContext(TestDbs::class.java, "test", TransformDiContext.build("test"), SerializerDiContext.build("test"))
            .apply { dependOn(dbname, db) }
    }

    /** A PostgreSQL (or pooled) database: its DbSessionSource, as a program asks for it. */
    fun sessions(spec: JdbcConnectionSpec, dbname: String = unique("db")): DbSessionSource = context(dbname) {
        it.registerSingleton(JdbcConnectionSpec::class.java, object : DiFactory<JdbcConnectionSpec>() {
            override fun newInstance(session: DiSession) = spec
        })
    }.get(dbname, DbSessionSource::class.java)
}
