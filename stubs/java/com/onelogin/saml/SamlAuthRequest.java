/*
 * Stand-in for com.onelogin.saml.SamlAuthRequest (OneLogin's old java-saml 1.x API, which no package
 * registry serves). Written from the project's caller (singlesignon.SsoSaml), with only the members
 * it uses: a builder holding the values of a SAML AuthnRequest (issuer app name, requested NameID
 * format, assertion consumer URL, identity provider URL), the format taken from java-saml 2's
 * constants.
 */
package com.onelogin.saml;

import com.onelogin.saml2.util.Constants;

public class SamlAuthRequest {
    private String appName;
    private String nameIdFormat;
    private String appResponseUrl;
    private String identityServerUrl;

    public SamlAuthRequest() {
    }

    /** The issuer of the request (the service provider's entity id). */
    public SamlAuthRequest withAppName(String appName) {
        this.appName = appName;
        return this;
    }

    /** Asks for an e-mail address as the NameID. */
    public SamlAuthRequest withNamedIdFormatEmail() {
        this.nameIdFormat = Constants.NAMEID_EMAIL_ADDRESS;
        return this;
    }

    /** Where the identity provider posts its response (assertion consumer service URL). */
    public SamlAuthRequest withAppResponseUrl(String appResponseUrl) {
        this.appResponseUrl = appResponseUrl;
        return this;
    }

    /** The identity provider's single sign-on URL the request goes to. */
    public SamlAuthRequest withIdentityServerUrl(String identityServerUrl) {
        this.identityServerUrl = identityServerUrl;
        return this;
    }
}
