/*
 * Implements the queue contract over Amazon SQS through the AWS SDK client, wrapped in the SQS
 * extended client when an S3 bucket is given so large message bodies can be stored in that bucket.
 * SqsReference builds and parses "sqs:<alias>@<queue>" strings, and AwsRawQueueStore turns such a
 * string into a queue, taking credentials from the key store for the alias. Each message operation
 * first calls ensureQueueUrl, which looks up the queue URL (creating the queue if needed) once and
 * caches it in a volatile field under double-checked locking. deleteQueue clears that cache.
 * Messages are identified by SQS receipt handles, and a "lock" is the message's visibility
 * timeout.
 */
package welmevia.shared.queue;

import com.amazon.sqs.javamessaging.AmazonSQSExtendedClient;
import com.amazon.sqs.javamessaging.ExtendedClientConfiguration;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.PredefinedClientConfigurations;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityRequest;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.sqs.model.QueueNameExistsException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import welmevia.shared.aws.AwsKeyStore;
import welmevia.shared.aws.AwsSqs;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.io.filestore.S3FileStore;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.Value;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.Retryer;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AwsSdkRawQueue implements RawQueue {
	private static final Logger log = Logger.getLogger(AwsSdkRawQueue.class);
	public static final String ALIAS = "sqs";

	private final AmazonSQS sqs;
	private final String  fullname;
	private final String queueName;

	/**
	 *
	 * awsAccountAlias is the value used in  {@link welmevia.shared.aws.AwsKeyStore getProviderForKey()};
	 */
	public static String newReference(String awsAccountAlias, String queueName) {
		return new SqsReference(awsAccountAlias, queueName).toString();
	}

	@Value
	public static class SqsReference {
		private final String value;

		@Value
		public SqsReference(String value) {
			// Normalizes the value to carry the "sqs:" prefix, so equals and hashCode compare the
			// same text whether or not the caller included it.
			this.value = SString.wrap(value).ensureStartsWith(AwsSdkRawQueue.ALIAS + ":").toString();
		}
		public SqsReference(String awsAccountAlias, String queueName ) {
			this.value = String.format("%s:%s@%s", AwsSdkRawQueue.ALIAS, awsAccountAlias, queueName);
		}

		public String getAwsAccountAlias() {
			// Yields the account alias between the prefix and the "@" ("prod" for
			// "sqs:prod@jobs"), throwing with the reference in the message when that part is
			// empty.
			return SString.wrap(value).trimHead(AwsSdkRawQueue.ALIAS + ":")
				.head("@", 1, false).toStringIfEmptyThrow(String.format("Account Alias Missing ref:\"%s\"", value));

		}
		public String getQueueName() {
			// Yields the part after "@" ("jobs" for "sqs:prod@jobs"), throwing when it is empty.
			return SString.wrap(value).tail("@", 1, false).toStringIfEmptyThrow(String.format("QueueName is missing ref:\"%s\"", value));
		}
		@Value
		public String toString() {
			return value;
		}

		/**
		 * Equality rests only on the normalized reference string, which matches hashCode.
		 */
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
	/**
	 * One bucket name is shared by every queue this store creates; a null or empty name leaves
	 * large-payload support off.
	 */
	public static class AwsRawQueueStore implements RawQueueStore {
		private final AwsKeyStore keyStore;
		private final String extendedMessageS3BucketName;

		public AwsRawQueueStore(AwsKeyStore keyStore, String extendedMessageS3BucketName) {
			this.keyStore = keyStore;
			this.extendedMessageS3BucketName = extendedMessageS3BucketName;
		}

		public String getAlias() {
			return AwsSdkRawQueue.ALIAS;
		}

		public RawQueue getQueue(String name) {
			// The name may arrive with or without the "sqs:" prefix; the reference normalizes it
			// before the alias is read.
			SqsReference reference = new SqsReference(name);
			AWSCredentialsProvider credentialsProvider = this.keyStore.getProviderForKey(reference.getAwsAccountAlias());
			// The normalized reference becomes the queue's full name, while only the part after
			// "@" is used as the SQS queue name.
			return new AwsSdkRawQueue(credentialsProvider, reference.toString(), reference.getQueueName(), extendedMessageS3BucketName);
		}
	}
	/**
	 * Stays null until ensureQueueUrl resolves it. It is volatile so the unsynchronized first
	 * check sees a value published inside the synchronized block.
	 */
	private volatile  String queueUrl = null;

	/**
	 * The queue name also serves as the full name here.
	 */
	public AwsSdkRawQueue(AWSCredentialsProvider credentialsProvider, String queueName, String s3BucketName){
		this(credentialsProvider, queueName, queueName, s3BucketName);
	}

	public AwsSdkRawQueue(AWSCredentialsProvider credentialsProvider, String fullname, String queueName, String s3BucketName) {

		final AmazonSQSClientBuilder sqsClientBuilder = AmazonSQSClientBuilder.standard().withCredentials(credentialsProvider);
		// When the system property is set, requests go to that endpoint instead of the default;
		// the signing region is left null.
		if (System.getProperty(AwsSqs.ENDPOINT_PROPERTY) != null) {
			sqsClientBuilder.withEndpointConfiguration(new EndpointConfiguration(System.getProperty(AwsSqs.ENDPOINT_PROPERTY), null));
		}
		// Turns off the SDK's caching of response metadata for this client.
		sqsClientBuilder.withClientConfiguration(PredefinedClientConfigurations.defaultConfig().withCacheResponseMetadata(false));

		final AmazonSQS sqsClient = sqsClientBuilder.build();

		// Without a bucket the plain client is used; otherwise the extended client wraps it and
		// routes large bodies through S3.
		if (s3BucketName == null || s3BucketName.isEmpty()) {
			this.sqs = sqsClient;
		} else {
			final AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard().withCredentials(credentialsProvider);
			if (System.getProperty(S3FileStore.ENDPOINT_PROPERTY) != null) {
				// Path-style access and disabled chunked encoding apply only when a custom S3
				// endpoint is configured.
				s3ClientBuilder.withEndpointConfiguration(new EndpointConfiguration(System.getProperty(S3FileStore.ENDPOINT_PROPERTY), null)).withPathStyleAccessEnabled(true).withChunkedEncodingDisabled(true);
			}
			final AmazonS3 s3 = s3ClientBuilder.build();
			final ExtendedClientConfiguration extendedClientConfig = new ExtendedClientConfiguration()
				.withLargePayloadSupportEnabled(s3, s3BucketName);
			this.sqs = new AmazonSQSExtendedClient(sqsClient, extendedClientConfig);
		}

		this.fullname = fullname;
		this.queueName = queueName;
	}
	@Override
	public String toString() {
		return String.format("SQS:%s", this.queueName);
	}

	/**
	 * Synchronized on the same monitor as ensureQueueUrl's slow path. Resetting the URL means the
	 * next operation looks the queue up again and creates it if it is gone.
	 */
	public synchronized void deleteQueue() throws IOException {
		ensureQueueUrl();
		sqs.deleteQueue( new DeleteQueueRequest().withQueueUrl(this.queueUrl) );
		this.queueUrl = null;
	}


	public String getQueueFullName() {
		return this.fullname;
	}

	/**
	 * The fast path reads the volatile field without locking. Inside the lock, a failed lookup
	 * tries to create the queue and loops to look it up again. The URL returned by createQueue is
	 * not used. For example, a missing queue gives lookup failure, successful create, attempts =
	 * 1, then a successful lookup on the next pass. There is no delay between passes.
	 */
	private void ensureQueueUrl() throws IOException {
		if (this.queueUrl == null) {
			synchronized (this) {
				if (this.queueUrl == null) {
					int attempts = 0;
					Exception lastEx = null;
					while (this.queueUrl == null) {
						// Every failed lookup counts as an attempt.
						// Four such failures are tolerated; the fifth pass throws with the last
						// one as cause.
						if (attempts > 3) {
							// Wraps the last recorded failure as the cause.
							throw new IOException(lastEx);
						}
						try {
							GetQueueUrlRequest request = new GetQueueUrlRequest().withQueueName(queueName);
							this.queueUrl = sqs.getQueueUrl(request).getQueueUrl();
							break;
						} catch (AmazonServiceException ex) {
							attempts++;
							lastEx = ex;
							try {
								CreateQueueRequest request = new CreateQueueRequest().withQueueName(this.queueName);
								sqs.createQueue(request);
							} catch (QueueNameExistsException ex2) {
								GetQueueUrlRequest request = new GetQueueUrlRequest().withQueueName(queueName);
								this.queueUrl = sqs.getQueueUrl(request).getQueueUrl();
								break;
							} catch (AmazonServiceException ex2) {
								// A malformed queue name becomes a FatalException. Any other
								// create error propagates at once without further attempts.
								if (ex2.getErrorCode().equals("InvalidParameterValue")) {
									throw new FatalException("Invalid QueueName \"" + this.queueName + "\"");
								} else {
									throw ex2;
								}
							}
						} catch (RuntimeException ex) {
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
		// The body is sent as given; with the extended client, large bodies are stored in S3
		// instead.
		SendMessageRequest request = new SendMessageRequest().withQueueUrl(this.queueUrl).withMessageBody(data);
		sqs.sendMessage(request);
	}

	public RawQueueItem takeRaw(TimeDelta lockTimeout) throws IOException {
		// Requests a batch of at most one message and returns its first element.
		return CollectionUtil.first(takeRawMany(lockTimeout, 1));
	}

	public List<RawQueueItem> takeRawMany(TimeDelta lockTimeout, int howMany) throws IOException {
		ensureQueueUrl();
		// The lock timeout becomes the visibility timeout, so received messages stay hidden from
		// other consumers for that many seconds. SQS caps the maximum number of messages at 10 per
		// receive. No wait time is set.
		ReceiveMessageRequest request = new ReceiveMessageRequest(this.queueUrl)
			.withVisibilityTimeout(lockTimeout.getSecondsInt()).withMaxNumberOfMessages(howMany);
		ReceiveMessageResult result = sqs.receiveMessage(request);
		List<Message> messages = result.getMessages();

		List<RawQueueItem> results = new ArrayList<>(messages.size());
		for (Message message : messages) {
			// A null message, or a blank receipt handle or body, makes the whole call return null
			// instead of a list. Messages already collected in this batch are then not handed back
			// and only become visible again after their timeout.
			if (message == null)
				return null;
			String id = message.getReceiptHandle();
			String data = message.getBody();

			if (StringUtil.isEmptyTrim(id) || StringUtil.isEmptyTrim(data))
				return null;

			RawQueueItem queueItem = new RawQueueItem(id, data);
			results.add(queueItem);
		}
		return results;

	}

	public void extendLock(String id, TimeDelta lockTimeout) throws IOException {
		ensureQueueUrl();
		// Seconds are truncated to int. Zero does nothing, negatives are logged with a stack trace
		// and ignored, and values above the 12-hour SQS maximum are clamped.
		int lockTimeoutSeconds = (int) lockTimeout.getSeconds();

		if (lockTimeoutSeconds == 0) {
			return;
		} else if (lockTimeoutSeconds < 0) {
			log.warn(String.format("ignoring attempt to set lock to less than or equal 0 (%s) %n%s", lockTimeoutSeconds, ReflectUtil.toStringStackTrace()));
			return;
		} else if (lockTimeoutSeconds > 12 * 60 * 60) { //there is a max of 12 hours
			log.warn(String.format("attempt to set lock beyond max 12 hours, will set to 12 hours, %s%n%s", lockTimeoutSeconds, ReflectUtil.toStringStackTrace()));
			// 43200 − 200 = 43000 seconds. For example, a request for 50000 seconds becomes 43000.
			lockTimeoutSeconds = 12 * 60 * 60 - 200; //twelve hours minus 200 seconds.
		}
		sqs.changeMessageVisibility(new ChangeMessageVisibilityRequest().withQueueUrl(this.queueUrl).withReceiptHandle(id).withVisibilityTimeout(lockTimeoutSeconds));
	}


	public void delete(String id) throws IOException {
		ensureQueueUrl();
          // The id is the receipt handle returned by takeRawMany, not the SQS message id.
          sqs.deleteMessage( new DeleteMessageRequest(queueUrl, id));


	}


	public String getQueueName() {
		return this.queueName;

	}

	/**
	 * Runs up to three attempts with a 100 ms Retryer delay. A missing attribute or the literal
	 * string "null" is raised as an AmazonServiceException so it is retried. After the attempts
	 * are used up the method logs and returns 0, and a non-numeric value returns -1. SQS reports
	 * this count only approximately.
	 */
	public int getQueueSize() throws IOException {
		ensureQueueUrl();
		// A one-element array lets the lambda hand back its result, since captured locals must be
		// effectively final.
		String[] size = new String[1];
		int maxAttempts = 3;
		QueueAttributeName queueSizeAttributeKey= QueueAttributeName.ApproximateNumberOfMessages;
		String queueDescription = this.queueName + "(" + this.queueUrl + ")";

		try {
			new Retryer(maxAttempts, TimeDelta.mills(100), AmazonServiceException.class, () -> {
					final GetQueueAttributesRequest request = new GetQueueAttributesRequest(queueUrl).withAttributeNames(queueSizeAttributeKey);
					final GetQueueAttributesResult result = sqs.getQueueAttributes(request);

					Map<String, String> resultAttributes = result.getAttributes();
					if (!resultAttributes.containsKey(queueSizeAttributeKey.toString())) {
						throw new AmazonServiceException(String.format("GetQueueAttributesResult did not contain key %s", queueSizeAttributeKey.toString()));
					} else if ("null".equals(resultAttributes.get(queueSizeAttributeKey.toString()))) {
						throw new AmazonServiceException(String.format("GetQueueAttributesResult value was 'null' for key %s", queueSizeAttributeKey.toString()));
					}

					size[0] = resultAttributes.get(queueSizeAttributeKey.toString());

			});
		} catch (AmazonServiceException ex) {
			log.warn(String.format("Error getting queue size on SQS queue '%s' after %s attempts: %s", queueDescription, maxAttempts, ex.getMessage()));
			return 0;
		}

		try {
			return Integer.parseInt(size[0]);
		} catch (NumberFormatException e) {
			log.error(String.format("Reported queue size '%s' was not a number for SQS queue '%s'", size[0], queueDescription));
			return -1;
		}
	}
}
