/*
 * Stand-in for com.onelogin.saml.Certificate (OneLogin's old java-saml 1.x API, which no package
 * registry serves). Written from the project's caller (singlesignon.SsoSamlResponse), with only the
 * member it uses: the identity provider's X.509 certificate, loaded from base64 text (bare or PEM)
 * by java-saml 2's Util.loadCert, which hands it to the JDK's CertificateFactory.
 */
package com.onelogin.saml;

import com.onelogin.saml2.util.Util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class Certificate {
    private final X509Certificate x509;

    private Certificate(X509Certificate x509) {
        this.x509 = x509;
    }

    /** A certificate that cannot be read throws CertificateException. */
    public static Certificate loadBase64(String certDataBase64) throws CertificateException {
        final X509Certificate x509 = Util.loadCert(certDataBase64);
        if (x509 == null) {
            throw new CertificateException("Not an X.509 certificate");
        }
        return new Certificate(x509);
    }

    X509Certificate getX509() {
        return x509;
    }
}
