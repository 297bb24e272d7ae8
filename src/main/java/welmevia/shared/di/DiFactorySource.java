/*
 * Adapts a DI lookup by key and type to FactorySource. open starts a named DiSession on whatever
 * store the Ref holds at that moment. The returned factory resolves the tuple within that session,
 * passes commit and rollback to it, and releases the session on close, so each opened factory
 * holds its session until it is closed.
 */
package welmevia.shared.di;

import welmevia.shared.collection.InstanceRef;
import welmevia.shared.collection.Ref;
import welmevia.shared.util.Factory;
import welmevia.shared.util.FactorySource;

public class DiFactorySource<T> implements FactorySource<T> {

	private final Ref<DiAdaptorStore> storeRef;
	private final DiKeyTuple tuple;
	/**
	 * A separate flag, so that a null default still counts as provided. The constructors without a
	 * default pass false, and those with a default pass true.
	 */
	private final boolean defaultValueProvided;
	private final T defaultValue;

	public DiFactorySource(DiAdaptorStore store, DiKeyTuple tuple) {
		this(InstanceRef.wrap(store), tuple);
	}

	public DiFactorySource(DiAdaptorStore store, DiKeyTuple tuple, T defaultValue) {
		this(InstanceRef.wrap(store), tuple, defaultValue);
	}

	public DiFactorySource(Ref<DiAdaptorStore> storeRef, DiKeyTuple tuple) {
		this(storeRef, tuple, null, false);
	}

	public DiFactorySource(Ref<DiAdaptorStore> storeRef, DiKeyTuple tuple, T defaultValue) {
		this(storeRef, tuple, defaultValue, true);
	}

	protected DiFactorySource(Ref<DiAdaptorStore> storeRef, DiKeyTuple tuple, T defaultValue, boolean defaultValueProvided) {
		this.storeRef = storeRef;
		this.tuple = tuple;
		this.defaultValueProvided = defaultValueProvided;
		this.defaultValue = defaultValue;
	}

	@Override
	public Class getFactoryType() {
		return tuple.getType();
	}

	@Override
	public Factory<T> open(String usage) {
		// The store is read from the Ref on each open, so a change of target affects only
		// factories opened later.
		DiSession session = DiSession.newSession(storeRef.get(), usage);
		return new DiFactoryInstance(session);
	}

	@Override
	public String toString() {
		return "DiFactorySource(" + tuple.toString() + ")";
	}

	public class DiFactoryInstance implements Factory<T> {

		private final DiSession session;

		public DiFactoryInstance(DiSession session) {
			this.session = session;
		}

		@Override
		public T getInstance() throws DiTransientException {
			// The casts to T are unchecked, so a type mismatch surfaces where the caller uses the
			// result, not here.
			if(defaultValueProvided) {
				return (T)session.tryInstance(tuple.getKey(), tuple.getType(), defaultValue);
			} else {
				return (T)session.getInstance(tuple.getKey(), tuple.getType());
			}
		}

		@Override
		public void commit() throws DiTransientException {
			session.commit();
		}

		@Override
		public void rollback() {
			session.rollback();
		}

		/**
		 * close neither commits nor rolls back by itself; it calls only session.release.
		 */
		@Override
		public void close() {
			session.release();
		}

		@Override
		public String toString() {
			return "DiFactory(" + tuple.toString() + ")";
		}
	}
}
