/*
 * Builds a dependency-injection context that offers an AWS Systems Manager client as a singleton.
 * The client's factory takes credentials from whatever AWSCredentialsProvider the session
 * supplies, and can be pointed at another server through a system property read each time the
 * factory runs.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagement
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagementClientBuilder

import welmevia.shared.di.DiContext
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import welmevia.shared.di.MutableDiContext

class AwsSsmDiContext {
    companion object {
        /** System property naming another SSM address (an SSM-compatible server). */
        const val ENDPOINT_PROPERTY = "aws.ssm.endpoint"

        @JvmStatic
        fun build(usage: String): DiContext {
            val context = MutableDiContext(AwsSsmDiContext::class.java, usage)
            context.registerSingleton(
                    AWSSimpleSystemsManagement::class.java, object : DiFactory<AWSSimpleSystemsManagement>() {
                override fun newInstance(session: DiSession): AWSSimpleSystemsManagement {
                    // The session must be able to resolve an AWSCredentialsProvider, or the client
                    // cannot be built.
                    val builder = AWSSimpleSystemsManagementClientBuilder.standard().withCredentials(
                            session.getInstance(AWSCredentialsProvider::class.java))
                    // The endpoint is used with a null signing region; when the property is unset
                    // the builder's default endpoint resolution applies.
                    System.getProperty(ENDPOINT_PROPERTY)?.let { builder.withEndpointConfiguration(EndpointConfiguration(it, null)) }
                    return builder.build()
                }
            })
            return context
        }
    }
}
