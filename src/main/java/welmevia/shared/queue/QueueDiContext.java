/*
 * Builds a dependency-injection context that wires the queue subsystem around one locator, which
 * holds an in-memory store and an AWS-backed store. The transform, the template transform factory
 * and the queue factory each resolve that locator through the session, so the session must be able
 * to supply an AwsKeyStore. The locator, transform and template factory are registered per
 * request, while the queue factory is registered as a singleton and also needs a TransformLocator
 * from the session.
 */
package welmevia.shared.queue;

import welmevia.shared.aws.AwsKeyStore;
import welmevia.shared.collection.KeyTuple;
import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.transform.TransformLocator;

import org.jetbrains.annotations.NotNull;

public class QueueDiContext {

	/**
	 * Optional setting for the AWS store; when the session has no value for it, the store is built
	 * with an empty string instead.
	 */
	public static final KeyTuple<String> EXTENDED_MESSAGE_S3_BUCKET = KeyTuple.from("aws.sqs.extendedMessageS3Bucket", String.class);

	public static DiContext build(String usage) {
		MutableDiContext context = new MutableDiContext(QueueDiContext.class, usage);

		context.registerRequest(RawQueueLocator.class, new DiFactory<RawQueueLocator>() {
			public RawQueueLocator newInstance(DiSession session) throws DiTransientException {
				RawQueueLocator locator = new RawQueueLocator();
				locator.registerStore(new InMemoryRawQueue.InMemoryRawQueueStore());
				locator.registerStore(new AwsSdkRawQueue.AwsRawQueueStore(
										session.getInstance(AwsKeyStore.class),
										session.tryInstance(EXTENDED_MESSAGE_S3_BUCKET, "")
				));
				return locator;
			}
		});

		context.registerRequest(RawQueueTransform.class, new DiFactory<RawQueueTransform>() {
			public RawQueueTransform newInstance(DiSession session) throws DiTransientException {
				return new RawQueueTransform(session.getInstance(RawQueueLocator.class));
			}
		});

		context.registerRequest(SQueueTemplateTransformFactory.class, new DiFactory<SQueueTemplateTransformFactory>() {
			public SQueueTemplateTransformFactory newInstance(@NotNull DiSession session) throws DiTransientException {
				return new SQueueTemplateTransformFactory(session.getInstance(RawQueueLocator.class));
			}
		});

		context.registerSingleton(SQueueFactory.class, new DiFactory<SQueueFactory>() {
			public SQueueFactory newInstance(@NotNull DiSession session) throws DiTransientException {
				return new SQueueFactory(session.getInstance(TransformLocator.class), session.getInstance(RawQueueLocator.class));
			}
		});
		return context;
	}
}
