package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

// A certificate refused by a TLS usage rule; the message names the certificate's subject.
public class CertificateValidationException extends CertificateException {
    private static final long serialVersionUID = 1L;

    // The kind of refusal CertificateChecker reports: the certificate's usage does not fit.
    public static final int errorType = 1;

    public CertificateValidationException(String message, int type, X509Certificate cert) {
        super(cert == null ? message : message + ": " + cert.getSubjectX500Principal());
    }
}
