/*
 * Translates table and column names from a source naming to a destination naming using registered
 * pairs, and falls back to a parent translator for names that are not registered. Lookup keys are
 * trimmed and lowercased, while stored values keep their given form. A column is found by mapping
 * the destination table back to its source table through the reverse map and then looking up
 * "sourceTable.column" in the forward map.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ExplicitDbNameTranslator implements DbNameTranslator {


    private final DbNameTranslator parent;
    private final Map<String, String> sourceToDest = new HashMap<String, String>();
    /**
     * The reverse of sourceToDest, with destination names as keys; translateColumnName uses it to
     * find the source table from a destination table.
     */
    private final Map<String, String> destToSource = new HashMap<String, String>();

    public ExplicitDbNameTranslator() {
        // Uses the NULL translator as the parent for names that have no registered pair.
        this(NULL);
    }

    public ExplicitDbNameTranslator(DbNameTranslator parent) {
        this.parent = parent;
    }

    public void addTranslations(Map<String, String> sourceToDest) {
        for (Map.Entry<String, String> entry : sourceToDest.entrySet()) {
            addTranslation(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each pass stores the pair in both maps, then cuts each name with StringUtil.head on "." and
     * repeats while both results are non-empty. This is how a dotted column pair also registers
     * its table pair, which translateColumnName needs. Later registrations overwrite earlier ones
     * with the same normalized key.
     */
    public void addTranslation(String source, String dest) {
        do {
            String sourceNorm = normalize(source);

            sourceToDest.put(sourceNorm, dest);

            String destNorm = normalize(dest);
            // The stored source is not normalized, which is why translateColumnName normalizes it
            // again after lookup.
            destToSource.put(destNorm, source);

            // repeat with the leading part of the dotted names
            source = StringUtil.head(source, ".", -1, false);
            dest = StringUtil.head(dest, ".", -1, false);
        } while (StringUtil.ne(source) && StringUtil.ne(dest));
    }

    @Override
    public String translateTableName(String tablename) {
        String searchName = normalize(tablename);
        String dest = sourceToDest.get(searchName);
        if (dest != null) {
            return dest;
        }
        // no explicit table name translation found, so defer to the parent
        return parent.translateTableName(tablename);
    }

    @Override
    public String translateColumnName(String newTableName, String columnName) {
        String newTableSearch = normalize(newTableName);
        String columnSearchName = normalize(columnName);
        String oldTableSearch = destToSource.get(newTableSearch);
        // With no reverse mapping, the destination table name is assumed to equal the source table
        // name.
        if (oldTableSearch == null) {
            oldTableSearch = newTableSearch;
        } else {
            oldTableSearch = normalize(oldTableSearch);
        }

        String fullColumnName = oldTableSearch + "." + columnSearchName;

        String dest = sourceToDest.get(fullColumnName);
        if (dest != null) {
            // Returns the trailing segment of the stored destination, taken with StringUtil.tail
            // on ".", which is the destination column name.
            return StringUtil.tail(dest, ".", -1, true);
        }

        return parent.translateColumnName(newTableName, columnName);
    }

    /**
     * Lowercases in the default locale; a null name throws NullPointerException here.
     */
    private String normalize(String input) {
        return input.trim().toLowerCase();
    }
}
