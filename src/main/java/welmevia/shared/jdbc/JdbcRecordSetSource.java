/*
 * Holds a SQL query and its bind arguments, and opens a fresh JdbcRecordSet on each openRecordSet
 * or iterator call. bind calls record arguments in order, each with an adaptor chosen by Java
 * class or given directly. openRecordSet then opens a connection, parses the SQL, applies the
 * arguments and executes it. Because the arguments are stored, the same source can be opened
 * repeatedly.
 */
package welmevia.shared.jdbc;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcConnectionSource;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.record.RecordSet;
import welmevia.shared.record.RecordSetSource;

import java.util.LinkedList;
import java.util.List;

public class JdbcRecordSetSource implements RecordSetSource {
    private JdbcConnectionSource source;
    private final String sql;
    private final List<BindArgument> bindArguments = new LinkedList<BindArgument>();

    public JdbcRecordSetSource(JdbcConnectionSource source, String sql) {
        this.source = source;
        this.sql = sql;
    }

    public JdbcRecordSetSource bind(Object arg) {
        // The adaptor is chosen by the argument's runtime class, so a null argument throws
        // NullPointerException here; nulls must use the form taking an explicit type or adaptor.
        return bind(arg, arg.getClass());
    }

    public JdbcRecordSetSource bind(Object arg, Class type) {
        JdbcValueAdaptor adaptor = source.getContext().getAdaptorManager().requireAdaptor(type);
        return bind(arg, adaptor);
    }

    public JdbcRecordSetSource bind(Object arg, JdbcValueAdaptor adaptor) {
        // Positions are 1-based in call order, as JDBC parameters are: the third bind call fills
        // parameter 3.
        int pos = bindArguments.size() + 1;
        BindArgument argument = new BindArgument(pos, arg, adaptor);
        bindArguments.add(argument);
        return this;
    }

    public JdbcRecordSet openRecordSet() {
        JdbcConnection connection = null;
        try {
            // The connection is not closed here. It passes to the JdbcRecordSet, which closes it
            // at the end of iteration or on close; only a failure before that closes it here.
            connection = source.openConnection(sql);
            JdbcStatement statement = connection.parse(sql);
            for (BindArgument arg : bindArguments) {
                statement.prepare(arg.pos, arg.value, arg.adaptor);
            }
            JdbcResultSet resultSet = statement.execute();
            return new JdbcRecordSet(resultSet);
        }
        catch (JdbcException ex) {
            // A JdbcException from parsing, binding or execution closes the connection and is
            // rethrown unchecked.
            JdbcConnection.close(connection);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each call opens a new connection and runs the query again.
     */
    public RecordSet iterator() {
        return openRecordSet();
    }

    private static class BindArgument {
        private final int pos;
        private final Object value;
        private final JdbcValueAdaptor adaptor;

        private BindArgument(int pos, Object value, JdbcValueAdaptor adaptor) {
            this.pos = pos;
            this.value = value;
            this.adaptor = adaptor;
        }
    }
}
