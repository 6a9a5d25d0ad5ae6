package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Told of each chain that CertificateChecker has accepted.
interface ValidationListener {
    List<ValidationListener> listeners = new CopyOnWriteArrayList<>();

    void certificateChecked(String variant, X509Certificate[] chain);
}
