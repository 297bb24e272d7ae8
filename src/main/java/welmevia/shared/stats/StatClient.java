/*
 * Base for stat sinks: subclasses supply addCount and setValue, increment adds one, and NULL
 * discards everything.
 */
package welmevia.shared.stats;

import welmevia.shared.util.StringUtil;

public abstract class StatClient {

	public void increment(String... keyChain) {
		addCount(1, keyChain);
	}

	public abstract void addCount(int count, String... keyChain);

	public abstract void setValue(double value, String... keyChain);

	public String getStatNames(String... keyChain) {
		// Builds stat names from the chain with StringUtil.stringFib using "/", then joins them
		// with commas.
		return StringUtil.join(",", (Object[]) StringUtil.stringFib("/", (Object[]) keyChain));
	}

	public static final StatClient NULL = new StatClient() {
		@Override
		public void addCount(int count, String... keyChain) {
		}

		@Override
		public void setValue(double value, String... keyChain) {
		}
	};
	
	public void shutdown() {
	}

}
