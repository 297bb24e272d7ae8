/*
 * Tests two SAML single sign-on paths, SsoSaml and SsoSamlv2, against responses built and signed
 * in the test with the onelogin toolkit. The companion makes an identity-provider key pair once
 * with the JDK keytool. It writes a SAML response around a chosen user and issue time, signs it
 * and base64-encodes it, and fakes the servlet POST that carries the response. The tests check
 * that auth requests name the service provider and the consumer URL, and that a valid response
 * yields the user, the roles and the relay state. A wrong key, text changed after signing, or a
 * time outside the validity window is refused.
 */
package welmevia.shared.singlesignon

import com.onelogin.saml2.util.Constants
import com.onelogin.saml2.util.Util
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.collection.SMaps
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.servlet.http.HttpServletRequest

class SsoTest {
    companion object {
        /**
         * The response's Issuer, the consumer URL it is sent to, and the service provider id used
         * as its audience.
         */
        const val IDP = "https://idp.example.com/"
        const val ACS = "https://app.example.com/sso/acs"
        const val SP = "https://app.example.com/"

        /** The identity provider's key and certificate, made with the JDK's keytool. */
        val idp: Pair<PrivateKey, X509Certificate> by lazy {
            val store = File(Files.createTempDirectory("idp").toFile(), "idp.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            // inheritIO sends keytool's output to the test console.
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=idp.example.com", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path,
                "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor()
            // A nonzero exit code means no store was written.
            check(made == 0)
            val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
            // The key and certificate are read back with the same store password handed to
            // keytool.
            ks.getKey("idp", "secret".toCharArray()) as PrivateKey to ks.getCertificate("idp") as X509Certificate
        }

        /** A SAML response from the identity provider for ann@example.com, signed with [key], issued [at]. */
        fun response(key: PrivateKey = idp.first, user: String = "ann@example.com", at: Instant = Instant.now()): String {
            // Cutting to whole seconds keeps the printed instants free of fractions.
            val now = at.truncatedTo(ChronoUnit.SECONDS)
            // The window runs from one minute before issue to five minutes after. A response
            // issued an hour ago already passed NotOnOrAfter (now minus 3300 seconds), and one
            // issued an hour ahead has not reached NotBefore (now plus 3540 seconds).
            val (before, after) = now.minusSeconds(60) to now.plusSeconds(300)
            val xml = """<samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="_r1" Version="2.0" IssueInstant="$now" Destination="$ACS">
<saml:Issuer>$IDP</saml:Issuer><samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status>
<saml:Assertion ID="_a1" Version="2.0" IssueInstant="$now"><saml:Issuer>$IDP</saml:Issuer>
<saml:Subject><saml:NameID Format="${Constants.NAMEID_EMAIL_ADDRESS}">$user</saml:NameID>
<saml:SubjectConfirmation Method="urn:oasis:names:tc:SAML:2.0:cm:bearer"><saml:SubjectConfirmationData NotOnOrAfter="$after" Recipient="$ACS"/></saml:SubjectConfirmation></saml:Subject>
<saml:Conditions NotBefore="$before" NotOnOrAfter="$after"><saml:AudienceRestriction><saml:Audience>$SP</saml:Audience></saml:AudienceRestriction></saml:Conditions>
<saml:AuthnStatement AuthnInstant="$now" SessionIndex="_s1"><saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>
<saml:AttributeStatement><saml:Attribute Name="role"><saml:AttributeValue>admin</saml:AttributeValue><saml:AttributeValue>dev</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>
</saml:Assertion></samlp:Response>"""
            // The XML is signed with the given key, the identity provider's certificate goes
            // alongside, and RSA-SHA256 is the signing algorithm.
            return Util.base64encoder(Util.addSign(Util.loadXML(xml), key, idp.second, Constants.RSA_SHA256))
        }

        /**
         * The DER-encoded certificate in base64 is the form both checks receive.
         */
        fun certBase64(): String = Base64.getEncoder().encodeToString(idp.second.encoded)

        /** The POST of the identity provider's form to the assertion consumer URL. */
        fun post(samlResponse: String) = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletRequest::class.java)) { _, m, args ->
            when (m.name) {
                "getRequestURL" -> StringBuffer(ACS)
                "getParameterMap" -> mapOf("SAMLResponse" to arrayOf(samlResponse))
                "getParameter" -> if (args[0] == "SAMLResponse") samlResponse else null
                "getMethod" -> "POST"
                else -> null
            }
        } as HttpServletRequest
    }

    @Test
    fun `SsoSaml builds an auth request and checks a signed response`() {
        val sso = SsoSaml(SP, ACS)
        assertNotNull(sso.buildAuthRequest(IDP))
        // RelayState travels beside the response and comes back as relayData.
        val answer = sso.toAuthResponse(SMaps.map("SAMLResponse", response(), "RelayState", "/home"))
        assertTrue(answer.isValid(certBase64()))
        assertEquals("ann@example.com", answer.userId)
        assertEquals(listOf("admin", "dev"), answer.attributes["role"])
        assertEquals("/home", answer.relayData)
        assertTrue(answer.toDataString().contains("ann@example.com"))
    }

    @Test
    fun `SsoSamlv2 builds an auth request URL and checks a signed response`() {
        val sso = SsoSamlv2(SP, ACS, "", false)
        val url = sso.getSsoRequestUrl(IDP, IDP + "sso", certBase64(), "/home")
        assertTrue(url.startsWith(IDP + "sso?"), url)
        // The SAMLRequest parameter is URL-decoded, then base64-decoded and inflated, which undoes
        // the deflate encoding of the redirect URL.
        val request = Util.base64decodedInflated(Regex("SAMLRequest=([^&]+)").find(url)!!.groupValues[1].let { java.net.URLDecoder.decode(it, "UTF-8") })
        assertTrue(request.contains("AssertionConsumerServiceURL=\"$ACS\"") && request.contains(">$SP</saml:Issuer>"), request)
        assertTrue(url.contains("RelayState=%2Fhome"), url)

        val answer = sso.processResponse(IDP, IDP + "sso", certBase64(), post(response()))
        assertTrue(answer.authenticated)
        assertEquals("ann@example.com", answer.userId)
        assertEquals(listOf("admin", "dev"), answer.attributes["role"])
        // The built response holds no encrypted assertion.
        assertFalse(SsoSamlv2.Util.isResponseEncrypted(response()))
    }

    @Test
    fun `a response signed by another key, changed after signing, expired or not yet valid is refused`() {
        // A fresh key that does not match the certificate given to the check.
        val other = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        assertFalse(SsoSaml(SP, ACS).toAuthResponse(SMaps.map("SAMLResponse", response(other))).isValid(certBase64()))
        // The user is swapped after signing and the text is not signed again, so the signature no
        // longer matches it.
        val changed = Util.base64encoder(String(Base64.getDecoder().decode(response())).replace("ann@example.com", "eve@example.com"))
        assertFalse(SsoSaml(SP, ACS).toAuthResponse(SMaps.map("SAMLResponse", changed)).isValid(certBase64()))
        assertFalse(SsoSamlv2(SP, ACS, "", false).processResponse(IDP, IDP + "sso", certBase64(), post(changed)).authenticated)
        for (at in listOf(Instant.now().minusSeconds(3600), Instant.now().plusSeconds(3600))) {
            assertFalse(SsoSaml(SP, ACS).toAuthResponse(SMaps.map("SAMLResponse", response(at = at))).isValid(certBase64()), "issued $at")
        }
        // A map without SAMLResponse throws IllegalArgumentException instead of yielding an
        // invalid answer.
        assertThrows(IllegalArgumentException::class.java) { SsoSaml(SP, ACS).toAuthResponse(SMaps.map("RelayState", "/")) }
    }
}
