/*
 * Builds SAML 2.0 service-provider settings, turns them into a sign-on redirect URL, and validates
 * the identity provider's reply. Every public call rebuilds its settings: getBaseSettings supplies
 * the service-provider fields from the constructor, then buildAuthSettings adds the three IdP
 * values passed in, so one instance can serve several identity providers. Each flow builds its own
 * Auth from those settings.
 */
package welmevia.shared.singlesignon

import com.onelogin.saml2.Auth
import com.onelogin.saml2.authn.AuthnRequest
import com.onelogin.saml2.exception.ValidationError
import com.onelogin.saml2.settings.SettingsBuilder
import com.onelogin.saml2.util.Constants
import welmevia.shared.util.Url
import java.nio.charset.StandardCharsets
import javax.servlet.http.HttpServletRequest
import org.w3c.dom.Document

/**
 * Each extension hands one IdP key to fromValues and returns the builder it gets back, so they can
 * be chained.
 */
fun SettingsBuilder.withIpdEntityId(entityId: String): SettingsBuilder {
    return fromValues(mapOf("onelogin.saml2.idp.entityid" to entityId))
}

fun SettingsBuilder.withIdpCert(cert: String): SettingsBuilder {
    return fromValues(mapOf("onelogin.saml2.idp.x509cert" to cert))
}

fun SettingsBuilder.withIpdUrl(serverUrl: String): SettingsBuilder {
    return fromValues(mapOf("onelogin.saml2.idp.single_sign_on_service.url" to serverUrl))
}


class SsoSamlv2(private val entityId: String, private val acsUrl: String, private val privateKey: String, private val debugEnabled: Boolean) {

    private fun getBaseSettings(): SettingsBuilder {

        val settings: HashMap<String, Any> = hashMapOf()
        settings["onelogin.saml2.strict"] = "true"
        settings["onelogin.saml2.debug"] = debugEnabled

        settings["onelogin.saml2.security.want_xml_validation"] = "false"

        settings["onelogin.saml2.sp.entityid"] = entityId

        settings["onelogin.saml2.sp.assertion_consumer_service.url"] = acsUrl

        // An empty key is left out entirely rather than stored as an empty value.
        if (privateKey.isNotEmpty()) {
            settings["onelogin.saml2.sp.privatekey"] = privateKey
        }

        // Additional Information
        settings["onelogin.saml2.organization.name"] = "Northwind Media"
        settings["onelogin.saml2.organization.displayname"] = "Northwind Media / Northwind Labs"
        settings["onelogin.saml2.organization.url"] = "http://www.northwind.example"
        settings["onelogin.saml2.organization.lang"] = "en"
        settings["onelogin.saml2.contacts.support.given_name"] = "Northwind Support"
        settings["onelogin.saml2.contacts.support.email_address"] = "support@northwind.example"
        settings["onelogin.saml2.contacts.technical.given_name"] = "Northwind Technical Support"
        settings["onelogin.saml2.contacts.technical.email_address"] = "support@northwind.example"

        return SettingsBuilder().fromValues(settings)
    }

    /**
     * Both flows use this, so the URL and the response check share identical settings; note the
     * IdP argument order differs from the callers'.
     */
    fun buildAuthSettings(idpUrl: String, idpEntityId: String, idpCert: String): SettingsBuilder {
        return getBaseSettings()
                .withIpdUrl(idpUrl)
                .withIpdEntityId(idpEntityId)
                .withIdpCert(idpCert)
    }

    fun getSsoRequestUrl(idpEntityId: String, idpUrl: String, idpCert: String, relayState: String?): String {
        val settingsBuilder = buildAuthSettings(idpUrl, idpEntityId, idpCert)

        val settings = settingsBuilder.build()
        val authenticationRequest = AuthnRequest(settings, false, false, true)
        val samlRequest = authenticationRequest.encodedAuthnRequest

        val parameters: HashMap<String, String> = hashMapOf()
        parameters["SAMLRequest"] = samlRequest

        // Null and "" both leave RelayState out of the query.
        if (relayState != null && relayState.isNotEmpty()) {
            parameters["RelayState"] = relayState
        }

        // With no servlet request, this Auth only supplies the sign-on URL and, when needed, the
        // signature.
        val auth = Auth(settings, null, null)
        val ssoUrl = auth.ssOurl

        // The signature covers SAMLRequest, RelayState and SigAlg, so none of them may change
        // after this block.
        if (settings.authnRequestsSigned) {
            val sigAlg = settings.signatureAlgorithm
            val signature = auth.buildRequestSignature(samlRequest, relayState, sigAlg)
            parameters["SigAlg"] = sigAlg
            parameters["Signature"] = signature
        }

        val requestUrl = Url(ssoUrl).addParameters(parameters).toString()

        return requestUrl
    }

    fun processResponse(idpEntityId: String, idpUrl: String, idpCert: String, request: HttpServletRequest) : SsoSamlv2Response {

        val settingsBuilder = buildAuthSettings(idpUrl, idpEntityId, idpCert)
        // Passing the servlet request lets Auth read the posted SAMLResponse; processResponse then
        // validates it and may throw on malformed input.
        val auth = Auth(settingsBuilder.build(), request, null)

        auth.processResponse()

        // False when validation recorded errors, so check it before trusting userId or attributes.
        val authenticated = auth.isAuthenticated

        // User ID is the name id, empty when missing
        val userId = auth.nameId ?: ""

        // User attributes
        val attributes = auth.attributes

        return SsoSamlv2Response(authenticated, userId, attributes)
    }

    object Util {
        /**
         * Decodes base64, parses the XML and reports whether any EncryptedAssertion exists in the
         * SAML assertion namespace; a response wrapping its assertion that way gives true, a plain
         * Assertion gives false.
         */
        fun isResponseEncrypted(base64EncodedResponse: String): Boolean {
            val samlResponseString = String(com.onelogin.saml2.util.Util.base64decoder(base64EncodedResponse), StandardCharsets.UTF_8)
            val xmlDocument: Document? = com.onelogin.saml2.util.Util.loadXML(samlResponseString)

            // Unparsable XML gives no document and becomes a ValidationError, not false.
            if (xmlDocument != null) {
                val nodes = xmlDocument.getElementsByTagNameNS(Constants.NS_SAML, "EncryptedAssertion")
                return nodes.length != 0
            }
            else throw ValidationError("SAML Response could not be processed", ValidationError.INVALID_XML_FORMAT)
        }
    }

    companion object {
        const val TYPE_ID = "saml"
    }

}
