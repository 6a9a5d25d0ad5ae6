package com.ibm.jsse2;

import javax.net.ssl.SSLEngine;

// The SSLEngine type KeyStoreKeyManager tests for. This provider drives TLS over SSLSocket
// only: SSLContextConfig.engineCreateSSLEngine throws UnsupportedOperationException.
abstract class JsseEngine extends SSLEngine {
    TransportContext context;
}
