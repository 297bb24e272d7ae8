package welmevia.shared.jdbc.orm;

import welmevia.shared.collection.Diff;
import welmevia.shared.dao.DaoDuplicateValueException;
import welmevia.shared.dao.DaoFatalException;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoObjectNotFoundException;
import welmevia.shared.dao.DaoRequiredValueException;
import welmevia.shared.dao.DaoTransientException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcStaleDataException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcConnectionSource;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcUsageSpec;
import welmevia.shared.jdbc.orm.select.DbResultSet;
import welmevia.shared.jdbc.orm.select.DbSelect;
import welmevia.shared.jdbc.orm.select.DbSelectModifier;
import welmevia.shared.jdbc.orm.select.DbSelectTable;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.predicate.Closure;
import welmevia.shared.reflect.Replay;
import welmevia.shared.reflect.Replayable;
import welmevia.shared.util.Closable;
import welmevia.shared.util.FatalException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Connection information and management facade.
 */
public class DbSession implements Closable {
	private final JdbcConnectionSource source;
	private final DbFlavor flavor;
	private final SNodeBuilder snodeBuilder;
	private final String usage;

	public enum ReadWriteMode {
		/** Start in read only mode with automatic escalation to write */
		Normal,

		/** Start and stay in read only mode */
		ReadOnly,

		/** Start and stay in read write mode */
		ReadWriteOnly
	}

	/**
	 * Null-tolerant, so it can be called from cleanup code before the session was created.
	 */
	public static void rollback(DbSession session) {
		if (session != null)
			session.rollback();
	}

	public static void close(Closable session) {
		if (session != null)
			session.close();
	}

	private JdbcConnection readConn = null;
	private JdbcConnection writeConn = null;
	private final boolean closed = false;
	private ReadWriteMode readWriteMode = ReadWriteMode.Normal;
	private boolean autoCommit = true;

	public DbSession(DbFlavor flavor, JdbcConnectionSource connectionSource, SNodeBuilder snodeBuilder, String usage) {
		this.flavor = flavor;
		source = connectionSource;
		this.snodeBuilder = snodeBuilder;
		this.usage = usage;
	}

	/** Get a connection suitable for SELECT statements (with optional READONLY) */
	public JdbcConnection getReadOnlyConnection() throws DaoIOException {
		try {
			if (writeConn != null) {
				// write connection can do everything
				return writeConn;
			}
			// A separate read-only connection is opened only when the source offers them and the
			// mode allows it; otherwise reads fall back to the write connection.
			if (readConn == null && (source.getHasReadOnlyConnections() && readWriteMode != ReadWriteMode.ReadWriteOnly)) {
				readConn = source.openConnection(usage, JdbcUsageSpec.READONLY);
			}
			if (readConn != null) {
				return readConn;
			} else {
				// Falling back here switches the session to ReadWriteOnly as a side effect.
				return getWriteConnection();
			}
		} catch (JdbcException ex) {
			throw DaoUtil.rethrowSelect(ex);
		}
	}

