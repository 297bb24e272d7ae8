/*
 * Builds a custom SQL fragment from a text template whose named parts are turned into text only
 * when SQL is built, plus a separate ordered list of values added with parameter() that are bound
 * to the statement or collected as plain values. Column, table and literal parts compute their
 * text at build time from the resolver or context, while the Direct and token variants fix their
 * text at registration. Every registration method returns this for chaining.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.collection.StringMap;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.sql.SqlFragment;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.transform.Converter;
import welmevia.shared.util.StringInterpolater;
import welmevia.shared.util.StringUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a custom SQL fragment built from a template with named parts and bound parameters.
 *
 */
public class DbCustomWhere implements PreparableSqlFragment {

    // =========================================================================
    // Members
    // =========================================================================
    private final StringInterpolater template;
    /**
     * Configured case-insensitive, so names differing only in letter case refer to the same part,
     * and registering a name again replaces the earlier part.
     */
    private final Map<String, SqlFragment> parts = new StringMap<SqlFragment>().setCaseInsensitive(true);
    /**
     * Kept apart from the named parts and never rendered into the SQL text; list order is the
     * order in which prepare binds the values and appendParameterValues adds them.
     */
    private final List<PreparableSqlFragment> parameters = new LinkedList<PreparableSqlFragment>();

    // =========================================================================
    // Constructor(s)
    // =========================================================================
    /**
     * Creates a new instance.
     *
     * @param template
     */
    public DbCustomWhere(String template) {
        this.template = new StringInterpolater(template);
    }

    // =========================================================================
    // Public Methods
    // =========================================================================
    
    public DbCustomWhere column(String name, final DbColumnDef column) {
        parts.put(name, new SqlFragment() {

            @Override
            public String buildSql(JdbcContext context, SqlNameResolver resolver) {
                // Resolved lazily, so the name follows whichever resolver the enclosing query
                // passes at build time.
                return resolver.getColumnName(column);
            }
        });
        return this;
    }
    
    public DbCustomWhere columnDirect(String name, DbColumnDef column) {
        // Unlike column(), the raw column name is captured now and no resolver is consulted when
        // rendering.
        return token(name, column.getColumnName());
    }
    
    public DbCustomWhere table(String name, final DbTableDef table) {
        parts.put(name, new SqlFragment() {

            @Override
            public String buildSql(JdbcContext context, SqlNameResolver resolver) {
                // The resolver is ignored here; the table name is read from the definition each
                // time SQL is built.
                return table.getTableName();
            }
        });
        return this;
    }
    
    public DbCustomWhere tableDirect(String name, DbTableDef table) {
        return token(name, table.getTableName());
    }
    
    public DbCustomWhere token(String name, final String token) {
        parts.put(name, new SqlFragment() {

            @Override
            public String buildSql(JdbcContext context, SqlNameResolver resolver) {
                return token;
            }
        });
        return this;
    }

    /**
     * No text is added to the SQL for the value, so the template itself has to contain the
     * matching marker, and parameter() calls must come in the order of those markers.
     */
    public DbCustomWhere parameter(final Object value) {
        parameters.add(new PreparableSqlFragment() {

            @Override
            public String buildSql(JdbcContext context, SqlNameResolver resolver) {
                // parameters do not have a buildSQL
                return null;
            }

            @Override
            public void prepare(JdbcStatement statement) throws JdbcException {
                statement.bind(value);
            }

            @Override
            public void appendParameterValues(JdbcContext context, List<Object> paremeters) {
                paremeters.add(value);
            }
            
            @Override
            public String toString() {
                return String.format("Parameter(%s)", StringUtil.toStringDebug(value));
            }
            
        });
        return this;
    }

    public DbCustomWhere literal(String name, final Object value) {
        parts.put(name, new SqlFragment() {

            @Override
            public String buildSql(JdbcContext context, SqlNameResolver resolver) {
                // Unlike parameter(), the value is written into the SQL text; the adaptor is
                // looked up from the value itself, and that lookup is deferred until buildSql.
                return context.getAdaptorManager()
                        .requireAdaptor(value)
                        .toLiteral(value);
            }
        });
        return this;
    }

    // =========================================================================
    // PreparableSqlFragment
    // =========================================================================
    @Override
    public String buildSql(final JdbcContext context, final SqlNameResolver resolver) {
        // Renders the template with the parts map, turning each part into text through the
        // converter with the same context and resolver this call received.
        return template.renderSafe(parts, new Converter<SqlFragment, String>() {
            @Override
            public String fromSource(SqlFragment fragment) {
                return fragment.buildSql(context, resolver);
            }
        });
    }

    @Override
    public void prepare(JdbcStatement statement) throws JdbcException {
        // Only parameter() values take part in binding; named parts, literals included, contribute
        // nothing here.
        for (PreparableSqlFragment fragment : parameters) {
            fragment.prepare(statement);
        }
    }

    @Override
    public void appendParameterValues(JdbcContext context, List<Object> paremeters) {
        for (PreparableSqlFragment fragment : parameters) {
            fragment.appendParameterValues(context, paremeters);
        }
    }
}
