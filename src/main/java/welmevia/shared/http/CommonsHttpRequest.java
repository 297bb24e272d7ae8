/*
 * Builds and sends HTTP calls to one URL through Apache HttpClient, with retries, timeouts and
 * shared cleanup. Parameters and headers collect in sorted maps through the add methods. Each do*
 * method builds a method object from buildUrl() and hands it to executeMethod. executeMethod
 * applies headers and timeouts, retries on timeouts or two server-error codes with exponential
 * backoff, and maps low-level exceptions to this package's HTTP exceptions. Every client it
 * creates and every response it returns is recorded so close() can release them together, and no
 * call may run after close().
 */
package welmevia.shared.http;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.IoUtil;
import welmevia.shared.util.BackoffStrategy;
import welmevia.shared.util.ExponentialBackoffStrategy;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.TimeDelta;
import welmevia.shared.util.Url;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class CommonsHttpRequest implements HttpRequest  {

	protected final static Logger log = Logger.getLogger(CommonsHttpRequest.class);

	private final String url;
	/**
	 * Sorted by name, so buildUrl appends parameters in key order: adding b=1 then a=2 puts a=2
	 * before b=1. Putting an existing name replaces its value, and entries stay for every later
	 * call on this request.
	 */
	private final Map<String, String> requestParams = new TreeMap<>();
	/**
	 * Copied onto every method in executeMethod in key order; a second addHeader with the same
	 * name replaces the first value.
	 */
	private final Map<String, String> headers = new TreeMap<>();

	/**
	 * Both default to two seconds; executeMethod turns them into the connect and socket timeouts
	 * in milliseconds.
	 */
	private TimeDelta timeoutConnecting = TimeDelta.seconds(2);
	private TimeDelta timeoutChunkRead = TimeDelta.seconds(2) ;
	/**
	 * Counts total tries, not retries: 4 allows up to three retries, while 0 or 1 allows a single
	 * try.
	 */
	private int maxAttempts = 4;
	/**
	 * When true, executeMethod returns each response wrapped, with this request passed to the
	 * wrapper's onClose.
	 */
	private boolean closeRequestWithResponse = false;
	/**
	 * Holds every response and client made by executeMethod, so close() can release all of them.
	 */
	private final List<HttpResponse> responses = new ArrayList<>(3);
	private final List<CloseableHttpClient> clients = new ArrayList<>(3);

	private boolean closed = false;

	public CommonsHttpRequest(String url) {
		this.url = url;
	}

	@Override
	public CommonsHttpRequest addParameter(String name, String value) {
		requestParams.put(name, value);
		return this;
	}

	@Override
	public CommonsHttpRequest setTimeoutConnecting(TimeDelta timeout) {
		// A null timeout leaves the current value in place, so callers can pass optional settings
		// straight through.
		if (timeout != null) {
			this.timeoutConnecting = timeout;
		}
		return this;
	}

	@Override
	public CommonsHttpRequest setTimeoutChunkRead(TimeDelta timeout) {
		if (timeout != null) {
			this.timeoutChunkRead = timeout;
		}
		return this;
	}

	@Override
	public CommonsHttpRequest disableRetries() {
		// Zero makes the attempts >= maxAttempts check true after the first try, so executeMethod
		// never retries.
		this.maxAttempts = 0;
		return this;
	}
	@Override
	public CommonsHttpRequest closeWithResponse() {
		this.closeRequestWithResponse = true;
		return this;
	}

	public CommonsHttpRequest addHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public String getUrlWithParams() {
		return buildUrl();
	}

	/**
	 * Passes the stored url through Url.ensureProtocol("http"), then adds each stored parameter in
	 * sorted order. Every do* method calls this again, so parameters added between calls appear in
	 * the next call.
	 */
	public String buildUrl() {
		Url url = new Url(this.url).ensureProtocol("http");
		for (Map.Entry<String, String> requestParam : requestParams.entrySet()) {
			url = url.addParameter(requestParam.getKey(), requestParam.getValue());
		}
		return url.toString();
	}

	public HttpResponse doDelete() throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException {
		HttpDelete method = new HttpDelete(buildUrl());
		return executeMethod(method);
	}
	
	public HttpResponse doHead() throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException {
		HttpHead method = new HttpHead(buildUrl());
		return executeMethod(method);
	}
	
	public HttpResponse doGet(String... nameValuePairs) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException {
		// Arguments are read as name, value, name, value. They are stored as request parameters,
		// so they remain for any later call on this request.
		for (String[] pair : ArrayUtil.chunkFixed(nameValuePairs, 2)) {
			addParameter(pair[0], pair[1]);
		}

		HttpGet method = new HttpGet(buildUrl());
		return executeMethod(method);
	}

	public HttpResponse doPut() throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException {
		HttpPut method = new HttpPut(buildUrl());
		return executeMethod(method);
	}

	public HttpResponse doPut(InputStreamMessage message) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException {
		HttpPut method = new HttpPut(buildUrl());
		// A null message sends the PUT with no body.
		if (message != null) {
			HttpEntity entity = new InputStreamMessageEntity(message);
			method.setEntity(entity);
		}
		return executeMethod(method);
	}

	public HttpResponse doPost() throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException {
		return doPost((InputStreamMessage)null);
	}

	public HttpResponse doPost(InputStreamMessage message) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException {
		HttpPost method = new HttpPost(buildUrl());
		if (message != null) {
			HttpEntity entity = new InputStreamMessageEntity(message);
			method.setEntity(entity);
		}
		return executeMethod(method);
	}

	/**
	 * Form-encodes the pairs as a UTF-8 body; stored request parameters still go into the query
	 * string through buildUrl.
	 */
	private HttpResponse doPost(List<BasicNameValuePair> nameValuePairs)
			throws HttpHostUnknownException, IOException,
			HttpTimeoutException, HttpProtocolException {
		HttpPost method = new HttpPost(buildUrl());

		method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
				Consts.UTF_8));

		return executeMethod(method);
	}

	@Override
	public HttpResponse doPost(Map<String, String> params)
			throws HttpHostUnknownException, IOException,
			HttpTimeoutException, HttpProtocolException {
		// The map's iteration order decides the field order in the body.
		List<BasicNameValuePair> nameValuePairs = params.entrySet().stream()
				.map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue())).collect(Collectors.toList());
		return doPost(nameValuePairs);
	}

	@Override
	public HttpResponse doPost(String... nameValuePairs)
			throws HttpHostUnknownException, IOException,
					HttpTimeoutException, HttpProtocolException {
		// Pairs consecutive arguments, so doPost("a","1","b","2") sends a=1&b=2 as the form body.
		List<BasicNameValuePair> pairs = Arrays.stream(ArrayUtil.chunkFixed(nameValuePairs, 2))
				.map(it -> new BasicNameValuePair(it[0], it[1])).collect(Collectors.toList());
		return doPost(pairs);
	}

	private HttpResponse executeMethod(HttpRequestBase method) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException {
		// Checked first, so no new client is created after close() has released the earlier ones.
		if (closed) throw new IllegalStateException(String.format("Already closed, cannot %s:%s",method.getMethod(), url));
		String label = String.format("%s %s",method.getMethod(), url);

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			method.setHeader(entry.getKey(), entry.getValue());
		}
		// The socket timeout limits the wait between reads of data; the connect timeout limits the
		// time to open the connection.
		RequestConfig requestConfig = RequestConfig.custom()
				.setSocketTimeout(timeoutChunkRead.getMillsInt())
				.setConnectTimeout(timeoutConnecting.getMillsInt()).build();
		method.setConfig(requestConfig);

		try {
			// Each call gets a new client, which is kept in clients so close() can shut it.
			CloseableHttpClient client = HttpClients.createDefault();
			clients.add(client);
			CloseableHttpResponse response = null;
			int attempts = 0;
			BackoffStrategy backoffStrategy = new ExponentialBackoffStrategy();
			// The loop ends by break with a response, or by a throw. For example, with maxAttempts
			// 4 and a server that keeps answering SERVER_UNAVAILABLE_TEMPORARILY, tries 1 to 3
			// release the connection and back off. Try 4 meets attempts >= maxAttempts, and that
			// error response is returned to the caller.
			while (true) {
				++attempts;
				try {
					log.debug("Executing " + label);
					response = client.execute(method);
					// Checked before the status code, so the last allowed try returns whatever
					// response came back, error or not.
					if (attempts >= maxAttempts)
						break;
					// TODO should only retry it it's a GET, not PUT or POST!
					int responseCode = response.getStatusLine().getStatusCode();
					if (responseCode == HttpStatusCode.SERVER_UNAVAILABLE_TEMPORARILY || responseCode == HttpStatusCode.SERVER_INTERNAL_ERROR) {
						// Frees the connection of the discarded error response before the same
						// method object is executed again.
						method.releaseConnection();
					} else {
						break;
					}
				} catch (ConnectTimeoutException | SocketTimeoutException e) {
					// A timeout on the last allowed try becomes HttpTimeoutException; an earlier
					// timeout falls through to the backoff and tries again.
					method.releaseConnection();
					if (attempts >= maxAttempts) {
						throw new HttpTimeoutException(e);
					}
				}
				// Reached only when another try follows; the delay grows with the attempt count,
				// as ExponentialBackoffStrategy decides.
				backoffStrategy.sleepForDelay(attempts);
			}
			CommonsHttpResponse result = new CommonsHttpResponse(response, method);
			// Recorded even when the response is wrapped, so close() on this request also closes
			// the response.
			responses.add(result);
			if (closeRequestWithResponse) {
				return new HttpResponseWrapper(result).onClose(this);

			} else {
				return result;
			}
		} catch (UnknownHostException ex) {
			// Each catch releases the connection before translating the exception, because the
			// caller gets no response to close.
			method.releaseConnection();
			throw new HttpHostUnknownException("Unknown host " + label, ex);

		} catch (UnsupportedEncodingException ex) {
			log.fatal("Unsupport Character Encoding!; " + ex.getMessage() + "; "+ label, ex);
			method.releaseConnection();
			throw new FatalException(ex);

		} catch (ConnectException ex) {
			// TODO combine timeout code with SocketTimeoutException above
			method.releaseConnection();
			// A refused connection is reported as HttpHostUnknownException, the same type as an
			// unknown host, with a different message.
			throw new HttpHostUnknownException("Unable to connect to " + label, ex);

		} catch (ClientProtocolException ex) {
			method.releaseConnection();
			throw new HttpProtocolException(ex);
		}
	}

	public String toString() {
		return "Request:" + url;
	}

	/**
	 * Idempotent. Closes every response this request returned, then the clients that sent them.
	 */
	public void close() {
		if (!closed) {
			this.closed = true;
			for (HttpResponse response : responses) {
				response.close();
			}
			for (CloseableHttpClient client : clients) {
				try {
					client.close();
				} catch (IOException e) {
					// A client that fails to close is logged and skipped, so the remaining clients
					// still get closed.
					log.warn("Failed to close client for " + url, e);
				}
			}
		}
	}

	/**
	 * Adapts an InputStreamMessage to HttpClient's entity interface so it can serve as a PUT or
	 * POST body. Length, content type and repeatability all come from the message.
	 */
	private static class InputStreamMessageEntity implements HttpEntity {
		private final InputStreamMessage message;

		private InputStreamMessageEntity(InputStreamMessage request) {
			this.message = request;
		}

		@Override
		public boolean isRepeatable() {
			return message.isRepeatable();
		}

		@Override
		public boolean isChunked() {
			// Not chunked; the length reported by the message is declared instead.
			return false;
		}

		@Override
		public long getContentLength() {
			return message.getLength();
		}

		@Override
		public Header getContentType() {
			return new BasicHeader("Content-Type", message.getContentType());
		}

		@Override
		public Header getContentEncoding() {
			return null;
		}

		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {
			return message.openInputStream();
		}

		@Override
		public void writeTo(OutputStream outputStream) throws IOException {
			// Each call opens a fresh stream from the message and closes it even if copying fails,
			// so a repeatable message can be written again on a retry.
			InputStream inputStream = getContent();
			try {
				IoUtil.copy(inputStream, outputStream);
			} finally {
				inputStream.close();
			}
		}

		@Override
		public boolean isStreaming() {
			// Streaming exactly when the message cannot be reopened.
			return !message.isRepeatable();
		}

		@Override
		public void consumeContent() throws IOException {
		}
	}

}
