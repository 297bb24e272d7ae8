/*
 * Writes each count or value as one info log line giving the type, the comma-joined stat names and
 * the value, and sends nothing else.
 */
package welmevia.shared.stats;

import org.apache.log4j.Logger;

public class LogOnlyStatClient extends StatClient {
	private static Logger log = Logger.getLogger(LogOnlyStatClient.class);

	@Override
	public void addCount(int count, String... keyChain) {
		log("count", count, keyChain);
	}

	@Override
	public void setValue(double value, String... keyChain) {
		log("value", value, keyChain);
	}

	protected void log(String type, Object value, String... keyChain) {
		String statNames = getStatNames(keyChain);
		log.info(String.format(
				"%s: %s = %s", type, statNames, value));
	}

}
