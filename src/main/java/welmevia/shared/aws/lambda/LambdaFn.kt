/*
 * Calls an AWS Lambda function by name, sending a JSON payload and an encoded client context, and
 * parses the JSON response into LambdaFnData.
 */
package welmevia.shared.aws.lambda

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.services.lambda.AWSLambdaClientBuilder
import com.amazonaws.services.lambda.model.InvokeRequest

class LambdaFn(val provider:AWSCredentialsProvider, val name:String) {

    fun invoke(data:LambdaFnData,context:LambdaFnContext):LambdaFnData {
        val request =
            InvokeRequest().withFunctionName(name).withClientContext(context.base64EncodedString).withPayload(data.jsonString)

        val client =
            AWSLambdaClientBuilder.standard().withCredentials(provider).build()

        // The client is created for each call and shut down in finally, even when invoke throws.
        try {
            val result = client.invoke(request)
            return LambdaFnData.from(result.payload)
        } finally {
            client.shutdown()
        }
    }

}
