package welmevia.shared.jdbc.migration;

import welmevia.shared.collection.MultiValueMap;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds one extractor per table, keyed by lowercased name, plus the dependency graph its
 * extractors fill in and the sequences to restart after loading.
 */
public class JdbcExtractorSet {

    protected static final Logger log = Logger.getLogger(JdbcExtractorSet.class);
    private Map<String, JdbcTableExtractor> tableToExtractor = new HashMap<>(20);
    private MultiValueMap<String, String> dependencies = new MultiValueMap<>();
    /**
     * Lowercased keys in the order they were added. getTableNames() reorders them so dependencies
     * come first.
     */
    public final List<String> tableNames = new LinkedList<>();
    private Set<String> sequencesUsed = new LinkedHashSet<>(5);

    /**
     * Add a sequence that will be restarted after loading
     *
     * @param name
     */
    public void defineSequenceUsed(String name) {
        // Lowercased so that define, drop and the keys used by collectSequenceValues and
        // prepareSequences all match regardless of case.
        name = name.toLowerCase();
        sequencesUsed.add(name);
    }

    /**
     * Remove a sequence that will be restarted
     *
     * @param name
     */
    public void dropSequence(String name) {
        name = name.toLowerCase();
        boolean found = sequencesUsed.remove(name);
        if (!found) {
            throw new IllegalArgumentException("Sequence not define " + name);
        }
    }

    /**
     * Build a list of table names in dependency order that can be used for bulk
     * moving.
     *
     * @return
     */
    public List<String> getTableNames() {
        // Depth-first walk that lists each dependency before the table that needs it. For example,
        // if orders dependsOn customers, then [orders, customers] becomes [customers, orders].
        Set<String> doneSet = new HashSet<>(tableToExtractor.size());
        List<String> tableNames = new ArrayList<>(tableToExtractor.size());

        for (String tableName : this.tableNames) {
            buildDependencyList(doneSet, tableNames, tableName);
        }

        return tableNames;
    }

    /**
     * Marks the table as done before recursing, so a dependency cycle ends instead of looping.
     * Dependency names that were never added still appear in the result.
     */
    private void buildDependencyList(Set<String> doneSet, List<String> tableNames, String tableName) {
        tableName = tableName.toLowerCase();
        if (doneSet.contains(tableName)) {
            return;
        }
        doneSet.add(tableName);

        for (String depTable : dependencies.getList(tableName)) {
            buildDependencyList(doneSet, tableNames, depTable);
        }

        tableNames.add(tableName);
    }

    /**
     * Lookup a table extractor by its table name
     *
     * @param tableName
     * @return
     */
    public JdbcTableExtractor getTableExtractor(String tableName) {
        // Lookup is case-insensitive and ignores surrounding whitespace. An unknown name throws
        // instead of returning null.
        JdbcTableExtractor extractor = tableToExtractor.get(tableName.trim().toLowerCase());
        if (extractor == null) {
            throw new NullPointerException("Unknowned Table:" + tableName);
        }
        return extractor;
    }

    /**
     * Define a extract for the given table with a custom query criteria
     *
     * @param tableName name of the table for extraction
     * @param criteria Query where criteria string (e.g. 'point_id in (select
     * ...)')
     */
    public void add(String tableName, String criteria) {
        // The extractor shares this set's dependency map, so its dependsOn and join calls affect
        // the order from getTableNames().
        JdbcTableExtractor extractor = new JdbcTableExtractor(dependencies, tableName).criteria(criteria);
        String key = tableName.toLowerCase();
        // A name repeated in any case throws before it is appended again, so each key appears in
        // tableNames at most once.
        boolean found = tableToExtractor.containsKey(key);
        if (found) {
            throw new IllegalArgumentException("Table already defined \"" + tableName + "\"");
        }
        tableToExtractor.put(key, extractor);
        tableNames.add(key);
    }

    /**
     * Define an extract for the given table; its criteria is built through the
     * returned extractor.
     *
     * @param tableName
     * @return
     */
    public JdbcTableExtractor add(String tableName) {
        JdbcTableExtractor extractor = new JdbcTableExtractor(dependencies, tableName);
        String key = tableName.toLowerCase();
        boolean found = tableToExtractor.containsKey(key);
        if (found) {
            throw new IllegalArgumentException("Table already defined \"" + tableName + "\"");
        }
        tableToExtractor.put(key, extractor);
        tableNames.add(key);

        return extractor;
    }

    /**
     * Find all the sequences and restart them after the loading of the tables
     *
     * @param dest
     * @param currentValues
     */
    public void prepareSequences(JdbcConnection dest, Map<String, Integer> currentValues)
            throws JdbcException {
        for (String sequenceName : sequencesUsed) {
            // A sequence with no collected value restarts at 1; otherwise it restarts one past the
            // value read. For example, 41 gives RESTART WITH 42.
            Integer startAfter = currentValues.get(sequenceName);
            if (startAfter == null) {
                startAfter = 0;
            }
            startAfter = startAfter + 1;
            String sql = String.format("ALTER SEQUENCE %s RESTART WITH %s", sequenceName, startAfter);
            dest.executeCommand(sql);
        }
    }

    /**
     * Read the current values for a sequence on the source database
     *
     * @param dest
     * @param values
     * @return
     */
    public Map<String, Integer> collectSequenceValues(JdbcConnection dest, Map<String, Integer> values) {
        for (String sequenceName : sequencesUsed) {
            // nextval advances the sequence on the connection it runs against. A failure is only
            // logged, which leaves the name out of the map, and prepareSequences then restarts
            // that sequence at 1.
            String sql = String.format("SELECT nextval('%s')", sequenceName);
            try {
                Integer value = dest.select(sql)
                        .readFirstAndClose(Integer.class);
                values.put(sequenceName, value);
            } catch (JdbcException ex) {
                log.warn("Error fetching " + sql, ex);
            }
        }
        return values;
    }
}
