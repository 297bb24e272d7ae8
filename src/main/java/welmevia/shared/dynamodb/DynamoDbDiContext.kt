/*
 * Builds the dependency-injection context that wires up DynamoDb. It registers a shared table-name
 * set, a table-name transform filled from configuration, a DyContext made from the transformer and
 * that transform, and a driver whose endpoint comes from a system property. The DynamoDb factory
 * draws all four from the session, so every instance built through this context shares one
 * knownTables set.
 */
package welmevia.shared.dynamodb

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import welmevia.shared.collection.ConcurrentHashSet
import welmevia.shared.config.ConfigSet
import welmevia.shared.di.DiContext
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import welmevia.shared.di.MutableDiContext
import welmevia.shared.transform.Transformer

object DynamoDbDiContext {

    /**
     * Config key whose map entries become the starts-with prefix rules of the table-name
     * transform.
     */
    val KEY_DYNAMODB_PREFIX = "dynamodb.prefix"

    /** System property naming another DynamoDB address (a DynamoDB-compatible server); unset, AWS. */
    const val ENDPOINT_PROPERTY = "aws.dynamodb.endpoint"

    @JvmStatic fun build(usage: String): DiContext {

        val context = MutableDiContext(DynamoDbDiContext::class.java)

        // DynamoDB related
        context.registerInstance("knownTables", ConcurrentHashSet<String>(20))

        context.registerSingleton(DyTableNameTransform::class.java, object : DiFactory<DyTableNameTransform>() {

            override fun newInstance(session: DiSession): DyTableNameTransform {

                val transform = DyStartsWithTableNameTransform()

                // Without a ConfigSet in the session, the transform is returned with no prefix
                // rules.
                val config = session.tryInstance(ConfigSet::class.java)

                if (config != null) {

                    val dynamoDbPrefixes = config.extractMap(KEY_DYNAMODB_PREFIX)
                    // Each entry goes to addStartsWithToPrefix as its key and its prefix value.
                    for ((key, value) in dynamoDbPrefixes) {
                        transform.addStartsWithToPrefix(key, value)
                    }

                }

                return transform
            }


        })


        context.registerRequest(DyContext::class.java, object : DiFactory<DyContext>() {
            override fun newInstance(session: DiSession): DyContext {
                return DyContext(session.getInstance(Transformer::class.java),
                                 session.getInstance(DyTableNameTransform::class.java))
            }

        })
        context.registerRequest(DynamoDb::class.java, object : DiFactory<DynamoDb>() {
            override fun newInstance(session: DiSession): DynamoDb {

                // The unchecked cast relies on "knownTables" being the ConcurrentHashSet<String>
                // registered above.
                return DynamoDb(session.getInstance(Transformer::class.java), session.getInstance(DynamoDbDriver::class.java),
                                session.getInstance("knownTables", MutableSet::class.java) as MutableSet<String>,
                                session.getInstance(DyContext::class.java))

            }
        })

        context.registerSingleton(DynamoDbDriver::class.java, object : DiFactory<DynamoDbDriver>() {
            override fun newInstance(session: DiSession): DynamoDbDriver {

                val awsCredsProvider = session.getInstance(AWSCredentialsProvider::class.java)

                // With the property unset, the production driver for US_EAST_1 is used; otherwise
                // the client targets that endpoint and uses us-east-1 as its signing region.
                val endpoint = System.getProperty(ENDPOINT_PROPERTY)
                        ?: return DynamoDbDriver.toProd(awsCredsProvider, Regions.US_EAST_1)
                return DynamoDbDriver(AmazonDynamoDBClient.builder().withCredentials(awsCredsProvider)
                        .withEndpointConfiguration(AwsClientBuilder.EndpointConfiguration(endpoint, Regions.US_EAST_1.getName()))
                        .build())
            }


        })

        return context

    }


}
