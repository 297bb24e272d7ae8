/*
 * Builds a DI context holding one StatClient singleton, chosen from configured keys and released
 * by shutting it down.
 */
package welmevia.shared.stats;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.http.HttpRequestFactory;

public class StatsDiContext {
		
	public static final String KEY_STATS_CLIENTTYPE = "stats.clientType";
	public static final String KEY_STATS_STATHATUSER = "stats.stathatUserKey";
	public static final String KEY_STATS_PREFIX = "stats.statsPrefix";
	
	public static DiContext build(String usage) {
		MutableDiContext context = new MutableDiContext(StatsDiContext.class, usage);
		context.registerSingleton(StatClient.class, new DiFactory<StatClient>() {
			@Override
			public StatClient newInstance(DiSession session) throws DiTransientException {
				try {
					String clientType = session.getInstance(KEY_STATS_CLIENTTYPE, String.class);
					StatClient stats;
					// Only the exact value "live" posts to StatHat; any other value, null
					// included, logs instead. Either way, calls go through the non-blocking
					// wrapper.
					if("live".equals(clientType)) {
						stats = new HttpStatHatClient(
								session.getInstance(HttpRequestFactory.class),
								session.getInstance(KEY_STATS_STATHATUSER, String.class),
								session.getInstance(KEY_STATS_PREFIX, String.class));
					} else {
						stats = new LogOnlyStatClient();
					}
					return new NonBlockingStatClient(stats);
				} catch(Exception ex) {
					// Any failure while building yields the no-op client, so stat setup errors are
					// not thrown from the factory.
					return StatClient.NULL;
				}
			}
			@Override
			public void release(StatClient instance) {
				// For NULL this does nothing; for the wrapper it waits up to 30 seconds for the
				// queue to drain.
				instance.shutdown();
			}
		});
		return context;
	}

}
