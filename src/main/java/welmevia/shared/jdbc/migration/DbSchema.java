/*
 * One version in a migration graph: its name, the scripts that lead to it, an extractor builder,
 * and links to predecessor versions. The first entry of previousList is the constructor's
 * previous; mergesTo adds more predecessors, so a version can be reached from several branches.
 * sequenceId is one more than the constructor's predecessor, 1 for a root and -1 after skip, and
 * path search uses it to prune. Extractor sets are built by applying builders along the
 * first-predecessor chain.
 */
package welmevia.shared.jdbc.migration;

import welmevia.shared.collection.ObjectMap;
import welmevia.shared.jdbc.driver.postgres.PostgresJdbcConnectionSpec;
import welmevia.shared.jdbc.internal.DbScriptProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DbSchema {
    public final ObjectMap context;
    private final List<DbSchema> previousList = new ArrayList<>(1);
    private final String versionName;
    private final List<String> filenames;
    private final JdbcExtractorSetBuilder extractorSetBuilder;
    private int sequenceId;

    public static void merge(DbSchema source, DbSchema dest) {
        // Makes dest list source as an extra predecessor.
        source.mergesTo(dest);
    }

    public DbSchema(ObjectMap context, DbSchema previous, String versionName, List<String> filenames, JdbcExtractorSetBuilder extractorSetBuilder) {
        this.context = new ObjectMap(context);
        this.versionName = versionName;
        this.filenames = filenames;
        if (previous != null) {
            this.previousList.add(previous);
            sequenceId = previous.sequenceId + 1;
        } else {
            sequenceId = 1;
        }
        this.extractorSetBuilder = extractorSetBuilder;
    }

    public DbSchema skip() {
        sequenceId = -1;
        return this;
    }

    public DbSchema mergesTo(DbSchema dest) {
        // Adds the link only; dest's sequenceId is not recomputed.
        dest.previousList.add(this);
        return this;
    }

    /**
     * Recursive: the root starts from an empty JdbcExtractorSet, and each version's builder is
     * applied on top, oldest first. For v1 → v2, v1's builder fills a new set, then v2's builder
     * runs on the result. Merged predecessors are not followed.
     */
    final public JdbcExtractorSet getExtractorSet() {
        JdbcExtractorSet extractorSet;
        if (previousList.isEmpty()) {
            extractorSet = new JdbcExtractorSet();
        } else {
            extractorSet = previousList.get(0).getExtractorSet();
        }
        return extractorSetBuilder.defineExtractor(extractorSet);
    }

    public String getVersionName() {
        return versionName;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void apply(DbScriptProcessor processor, PostgresJdbcConnectionSpec spec) throws IOException {
        for (String filename : filenames) {
            processor.runScript(spec, filename);
        }
    }

    /**
     * Returns the versions after this one up to and including the target, in the order to apply
     * them, or null when the target cannot be reached backward.
     */
    public List<DbSchema> findPathTo(DbSchema targetSchema) {
        List<DbSchema> path = new LinkedList<>();
        boolean found = targetSchema.backChainPath(this, path);
        if (found) {
            return path;
        } else {
            return null;
        }
    }

    /**
     * Runs on the target side and walks predecessors backward, matching the start by name. For v4
     * → v3 → v2 with start v2, v4 recurses to v3 and then to v2, which matches; v3 is added, then
     * v4, giving [v3, v4].
     */
    private boolean backChainPath(DbSchema startSchema, List<DbSchema> path) {
        if (startSchema.getVersionName().equals(getVersionName())) {
            return true;
        }
        // A version whose id is not above the start's cannot be a descendant here, so that branch
        // is cut off. This also ends the search at skipped versions with id -1.
        if (getSequenceId() <= startSchema.getSequenceId()) {
            return false;
        }
        if (previousList.isEmpty()) {
            return false;
        }
        // Depth-first over predecessors; the first branch that reaches the start decides the path.
        for (int i = 0; i < previousList.size(); i++) {
            boolean found = previousList.get(i).backChainPath(startSchema, path);
            if (found) {
                 // Appended after the recursion returns, so versions nearer the start come first.
                 path.add(this);
                return found;
            }
        }
        return false;
    }

    public String toString() {
        return getVersionName();
    }
}
