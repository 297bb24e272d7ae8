/*
 * Picks a converter for a source and destination type. NULL yields no converter for any pair.
 */
package welmevia.shared.di;

public interface DiConverterLocator {

	DiConverterLocator NULL = new DiConverterLocator() {
		@Override
		public <T> DiConverter getConverter(Class sourceType, Class destType) {
			return null;
		}
	};

	<T> DiConverter getConverter(Class sourceType, Class destType);

}
