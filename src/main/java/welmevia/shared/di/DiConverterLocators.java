/*
 * Factory methods for converter locators. One returns a fixed converter for every type pair, and
 * one converts through toString for String, Integer and Boolean targets. The third fetches a
 * DiConverterLocator from a store on first use and keeps it.
 */
package welmevia.shared.di;

import welmevia.shared.util.StringUtil;

public class DiConverterLocators {

	public static DiConverterLocator wrap(final DiConverter converter) {
		return new DiConverterLocator() {
			@Override
			public DiConverter getConverter(Class sourceType, Class destType) {
				return converter;
			}
		};
	}

	public static DiConverterLocator simpleString() {
		return new DiConverterLocator() {
			@Override
			public DiConverter getConverter(Class sourceType, Class destType) {
				// Only these three destination types get a converter; any other type yields null.
				if(String.class.equals(destType) || Integer.class.equals(destType) || Boolean.class.equals(destType)) {

					return new DiConverter() {
						@Override
						public Object convert(String key, Object instance, Class destType) {
							return StringUtil.convert(instance.toString(), destType);
						}
					};

				} else {
					return null;
				}

			}
		};
	}

	public static DiConverterLocator lookupAndCache(final DiAdaptorStore store) {
		return new DiConverterLocator() {

			// Filled on the first getConverter call; later calls reuse it without opening a
			// session.
			DiConverterLocator innerLocator;

			@Override
			public DiConverter getConverter(Class sourceType, Class destType) {
				if(innerLocator == null) {
					DiSession session = DiSession.newSession(store, "DiConverterLookup");
					try {
						innerLocator = session.getInstance(DiConverterLocator.class);
					} catch(DiTransientException ex) {
						// A failed lookup falls back to NULL, which is cached too. The lookup is
						// never retried, and every later request gets no converter.
						innerLocator = DiConverterLocator.NULL;
					} finally {
						// The lookup session is released whether the lookup succeeds or fails.
						session.release();
					}
				}
				return innerLocator.getConverter(sourceType, destType);
			}
		};

	}


}
