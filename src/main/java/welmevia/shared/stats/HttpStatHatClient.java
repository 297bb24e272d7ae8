/*
 * Posts each count or value as one HTTP GET to the StatHat EZ endpoint, naming the stats from the
 * key chain with the prefix on its first key. A non-OK response or any exception inside the
 * request is logged as a warning and not rethrown.
 */
package welmevia.shared.stats;

import welmevia.shared.http.HttpRequest;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.util.TimeDelta;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class HttpStatHatClient extends StatClient {
	private static final Logger log = Logger.getLogger(HttpStatHatClient.class);
	
	private final HttpRequestFactory httpRequestFactory;
	private final String userKey;
	private final String statPrefix;

	public HttpStatHatClient(HttpRequestFactory factory, String statsKey, String statsPrefix) {
		this.httpRequestFactory = factory;
		this.userKey = statsKey;
		this.statPrefix = statsPrefix;
	}

	@Override
	public void addCount(int count, String... keyChain) {
		postStat("count", String.valueOf(count), keyChain);
	}

	@Override
	public void setValue(double value, String... keyChain) {
		postStat("value", String.valueOf(value), keyChain);
	}

	private void postStat(String type, String value, String[] keyChain) {
		// Cloning keeps the prefixing from changing the caller's array. The chain needs at least
		// one key, and an empty one throws here, outside the try.
		keyChain = keyChain.clone();
		keyChain[0] = statPrefix + ":" + keyChain[0];
		String statNames = getStatNames(keyChain);
		HttpRequest r = null;
		HttpResponse httpResponse = null;
		try {
			// The user key and stat names are URL-encoded, while type and value go in unchanged.
			String url = String.format("http://api.stathat.com/ez?ezkey=%s&stat=~%s&%s=%s",
					encode(userKey), encode(statNames), type, value);
			r = httpRequestFactory.newRequest(url);
			// Only connecting is limited, to 100 ms; no read timeout is set here.
			r.setTimeoutConnecting(TimeDelta.mills(100));
			httpResponse = r.doGet();
			try {
				if(!httpResponse.isOk()){
					// the url carries the user key, so only the stat names are logged
					log.warn(String.format("error posting stat to %s: %s", statNames, 
							httpResponse.getMessageAsString()));
				}
			} finally {
				httpResponse.close();
			}
		} catch(Exception ex) {
			log.warn(String.format(
					"error posting stats: %s <%s>:%s", 
					statNames, 
					ex.getClass().getSimpleName(), 
					ex.getMessage()));
		} finally {
			if(httpResponse != null) {
				httpResponse.close();
			}
			if(r != null) {
				r.close();
			}
		}
	}
	
	protected static String encode(String in) throws UnsupportedEncodingException {
		return URLEncoder.encode(in, "UTF-8");
	}

}
