/*
 * Wraps a parsed SAML response together with its relay state, exposing the name ID as userId
 * (empty when absent), its attributes, and a validity check against a Base64 certificate.
 */
package welmevia.shared.singlesignon

import com.onelogin.saml.Certificate
import com.onelogin.saml.SamlAuthResponse

class SsoSamlResponse(val response: SamlAuthResponse,
                      val relayData: String) {
    val userId: String
        @Throws(Exception::class)
        get() = response.nameId ?: ""

    fun toDataString() = response.toDataString()

    @Throws(Exception::class)
    fun isValid(certDataBase64: String) : Boolean {
        val certificate = Certificate.loadBase64(certDataBase64)
        return response.isValid(certificate)
    }

    val attributes: Map<String, List<String>>
        get() = response.attributes
}