	/** Get a connection suitable for INSERT UPDATE DELETE (transactional) */
	public JdbcConnection getWriteConnection() throws DaoIOException {
		try {
			if (writeConn == null) {
				if (readConn != null) {
					// discard read connection and create write connection
					readConn.close();
					readConn = null;
				}
				// In ReadOnly mode even the "write" connection is opened READONLY, so
				// INSERT/UPDATE/DELETE on it fail at the database.
				JdbcUsageSpec jdbcUsageSpec = readWriteMode == ReadWriteMode.ReadOnly ? JdbcUsageSpec.READONLY : JdbcUsageSpec.READWRITE;
				writeConn = source.openConnection(usage, jdbcUsageSpec);
				// From here on the session stays in ReadWriteOnly, also after release(), until
				// withReadWriteMode is called again.
				this.readWriteMode = ReadWriteMode.ReadWriteOnly;
				try {
					// The auto-commit flag is applied only when a connection is opened, which is
					// why setAutoCommit releases first.
					writeConn.setAutoCommit(autoCommit);
				} catch (JdbcException ex) {
					throw new FatalException(ex);
				}
			}
			return writeConn;
		} catch (JdbcException ex) {
			throw DaoUtil.rethrowSelect(ex);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public DbSession withReadWriteMode(ReadWriteMode readWriteMode) {
		this.readWriteMode = readWriteMode;
		// Closes any open connections so the new mode applies to the next connection opened.
		release();
		return this;
	}

	public DbSession withReadOnly() {
		return withReadWriteMode(ReadWriteMode.ReadOnly);
	}

	public DbSession withReadWriteOnly() {
		return withReadWriteMode(ReadWriteMode.ReadWriteOnly);
	}

	public void setAutoCommit(boolean enable) {
		// Released first because the flag is not pushed onto an already open connection.
		release();
		autoCommit = enable;
	}

	public void commit() throws DaoTransientException, DaoValueException {
		// A no-op when nothing has opened a write connection yet.
		try {
			if (writeConn != null)
				writeConn.commit();
		} catch (JdbcException ex) {
			throw DaoUtil.rethrowChange(ex);
		}
	}

	public void rollback() {
		if (writeConn != null)
			writeConn.rollback();
	}

	@Override
	public void close() {
		if (writeConn != null) {
			writeConn.close();
		}
		if (readConn != null) {
			readConn.close();
		}
		readConn = null;
		writeConn = null;
	}

	public void release() {
		close();
	}

	@NotNull
	public JdbcContext getContext() {
		return source.getContext();
	}

	public DbFlavor getFlavor() {
		return flavor;
	}

	public SNodeBuilder getSNodeBuilder() {
		return snodeBuilder;
	}

	/**
	 * Load the instance from db, based on primary keys.
	 * 
	 * @return matching instance or NULL
	 */
	public <T> T load(final DbTableMapping table, final T instance) throws DaoRequiredValueException, DaoIOException {
		// Every key column must have a value; a null key throws DaoRequiredValueException before
		// any query runs. Zero rows gives null; more than one row is fatal because the keys should
		// identify a single row.
		Map<DbColumnMapping, Object> keyMap = DaoUtil.getKeyMap(table, instance);
		DbSelectModifier select = new DbSelectTable(table, instance.getClass()).modify();
		for (Map.Entry<DbColumnMapping, Object> entry : keyMap.entrySet()) {
			DbColumnMapping column = entry.getKey();
			Object value = entry.getValue();
			if (value == null) {
				throw new DaoRequiredValueException(String.format("%s is a required key", column));
			}
			select.whereEquals(column, value);
		}
		List<T> list = select.<T> list(this, (Class<T>) instance.getClass());
		if (list.size() == 0)
			return null;
		if (list.size() > 1)
			throw new DaoFatalException(String.format("Too many rows found for %s %s", instance.getClass().getSimpleName(), keyMap));
		return list.get(0);
	}

	/**
	 * Load the instance from db, based on primary keys. Not found is an error.
	 * 
	 * @return matching instance
	 */
	public <T> T fetch(final DbTableMapping table, final T instance) throws DaoIOException, DaoObjectNotFoundException, DaoRequiredValueException {
		T fromDb = load(table, instance);
		if (fromDb == null) {
			throw new DaoObjectNotFoundException(String.format("%s Not Found for %s", instance.getClass().getSimpleName(), instance));
		}
		return fromDb;
	}

	/**
	 * Load the instance from db, based on primary keys, and update its non-key, mutable properties.
	 */
	public void fetchInto(final DbTableMapping table, final Object instance) throws DaoIOException, DaoObjectNotFoundException, DaoRequiredValueException {
		Map<DbColumnMapping, Object> keyMap = DaoUtil.getKeyMap(table, instance);
		DbSelectModifier select = new DbSelectTable(table, instance.getClass()).modify();
		for (Map.Entry<DbColumnMapping, Object> entry : keyMap.entrySet()) {
			DbColumnMapping column = entry.getKey();
			Object value = entry.getValue();
			if (value == null) {
				throw new DaoRequiredValueException(String.format("%s is a required key", column));
			}
			select.whereEquals(column, value);
		}

		// Overwrites only non-key, mutable properties of the instance; keys and immutable columns
		// keep their current values. The closure runs once per matching row.
		select.forEachRow(this, new Closure<DbResultSet>() {
			@Override
			public void execute(DbResultSet resultSet) throws Exception {
				for (DbColumnMapping column : table.getColumns()) {
					if (!column.isKey() && !column.isImmutable()) {
						JdbcValueAdaptor<?> adaptor = column.getAdaptor(DbSession.this.getContext());
						Object value = resultSet.readValue(column, adaptor);
						column.setProperty(instance, value);
					}
				}
			}
		});
	}

	/**
	 * Load the instance from db(by evaluating the select object with given mapped instance).
	 * 
	 * @return matching instance or NULL
	 */
	public <T> T load(final DbSelect selectDef, final T instance) throws DaoRequiredValueException, DaoIOException {
		// The select's primary table must be a DbTableMapping, or the cast throws
		// ClassCastException.
		Map<DbColumnMapping, Object> keyMap = DaoUtil.getKeyMap((DbTableMapping) selectDef.getPrimaryTable(), instance);
		DbSelectModifier select = selectDef.modify();
		for (Map.Entry<DbColumnMapping, Object> entry : keyMap.entrySet()) {
			DbColumnMapping column = entry.getKey();
			Object value = entry.getValue();
			if (value == null) {
				throw new DaoRequiredValueException(String.format("%s is a required key", column));
			}
			select.whereEquals(column, value);
		}
		List<T> list = select.<T> list(this, (Class<T>) instance.getClass());
		if (list.size() == 0)
			return null;
		if (list.size() > 1)
			throw new DaoFatalException(String.format("Too many rows found for %s %s", instance.getClass().getSimpleName(), keyMap));
		return list.get(0);
	}

	/**
	 * Load the instance from db, or insert if not exists(ORM table).
	 * 
	 * @param instance
	 *            will be updated to the inserted instance, with keys set
	 * @return loaded or inserted instance
	 */
	public <T> T fetchOrInsert(DbSelect select, T instance) throws DaoTransientException, DaoValueException {
		// Loops until a found row, a successful insert, or an exception; a duplicate error is
		// retried only when a reload by key finds a row.
		while (true) {
			T result = load(select, instance);
			if (result != null) {
				return result;
			}
			try {
				insert((DbTableMapping) select.getPrimaryTable(), instance);
				return instance;
			} catch (DaoDuplicateValueException e) {
				// possible race condition with another insert just after the load found no data;
				// if a load by key still finds nothing, the duplicate is on another unique column
				if (load(select, instance) == null)
					throw e;
			}
		}
	}

	/** @return Query object for arbitrary selects */
	public DbQuery query(DbTableDef table) throws DaoIOException {
		return new DbQuery(getReadOnlyConnection(), table);
	}

	/** @return Query object for select count(*) */
	public DbCount count(DbTableDef table) throws DaoIOException {
		return new DbCount(query(table));
	}

	public <T> T fetchSequenceNext(DbColumnDef pkColumn, Class<T> type) throws DaoIOException {
		try {
			// Uses the write connection, so this escalates a Normal session and closes any read
			// connection.
			JdbcValueAdaptor<T> adaptor = source.getContext().getAdaptorManager().<T> requireAdaptor(type);
			return flavor.<T> fetchSequenceNext(getWriteConnection(), pkColumn, adaptor);
		} catch (JdbcException ex) {
			throw DaoUtil.rethrowSelect(ex);
		}
	}

	public <T> T fetchSequenceNext(String sequenceName, Class<T> type) throws DaoIOException {
		try {
			JdbcValueAdaptor<T> adaptor = source.getContext().getAdaptorManager().<T> requireAdaptor(type);
			return flavor.<T> fetchSequenceNext(getWriteConnection(), sequenceName, adaptor);
		} catch (JdbcException ex) {
			throw DaoUtil.rethrowSelect(ex);
		}
	}

	/**
	 * Insert object into mapped table.
	 * <p>
	 * After execution, the instance will have properties mapped to key columns set from any DB-assigned values: - auto increamenting or sequence primary
	 * keys
	 * <p>
	 * If the instance's key values are already set, then after execution they will not have changed
	 * <p>
	 * In all cases, if a key column is automatically settable by the instance's class, then it WILL be set
	 */
	public DbChangeMapped insertExt(final DbTableMapping mapping, final Object instance) {
		// Nothing runs until the DbChangeMapped executes the command. onAfterSave is called only
		// after the insert succeeded, and the command returns true where the update commands
		// return false.
		return new DbChangeMapped(new DbChangeMapped.Command() {
			@Override
			public boolean execute(Map<DbColumnMapping, Object> overrides) throws DaoTransientException, DaoValueException {
				try {
					DbChangeCommand command = flavor.newInsertOneCommand(getWriteConnection(), mapping);
					command.execute(getWriteConnection(), instance, overrides);
					mapping.onAfterSave(source.getContext(), instance);
					return true;
				} catch (JdbcException ex) {
					throw DaoUtil.rethrowChange(ex);
				}
			}
		});
	}

	/** Insert instance into mapped table. See insertExt. */
	public void insert(DbTableMapping mapping, Object instance) throws DaoTransientException, DaoValueException {
		insertExt(mapping, instance).executeAndClose();
	}

	/** Create DbInsert object. */
	public DbInsert insert(DbTableDef table) throws DaoIOException {
		return new DbInsert(getWriteConnection(), table);
	}

	/**
	 * Insert into table, ignoring duplicate key error.
	 * 
	 * @param bean
	 *            object with data to insert
	 * @return true if inserted, false if skipped
	 */
	public boolean insertOrSkip(DbTableMapping table, Object bean) throws DaoTransientException, DaoValueException {
		// The count is 1 when the row was inserted and 0 when a duplicate key made the insert skip
		// it.
		int count = insertOrSkipPrepared(table).insertAndClose(bean);
		return count == 1;
	}

	/** Create a DbInsertPrepared object, after which DbInsertPrepared.insert is used to insert many objects (no transaction is executed automatically). */
	public DbInsertPrepared insertPrepared(DbTableMapping table) throws DaoIOException {
		return new DbInsertPrepared(getWriteConnection(), table, DbInsert.OnDuplicate.THROW);
	}

	/** Create a DbInsertPrepared object, after which DbInsertPrepared.insert is used to insert many objects (no transaction is executed automatically). */
	public DbInsertPrepared insertOrSkipPrepared(DbTableMapping table) throws DaoIOException {
		return new DbInsertPrepared(getWriteConnection(), table, DbInsert.OnDuplicate.SKIP);
	}

	/** Create a DbInsertPrepared object, after which DbInsertPrepared.insert is used to insert many objects (no transaction is executed automatically). */
	public DbInsertPrepared insertOrUpdatePrepared(DbTableMapping table) throws DaoIOException {
		return new DbInsertPrepared(getWriteConnection(), table, DbInsert.OnDuplicate.UPDATE);
	}

	/**
	 * Insert instance into mapped table, without using prepared statement to do the insert (mostly for large blob().
	 * <p>
	 * DO NOT USE FOR NORMAL INSERTS, use saveExt instead.
	 * 
	 * @param instance
	 *            instance to save
	 * @param exclude
	 *            sorted array of columns to exclude from the insert
	 */
	public void insertDirect(DbTableMapping table, Object instance, DbColumnMapping... exclude) throws DaoTransientException, DaoValueException {
		DbInsert insert = insert(table);
		for (DbColumnMapping column : table.getColumns()) {
			// Arrays.binarySearch needs exclude sorted in DbColumnMapping's natural order; on an
			// unsorted array a column may not be excluded. An empty exclude array inserts every
			// column.
			if (Arrays.binarySearch(exclude, column) >= 0)
				continue;
			Object value = column.getProperty(instance);
			insert.set(column, value, column.getAdaptor(source.getContext()));
		}
		insert.executeAndClose();
		table.onAfterSave(source.getContext(), instance);
	}

	/**
	 * @param columns
	 *            list of columns for bulk insert SQL statement
	 */
	public DbInsertBulk insertBulk(DbTableDef table, DbColumnDef... columns) throws DaoIOException {
		return new DbInsertBulk(getWriteConnection(), table, columns);
	}

	/**
	 * Create command for update of instance in mapped table(s), throwing ObjectNotFound if not found.
	 * 
	 * @param instance
	 *            object to save
	 */
	public DbChangeMapped updateExt(final DbTableMapping mapping, final Object instance) {
		return new DbChangeMapped(new DbChangeMapped.Command() {
			@Override
			public boolean execute(Map<DbColumnMapping, Object> overrides) throws DaoTransientException, DaoValueException {
				try {
					DbChangeCommand command = flavor.newUpdateOneCommand(getWriteConnection(), mapping);
					// Exactly one row must change: 0 throws DaoObjectNotFoundException, more than
					// 1 throws DaoFatalException.
					int count = command.execute(getWriteConnection(), instance, overrides);
					if (count == 0)
						throw new DaoObjectNotFoundException(String.format("%s does not contain %s", mapping, instance));
					if (count > 1)
						throw new DaoFatalException(String.format("Too many rows update on update of(%s), mapping is bad, see:%s", instance, mapping));
					mapping.onAfterSave(source.getContext(), instance);
					return false;
				} catch (JdbcException ex) {
					throw DaoUtil.rethrowChange(ex);
				}
			}
		});
	}

	/**
	 * To do an update with retry on stale data, using optimistic locking strategy.
	 * <p>
	 * Retries only happen when the instance implements Replayable: its changes are replayed onto freshly fetched data.
	 */
	public DbChangeMapped updateExtWithRetry(final DbTableMapping mapping, final Object instance) {
		return new DbChangeMapped(new DbChangeMapped.Command() {
			@Override
			public boolean execute(Map<DbColumnMapping, Object> overrides) throws DaoTransientException, DaoValueException {
				try {
					DbChangeCommand command = flavor.newUpdateOneCommand(getWriteConnection(), mapping);
					JdbcStaleDataException lastEx = null;
					// At most 3 attempts. A stale-data failure is retried only for Replayable
					// instances; any other instance rethrows on the first one.
					for (int i = 0; i < 3; i++) {
						try {
							if (instance instanceof Replayable) {
								((Replayable) instance).replayTrackingEnable(false);
							}
							int count = command.execute(getWriteConnection(), instance, overrides);
							if (count == 0)
								throw new DaoObjectNotFoundException(String.format("%s does not contain %s", mapping, instance));
							if (count > 1)
								throw new DaoFatalException(String.format("Too many rows update on update of(%s), mapping is bad, see:%s", instance, mapping));
							mapping.onAfterSave(source.getContext(), instance);
							return false;
						} catch (JdbcStaleDataException ex) {
							if (instance instanceof Replayable) {
								lastEx = ex;
								Replayable obj = (Replayable) instance;
								// Pending changes are captured as a replay, fetchInto overwrites
								// the instance with the current row, and the changes are applied
								// on top before the next attempt.
								obj.replayTrackingEnable(false);
								Replay replay = obj.toReplay();
								fetchInto(mapping, instance);
								replay.replayToOrRuntime(instance);
							} else {
								throw DaoUtil.rethrowChange(ex);
							}
						}
					}
					// Reached only after all 3 attempts failed with stale data, so the last stale
					// exception is rethrown.
					if (lastEx != null)
						throw DaoUtil.rethrowChange(lastEx);
					else
						throw new IllegalStateException("Should not be here");
				} catch (JdbcException ex) {
					throw DaoUtil.rethrowChange(ex);
				}
			}
		});
	}

	/** Update instance in mapped table(s). See updateExt. */
	public boolean update(DbTableMapping mapping, Object instance) throws DaoTransientException, DaoValueException {
		return updateExt(mapping, instance).executeAndClose();
	}

	/** Get command for update statement. */
	public DbUpdate update(DbTableDef table) throws DaoIOException {
		return new DbUpdate(getWriteConnection(), table);
	}

	/** Update instance in mapped table(s), insert if not updated. */
	public void updateOrInsert(DbTableMapping mapping, Object instance) throws DaoTransientException, DaoValueException {
		try {
			update(mapping, instance);
		} catch (DaoObjectNotFoundException e) {
			insertOrUpdate(mapping, instance);
		}
	}

	/** Get command for delete statement. */
	public DbDelete delete(DbTableDef table) throws DaoIOException {
		return new DbDelete(getWriteConnection(), table);
	}

	/** Delete instance in mapped table(s). */
	public boolean delete(DbTableMapping table, Object instance) throws DaoTransientException, DaoValueException {
		// A null instance deletes nothing and reports false.
		if (instance == null) {
			return false;
		}
		DbDelete delete = new DbDelete(getWriteConnection(), table);
		for (DbColumnMapping column : table.getColumns()) {
			if (column.isKey()) {
				delete = delete.whereEquals(column, column.getProperty(instance));
			}
		}
		int count = delete.executeAndClose();
		// The rows are already deleted when this throws; whether they stay deleted depends on
		// commit or rollback.
		if (count > 1)
			throw new DaoFatalException("Too many deleted");
		return (count == 1);
	}

	public void insertOrUpdate(DbTableMapping mapping, Object instance) throws DaoTransientException, DaoValueException {
		insertOrUpdatePrepared(mapping).insertAndClose(instance);
	}

	/** Save instance in mapped table(s): insert if not yet persisted, otherwise update. */
	public DbChangeMapped saveExt(DbTableMapping mapping, Object instance) {
		// DaoUtil.isPersisted decides between insert and update; the row itself is not looked up.
		if (!DaoUtil.isPersisted(mapping, instance)) {
			return insertExt(mapping, instance);
		} else {
			return updateExt(mapping, instance);
		}
	}

	public boolean save(DbTableMapping table, Object instance) throws DaoTransientException, DaoValueException {
		return saveExt(table, instance).executeAndClose();
	}

	/** Store objects based on inserts, updates and deletes. */
	public void save(DbTableMapping table, Diff diff) throws DaoTransientException, DaoValueException {
		// Inserts run first, then updates, then deletes. Each update must match exactly one row,
		// or the whole save throws part way through.
		for (Object added : diff.getAdded()) {
			insert(table, added);
		}
		for (Object updated : diff.getUpdatedCurrentOnly()) {
			update(table, updated);
		}
		for (Object removed : diff.getRemoved()) {
			delete(table, removed);
		}
	}

	/**
	 * Execute a database stored procedure or function given the callable SQL call.
	 * 
	 * @param sql
	 *            CALL statement for stored procedure
	 */
	public void executeCall(String sql) throws DaoTransientException, DaoValueException {
		try {
			// Always runs on the write connection, escalating a Normal session.
			getWriteConnection().parseCallable(sql).executeCallAndClose();
		} catch (JdbcException ex) {
			throw DaoUtil.rethrowChange(ex);
		}
	}

}
