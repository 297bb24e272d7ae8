/*
 * Builds SAML authentication requests from the app URL and the response URL, and turns posted HTTP
 * form data into a SsoSamlResponse.
 */
package welmevia.shared.singlesignon

import com.onelogin.saml.SamlAuthRequest
import com.onelogin.saml.SamlAuthResponse

import welmevia.shared.collection.SMap

class SsoSaml(val appUrl: String,
               val authResponseUrl: String){

    fun buildAuthRequest(identityServerUrl: String): SamlAuthRequest = SamlAuthRequest()
            .withAppName(appUrl).withNamedIdFormatEmail()
            .withAppResponseUrl(authResponseUrl)
            .withIdentityServerUrl(identityServerUrl)

    @Throws(Throwable::class)
    fun toAuthResponse(httpData: SMap) : SsoSamlResponse {
        // SAMLResponse must be present and holds Base64-encoded XML, which fromXmlBase64 parses;
        // RelayState is optional and defaults to empty text.
        val responseData = httpData.getRaw("SAMLResponse")?.toString()
                ?: throw IllegalArgumentException("Missing SAMLResponse")
        val relayData = httpData.getRaw("RelayState")?.toString() ?: ""

        val samlResponse = SamlAuthResponse.fromXmlBase64(responseData)
        return SsoSamlResponse(samlResponse, relayData)
    }

    companion object {
        const val TYPE_ID = "saml"
    }
}
