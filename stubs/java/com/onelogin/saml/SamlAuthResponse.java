/*
 * Stand-in for com.onelogin.saml.SamlAuthResponse (OneLogin's old java-saml 1.x API, which no
 * package registry serves). Written from the project's callers (singlesignon.SsoSaml,
 * SsoSamlResponse), with only the members they use. It hands the work on to java-saml 2's
 * SamlResponse: reading the NameID and attributes, and checking the response in java-saml's
 * non-strict mode (status Success, one assertion, and the XML signature of the Response or
 * Assertion against the given certificate, which java-saml checks with Apache Santuario), then the
 * assertion's NotBefore and NotOnOrAfter times, which java-saml checks only in strict mode.
 */
package com.onelogin.saml;

import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.exception.ValidationError;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.onelogin.saml2.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SamlAuthResponse {
    private final String xmlBase64;
    private final SamlResponse response;

    private SamlAuthResponse(String xmlBase64, SamlResponse response) {
        this.xmlBase64 = xmlBase64;
        this.response = response;
    }

    /** Reads a base64 SAMLResponse as posted by the identity provider; its signature is not checked here. */
    public static SamlAuthResponse fromXmlBase64(String xmlBase64) throws Exception {
        return new SamlAuthResponse(xmlBase64, new SamlResponse(settings(null), null, xmlBase64));
    }

    /** The subject's NameID, or null when the response has none. */
    public String getNameId() throws Exception {
        return response.getNameId();
    }

    /** Each attribute's name with its values. */
    public Map<String, List<String>> getAttributes() throws Exception {
        return response.getAttributes();
    }

    /** The response's XML text. */
    public String toDataString() {
        return new String(Util.base64decoder(xmlBase64), StandardCharsets.UTF_8);
    }

    /**
     * True when the response is signed by the given certificate's key, is otherwise valid and is
     * inside its assertion's time window.
     */
    public boolean isValid(Certificate certificate) throws Exception {
        // java-saml needs the URL the response was posted to; only its strict mode compares it, so
        // the response's own Destination is given (HTTP-POST binding requires it on signed
        // responses).
        final String destination = Util.loadXML(toDataString()).getDocumentElement().getAttribute("Destination");
        final SamlResponse checked = new SamlResponse(settings(certificate), destination, xmlBase64);
        try {
            return checked.isValid() && checked.validateTimestamps();
        } catch (ValidationError e) {
            return false;
        }
    }

    private static Saml2Settings settings(Certificate certificate) {
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put(SettingsBuilder.STRICT_PROPERTY_KEY, false);
        values.put(SettingsBuilder.SECURITY_WANT_NAMEID, false);
        if (certificate != null) {
            values.put(SettingsBuilder.IDP_X509CERT_PROPERTY_KEY, Util.convertToPem(certificate.getX509()));
        }
        return new SettingsBuilder().fromValues(values).build();
    }
}
