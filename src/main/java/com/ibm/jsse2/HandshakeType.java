/*
 * Lists the handshake message types and maps each to the handler that consumes it. begin() drives
 * a handshake: a client first sends its ClientHello, then each incoming message is dispatched
 * through the handlers registered in HandshakeBase.messageHandlers. Each handler is removed before
 * it runs, and the loop ends once no handler is left, as after the Finished consumer clears the
 * map.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

// The handshake message types, each with the consumer of its message.
enum HandshakeType implements MessageHandler {
    HELLO_REQUEST((byte) 0, "hello_request"),
    CLIENT_HELLO((byte) 1, "client_hello"),
    SERVER_HELLO((byte) 2, "server_hello"),
    CERTIFICATE((byte) 11, "certificate"),
    SERVER_KEY_EXCHANGE((byte) 12, "server_key_exchange"),
    CERTIFICATE_REQUEST((byte) 13, "certificate_request"),
    SERVER_HELLO_DONE((byte) 14, "server_hello_done"),
    CERTIFICATE_VERIFY((byte) 15, "certificate_verify"),
    CLIENT_KEY_EXCHANGE((byte) 16, "client_key_exchange"),
    FINISHED((byte) 20, "finished"),
    CERTIFICATE_STATUS((byte) 22, "certificate_status");

    final byte id;
    final String name;

    HandshakeType(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Linear search; an unknown id gives null.
     */
    static HandshakeType valueOf(byte id) {
        for (HandshakeType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    // The consumer of this message type, on whichever side receives it.
    MessageHandler consumer() {
        switch (this) {
            case CLIENT_HELLO:
                return ClientHello.consumer;
            case SERVER_HELLO:
                return ServerHello.consumer;
            case CERTIFICATE:
                return CertificateMessage.consumer;
            case SERVER_KEY_EXCHANGE:
                return KeyExchangeHandlers.serverKeyExchangeHandler;
            case CERTIFICATE_REQUEST:
                return CertificateRequest.consumer;
            case SERVER_HELLO_DONE:
                return ServerHello.doneConsumer;
            case CERTIFICATE_VERIFY:
                return CertificateVerify.consumer;
            case CLIENT_KEY_EXCHANGE:
                return ClientKeyExchange.consumer;
            case FINISHED:
                return Finished.consumer;
            default:
                return null;
        }
    }

    @Override
    public void consume(ConnectionContext context, ByteBuffer message) throws IOException {
        consumer().consume(context, message);
    }

    // Runs a handshake: a client starts with its ClientHello; then each received
    // message goes to the handler registered for its type, until none is expected.
    static void begin(HandshakeBase handshaker) throws IOException {
        // Only a client speaks first; a server waits for a ClientHello through a handler
        // registered before this loop.
        if (handshaker.protocolConfig.useClientMode) {
            ClientHello.producer.produce(handshaker, null);
        }
        while (!handshaker.messageHandlers.isEmpty()) {
            ByteBuffer message = handshaker.conContext.readHandshakeMessage();
            // The four-byte header: a type byte, then a 24-bit length, which is read and dropped
            // because the body is the rest of the buffer.
            byte typeId = message.get();
            HandshakeCodec.getInt24(message);
            HandshakeType type = valueOf(typeId);
            // Looked up by id among the expected handlers only, so a known type that is not
            // expected now is refused as unexpected.
            MessageHandler handler = handshaker.messageHandlers.get(typeId);
            if (handler == null) {
                throw handshaker.conContext.fatal(Alert.UNEXPECTED_MESSAGE,
                        "Unexpected handshake message: " + (type != null ? type.name : Byte.toString(typeId)));
            }
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("Consuming " + type.name + " handshake message");
            }
            // Removed before the call so that the handler can register the handlers of the next
            // messages, including one for its own type.
            handshaker.messageHandlers.remove(typeId);
            // slice() gives the handler a buffer that starts at the body.
            handler.consume(handshaker, message.slice());
        }
    }

    // A handshake message: its type, body length and body; write() adds the
    // four-byte header that send() leaves out.
    abstract static class HandshakeMessage {
        final HandshakeBase handshakeContext;

        HandshakeMessage(HandshakeBase handshakeContext) {
            this.handshakeContext = handshakeContext;
        }

        abstract HandshakeType handshakeType();

        abstract int messageLength();

        abstract void send(HandshakeOutput output) throws IOException;

        /**
         * Type byte and 24-bit length first, so messageLength() must equal the number of bytes
         * that send() writes.
         */
        void write(HandshakeOutput output) throws IOException {
            output.putInt8(handshakeType().id);
            output.putInt24(messageLength());
            send(output);
        }
    }
}
