package com.ibm.jsse2;

import javax.net.ssl.SSLEngine;

// SKELETON: the SSLEngine type KeyStoreKeyManager tests for.
abstract class JsseEngine extends SSLEngine {
    Cipher2 context;
}
