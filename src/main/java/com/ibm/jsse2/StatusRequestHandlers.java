package com.ibm.jsse2;

import java.util.Collections;

// The CertificateStatus message (RFC 6066 section 8). This side never asks for OCSP stapling,
// so the message only comes unsolicited; its OCSP response is kept with the session.
final class StatusRequestHandlers {
    private static final int OCSP = 1;

    private StatusRequestHandlers() {
    }

    static final MessageHandler statusRequest = (context, message) -> {
        if (message == null) {
            return;
        }
        HandshakeBase hb = (HandshakeBase) context;
        int statusType = HandshakeCodec.getInt8(message);
        if (statusType != OCSP) {
            throw hb.conContext.fatal(Alert.ILLEGAL_PARAMETER, "Unsupported certificate status type: " + statusType);
        }
        byte[] response = HandshakeCodec.getBytes24(message);
        if (response.length == 0 || message.hasRemaining()) {
            throw hb.conContext.fatal(Alert.DECODE_ERROR, "Invalid CertificateStatus message");
        }
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("Consuming CertificateStatus message, OCSP response of " + response.length + " bytes");
        }
        if (hb.handshakeSession != null) {
            hb.handshakeSession.setStatusResponses(Collections.singletonList(response));
        }
    };
}
