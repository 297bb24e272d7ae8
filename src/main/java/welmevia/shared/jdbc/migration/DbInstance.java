/*
 * Pairs a connection with the schema version it is at, and runs operations that depend on that
 * version. Sequence preparation and collection go through the schema's extractor set, toBatch
 * builds a JdbcExtractorBatch over the same connection, and alterSchemaTo runs migration scripts
 * along the version chain. The schema field is the only mutable state.
 */
package welmevia.shared.jdbc.migration;

import welmevia.shared.collection.ObjectMap;
import welmevia.shared.jdbc.driver.postgres.PostgresJdbcConnectionSpec;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.DbScriptProcessor;
import welmevia.shared.jdbc.internal.JdbcConnection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DbInstance {
    private DbSchema schema;
    public final ObjectMap context;
    private final PostgresJdbcConnectionSpec spec;
    private final JdbcConnection connection;

    public DbInstance(ObjectMap context, DbSchema schema, PostgresJdbcConnectionSpec spec, JdbcConnection connection) {
        // Builds its own ObjectMap from the application's context rather than sharing the instance
        // passed in.
        this.context = new ObjectMap(context);
        this.schema = schema;
        this.spec = spec;
        this.connection = connection;
    }

    public DbSchema getSchema() {
        return schema;
    }

    public void prepareSequences(Map<String, Integer> values) throws JdbcException {
        JdbcExtractorSet extractorSet = schema.getExtractorSet();
        extractorSet.prepareSequences(connection, values);
    }

    public Map<String, Integer> collectSequences(Map<String, Integer> values) {
        JdbcExtractorSet extractorSet = schema.getExtractorSet();
        return extractorSet.collectSequenceValues(connection, values);
    }

    public JdbcExtractorBatch toBatch() {
        return new JdbcExtractorBatch(schema.getExtractorSet(), connection);
    }

    public void alterSchemaTo(DbScriptProcessor processor, DbSchema targetSchema) throws IOException {
        // The path excludes the current version and ends with the target. If the target is the
        // current version, the path is empty and no scripts run.
        List<DbSchema> path = schema.findPathTo(targetSchema);
        if (path == null) {
            throw new IllegalArgumentException(String.format("No path from %s to %s", schema, targetSchema));
        }
        for (DbSchema node : path) {
            node.apply(processor, spec);
        }
        // Updated only after every node's scripts have run. If a script throws, the recorded
        // version is unchanged even though earlier nodes may already have been applied.
        schema = targetSchema;
    }
}
