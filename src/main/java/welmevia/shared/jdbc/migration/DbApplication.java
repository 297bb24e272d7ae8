/*
 * Registry of one named application's schema versions, keyed by version name, and the way to find
 * which version a live database is at. Versions are defined one by one, each optionally chained to
 * a previous one, and a repeated name is rejected. getSchemaVersion runs the configured version
 * query and picks, from the names returned, the known version with the highest sequence id.
 * getInstance pairs that version with the connection and its spec in a DbInstance. The public
 * context map is passed to every schema and instance created here.
 */
package welmevia.shared.jdbc.migration;

import welmevia.shared.collection.ObjectMap;
import welmevia.shared.jdbc.driver.postgres.PostgresJdbcConnectionSpec;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.internal.JdbcStatement;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbApplication {
    public final ObjectMap context = new ObjectMap();
    private final String name;
    private final Map<String, DbSchema> nameToSchemaMap = new HashMap<>(40);
    private final String versionQuerySql;

    public DbApplication(String name, String versionQuerySql) {
        this.name = name;
        this.versionQuerySql = versionQuerySql;
    }

    /**
     * Defines a version with no scripts and the NULL extractor builder, then marks it with
     * sequence id -1. It can still be returned when no other returned version is known, but it
     * loses to any normal version.
     */
    public DbSchema defineSkip(String versionName) {
        return defineSchema(versionName, Collections.emptyList(), JdbcExtractorSetBuilder.NULL).skip();
    }

    public DbSchema defineSchema(String versionName, List<String> filesnames, JdbcExtractorSetBuilder defineExtractor) {
        return defineSchema(null, versionName, filesnames, defineExtractor);
    }

    public DbSchema defineSchema(DbSchema previous, String versionName, List<String> filesnames, JdbcExtractorSetBuilder defineExtractor) {
        DbSchema schema = new DbSchema(this.context, previous, versionName, filesnames, defineExtractor);
        // The map is updated before the duplicate check, so a repeated name throws after the map
        // already holds the new schema.
        DbSchema current = nameToSchemaMap.put(schema.getVersionName(), schema);
        if (current != null) {
            throw new IllegalArgumentException(String.format("Schema already defined for \"%s\"", schema.getVersionName()));
        }
        return schema;
    }

    public DbSchema getSchemaVersion(JdbcConnection connection) throws JdbcException {
        JdbcStatement statement = null;
        try {
            statement = connection.parse(versionQuerySql);
            JdbcResultSet resultSet = statement.execute();
            DbSchema best = null;
            // Keeps the version with the highest sequence id, and a tie keeps the earlier row. For
            // rows "v1"(1), "v3"(3), "v2"(2), the result is v3. Any unknown name aborts the whole
            // lookup.
            while (resultSet.moveToNext()) {
                String versionName = resultSet.readFirst(String.class);
                DbSchema test = nameToSchemaMap.get(versionName);
                if (test == null) {
                    throw new IllegalArgumentException(String.format("Unknown schema version name \"%s\" in conn \"%s\"", versionName, connection));
                } else if (best == null) {
                    best = test;
                } else {
                    if (test.getSequenceId() > best.getSequenceId()) {
                        best = test;
                    }
                }
            }
            // Reached when the query returned no rows.
            if (best == null) {
                throw new IllegalArgumentException(String.format("No Schema found for \"%s\" with connection \"%s\"", name, connection));
            }
            return best;
        } finally {
            // Closing the statement also closes the result set opened above, because
            // JdbcStatement.close closes its open result sets.
            JdbcStatement.close(statement);
        }
    }

    public DbInstance getInstance(PostgresJdbcConnectionSpec spec, JdbcConnection connection) throws JdbcException {
        return new DbInstance(context, getSchemaVersion(connection), spec, connection);
    }
}
