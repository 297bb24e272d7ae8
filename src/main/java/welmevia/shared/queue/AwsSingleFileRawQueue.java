/*
 * Implements the same queue contract over SQS, but through the project's AwsSqs helper, built from
 * an HTTP request factory and per-alias credentials, instead of the SDK client. Received messages
 * arrive as maps of string fields. The nested store resolves "sqs:<alias>@<queue>" references. The
 * queue URL is obtained lazily from createQueue and cached in a volatile field under
 * double-checked locking, and each message operation calls ensureQueueUrl first.
 */
package welmevia.shared.queue;

import com.amazonaws.auth.AWSCredentialsProvider;

import welmevia.shared.aws.AwsKeyStore;
import welmevia.shared.aws.AwsSqs;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.Value;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AwsSingleFileRawQueue implements RawQueue {
	private static final Logger log = Logger.getLogger(AwsSingleFileRawQueue.class);
	public static final String ALIAS = "sqs";

	private final AwsSqs sqs;

	private final String  pathName;
	private final String queueName;

	@Value
	public static class SqsReference {
		private final String value;

		@Value
		public SqsReference(String value) {
			// Normalizes the value to carry the "sqs:" prefix, so references with and without it
			// compare equal.
			this.value = SString.wrap(value).ensureStartsWith("sqs:").toString();
		}
		public SqsReference(String awsAccountAlias, String queueName ) {
			this.value = String.format("%s:%s@%s", AwsSingleFileRawQueue.ALIAS, awsAccountAlias, queueName);
		}

		public String getAwsAccountAlias() {
			// Yields the account alias part of an "sqs:<alias>@<queue>" reference; unlike the
			// SDK-based reference, an empty result is returned rather than rejected.
			return SString.wrap(value).tail(":", 1, true).head("@", 1, true).toString();
		}
		public String getQueueName() {
			return SString.wrap(value).tail("@", 1, true).toString();
		}
		@Value
		public String toString() {
			return value;
		}

		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SqsReference that = (SqsReference) o;

			if (!value.equals(that.value)) return false;

			return true;
		}

		public int hashCode() {
			return value.hashCode();
		}
	}
	public static class AwsRawQueueStore implements RawQueueStore {
		private final HttpRequestFactory requestFactory;
		private final AwsKeyStore keyStore;

		public AwsRawQueueStore(HttpRequestFactory requestFactory, AwsKeyStore keyStore) {
			this.requestFactory = requestFactory;
			this.keyStore = keyStore;
		}

		public String getAlias() {
			return AwsSingleFileRawQueue.ALIAS;
		}

		/**
		 * Each call builds a new AwsSqs helper and a new queue object, so the cached URL is not
		 * shared between calls.
		 */
		public RawQueue getQueue(String name) {
			SqsReference reference = new SqsReference(name);
			AWSCredentialsProvider awsCredentialsProvider = this.keyStore.getProviderForKey(reference.getAwsAccountAlias());
			AwsSqs sqs = new AwsSqs(this.requestFactory, awsCredentialsProvider);
			return new AwsSingleFileRawQueue(sqs, reference.toString(), reference.getQueueName());
		}
	}
	/**
	 * Null until ensureQueueUrl fills it in; volatile for the unsynchronized first check.
	 */
	private volatile  String queueUrl = null;

	public AwsSingleFileRawQueue(AwsSqs sqs, String pathName, String queueName) {
		this.sqs = sqs;
		this.pathName = pathName;
		this.queueName = queueName;

	}

	public synchronized void deleteQueue() throws IOException {
		ensureQueueUrl();
		sqs.deleteQueue(this.queueUrl);
		this.queueUrl = null;
	}


	public String getQueueFullName() {
		return this.pathName;
	}

	/**
	 * The URL comes from createQueue alone, with no separate lookup. Each IOException counts as an
	 * attempt, and a fifth pass rethrows the last one. Runtime exceptions propagate immediately.
	 */
	private void ensureQueueUrl() throws IOException {
		if (this.queueUrl == null) {
			synchronized (this) {
				if (this.queueUrl == null) {
					int attempts = 0;
					IOException lastEx = null;
					while (this.queueUrl == null) {
						if (attempts > 3) {
							throw lastEx;
						}
						try {
							this.queueUrl = sqs.createQueue(this.queueName);
							break;
						} catch (IOException ex) {
							attempts++;
							lastEx = ex;
						}
					}
				}
			}
		}
	}

	public void addRaw(String data) throws IOException {
		ensureQueueUrl();
		sqs.sendMessage(this.queueUrl, data);
	}

	public RawQueueItem takeRaw(TimeDelta lockTimeout) throws IOException {
		return CollectionUtil.first(takeRawMany(lockTimeout, 1));
	}

	public List<RawQueueItem> takeRawMany(TimeDelta lockTimeout, int howMany) throws IOException {
		ensureQueueUrl();
		// Passes the batch size and the lock timeout, truncated to whole seconds, as the
		// visibility timeout.
		List<Map<String, String>>  messages = sqs.receiveMessage(this.queueUrl, howMany, (int)lockTimeout.getSeconds());

		if (messages.isEmpty()) return Collections.emptyList();

		List<RawQueueItem> results = new ArrayList<>(messages.size());
		for (Map<String, String> message : messages) {
			// A null entry, or a blank receipt handle or body, makes the whole call return null
			// instead of a list.
			if (message == null)  return null;
			String id = message.get("ReceiptHandle");
			String data = message.get("Body");

			if (StringUtil.isEmptyTrim(id) || StringUtil.isEmptyTrim(data)) return null;
			RawQueueItem queueItem = new RawQueueItem(id, data);
			results.add(queueItem);

		}
		return results;

	}

	public void extendLock(String id, TimeDelta lockTimeout) throws IOException {
		ensureQueueUrl();
		// Zero is a no-op and negatives are logged and ignored. Unlike the SDK-based queue, there
		// is no 12-hour clamp, so larger values reach SQS unchanged.
		int lockTimeoutSeconds = (int) lockTimeout.getSeconds();

		if (lockTimeoutSeconds == 0)  {
			return;
		} else if (lockTimeoutSeconds < 0) {
			log.warn(String.format("ignoring attempt to set lock to less than or equal 0 (%s) %n%s", lockTimeoutSeconds, ReflectUtil.toStringStackTrace()));
			return;
		}
		sqs.changeMessageVisibility(this.queueUrl, id, lockTimeoutSeconds);
	}


	public void delete(String id) throws IOException {
		ensureQueueUrl();
		sqs.deleteMessage(this.queueUrl, id);


	}


	public String getQueueName() {
		return this.queueName;

	}


	/**
	 * A missing or non-numeric count returns -1, because every exception from parsing (including a
	 * null value) is swallowed.
	 */
	public int getQueueSize() throws IOException {
		String size = (String)getQueueAttribute().get("ApproximateNumberOfMessages");
		try {
			return Integer.parseInt(size);
		} catch (Exception e) {}
		return -1;
	}
	/**
	 * Returns the raw attribute map from AwsSqs, resolving the URL first.
	 */
	protected Map getQueueAttribute() throws IOException {
		ensureQueueUrl();
		return sqs.getQueueAttributes(this.queueUrl);
	}
}
