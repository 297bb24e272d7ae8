/*
 * Singleton scope over one existing object. Its adaptor returns that same object for every session
 * and, being a DiFactory, does nothing on commit, rollback or release.
 */
package welmevia.shared.di;

public class DiInstanceScope extends DiSingletonScope {

	/**
	 * Kept only for toString; the adaptor holds its own reference.
	 */
	private final Object instance;

	public DiInstanceScope(Object instance) {
		super(new DiInstanceAdaptor(instance));
		this.instance = instance;
	}

	@Override
	public String toString() {
		return String.format("DiInstanceScope(%s)", instance);
	}

	public static class DiInstanceAdaptor<T> extends DiFactory<T> {

		private final T instance;

		public DiInstanceAdaptor(T instance) {
			this.instance = instance;
		}

		@Override
		public T newInstance(DiSession session) throws DiTransientException {
			return instance;
		}


		@Override
		public String toString() {
			return String.format("DiInstanceAdaptor(%s)", instance);
		}
	}
}
