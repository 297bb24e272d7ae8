/*
 * Checks two things. One is the SSM client that AwsSsmDiContext builds, pointed at a local SSM
 * server through a system property. The other is LambdaFnContext's parsed JSON together with its
 * base64 form.
 */
package welmevia.shared.aws

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagement
import com.amazonaws.services.simplesystemsmanagement.model.GetParameterRequest
import com.amazonaws.services.simplesystemsmanagement.model.ParameterNotFoundException
import com.amazonaws.services.simplesystemsmanagement.model.PutParameterRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.ssm.SsmStandIn
import welmevia.shared.aws.lambda.LambdaFnContext
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import java.util.Base64

class AwsSsmLambdaTest {
    @Test
    fun `the SSM context's client reads parameters`() {
        val standIn = SsmStandIn()
        // The endpoint property is cleared and the server stopped in finally, so later tests are
        // not pointed at a stopped server.
        System.setProperty(AwsSsmDiContext.ENDPOINT_PROPERTY, "http://localhost:${standIn.start(0)}")
        try {
            val context = AwsSsmDiContext.build("ssm-test").apply {
                // Registers the local credentials as a singleton so the context can build its SSM
                // client with them.
                registerSingleton(AWSCredentialsProvider::class.java, object : DiFactory<AWSCredentialsProvider>() {
                    override fun newInstance(session: DiSession) = LocalAws.credentials
                })
            }
            val ssm = context.get(null, AWSSimpleSystemsManagement::class.java)
            ssm.putParameter(PutParameterRequest().withName("/app/db/url").withValue("jdbc:x").withType("String"))
            val parameter = ssm.getParameter(GetParameterRequest().withName("/app/db/url")).parameter
            // A parameter's first put gives it version 1.
            assertEquals("jdbc:x" to 1L, parameter.value to parameter.version)
            // A name that was never put makes getParameter throw ParameterNotFoundException.
            assertThrows<ParameterNotFoundException> { ssm.getParameter(GetParameterRequest().withName("/app/none")) }
        } finally {
            System.clearProperty(AwsSsmDiContext.ENDPOINT_PROPERTY)
            standIn.stop()
        }
    }

    @Test
    fun `a Lambda context is built from JSON and carried base64-encoded`() {
        val text = """{"client":{"app":"downloader"},"custom":{"user":"ü"}}"""
        val context = LambdaFnContext.from(text)
        // The base64 form decodes back to the exact input text, the non-ASCII ü included.
        assertEquals(text, String(Base64.getDecoder().decode(context.base64EncodedString)))
        assertEquals("ü", context.json["custom"]["user"].asString())
        // Building from the parsed JSON gives the same encoding as building from the text.
        assertEquals(context.base64EncodedString, LambdaFnContext.from(context.json).base64EncodedString)
    }
}
