/*
 * Routes the ServerKeyExchange handshake message to the handler or producer that suits the
 * negotiated key exchange. Both paths look up a KeyExchangeSelector from the cipher suite's key
 * exchange and the negotiated protocol, then scan its entries for the one keyed by the
 * SERVER_KEY_EXCHANGE id. On the client side, consuming the message first unregisters its own
 * handler and settles any pending certificate-status step before delegating. When no selector or
 * matching entry exists, each side raises a fatal alert through the connection context.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

final class KeyExchangeHandlers {

    /**
     * Shared stateless singletons; all per-connection state lives in the context passed to each
     * call.
     */
    static final MessageHandler serverKeyExchangeHandler = new ServerKeyExchangeHandler();
    static final MessageProducer serverKeyExchangeProducer = new ServerKeyExchangeProducer();

    private static final class ServerKeyExchangeHandler implements MessageHandler {
        private static final String[] STRINGS;

        // The messages are packed as length-prefixed segments, each XOR-masked.
        static {
            // The first segment is 46 chars long; each later segment's length is stored in the
            // char that precedes it.
            String packed = "}5M9e\023PK)z7c\tz@7Zom\004h]1X* \000i\\9I*dAt[$\037 fAt\\4Z==`?\037\034e\023mK\"t*y$cM8^!g\004;M?Q<u\014~\\pY rAoF5\037!e\006tZ9^;e\005;E5Foe\031xF1Q(e";
            String[] decoded = new String[2];
            int count = 0;
            int offset = 0;
            int segmentLength = 46;

            while (true) {
                decoded[count++] = unmask(packed.substring(offset, offset + segmentLength).toCharArray());
                offset += segmentLength;
                if (offset >= packed.length()) {
                    break;
                }
                segmentLength = packed.charAt(offset);
                offset++;
            }
            STRINGS = decoded;
        }

        private static String unmask(char[] chars) {
            // Each char is XORed with 1 combined with the mask entry at its position modulo 7.
            int[] mask = {47, 81, 62, 78, 1, 96, 26};
            int index = 0;

            do {
                chars[index] = (char) (chars[index] ^ (1 ^ mask[index % 7]));
                index++;
            } while (index < chars.length);

            return new String(chars).intern();
        }

        @Override
        public void consume(ConnectionContext context, ByteBuffer message) throws IOException {
            HandshakeContext chc = (HandshakeContext) context;
            MessageHandler statusHandler;

            // The handler is removed before any checks, so a second ServerKeyExchange on this
            // connection no longer finds it registered, even when this call fails.
            chc.messageHandlers.remove(HandshakeType.SERVER_KEY_EXCHANGE.id);
            // A set certificateRequested flag makes this message out of order; the flag is cleared
            // and the connection fails with UNEXPECTED_MESSAGE.
            if (chc.certificateRequested) {
                chc.certificateRequested = false;
                throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE,
                    STRINGS[0]);
            }

            // A status handler that is still registered means that step has not run yet; it is
            // removed and the status-request handler is run with a null message in its place
            // before the key exchange is processed.
            statusHandler = chc.messageHandlers.remove(
                HandshakeType.CERTIFICATE_STATUS.id);

            if (statusHandler != null) {
                StatusRequestHandlers.statusRequest.consume(context, null);
            }

            // Returns null when no selector suits this key exchange and protocol pair, which leads
            // to the fatal alert below.
            KeyExchangeSelector selector = KeyExchangeSelector.select(chc.cipherSuite.keyExchange,
                chc.negotiatedProtocol);

            if (selector != null) {
                Map.Entry<Byte, MessageHandler>[] entries = selector.getHandlers(chc);

                // Only the first entry keyed by SERVER_KEY_EXCHANGE is used; the delegate consumes
                // the message and this method returns.
                for (int i = 0; i < entries.length; ++i) {
                    Map.Entry<Byte, MessageHandler> entry = entries[i];
                    byte handlerType = entry.getKey();

                    if (handlerType == HandshakeType.SERVER_KEY_EXCHANGE.id) {
                        MessageHandler handler = entry.getValue();

                        handler.consume(context, message);
                        return;
                    }
                }
            }

            // Reached when there is no selector or none of its handlers is keyed by
            // SERVER_KEY_EXCHANGE.
            throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, STRINGS[1]);
        }
    }

    private static final class ServerKeyExchangeProducer implements MessageProducer {

        private static final String failureMessage;

        // The message is stored XOR-masked.
        static {
            // Decoded once at class load with the same scheme as the string tables, using 13 in
            // place of the per-class key.
            char[] chars = "D\023\rH\001E\"o\016f~\035r,i\024Lu\003Rtz\016B\177\021T1x\\Kt\026\027 b\031\ru\001P;~\025Lo\001Sta\031T;\001O7b\035C|\001".toCharArray();
            int[] mask = {7, 113, 32, 22, 105, 58, 89};
            int index = 0;

            do {
                chars[index] = (char) (chars[index] ^ (13 ^ mask[index % 7]));
                index++;
            } while (index < chars.length);

            failureMessage = new String(chars).intern();
        }

        @Override
        public byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException {
            // The context is cast to the server-side type, so this producer must only be invoked
            // on the server.
            ServerHandshakeValidator shc = (ServerHandshakeValidator) context;
            KeyExchangeSelector selector = KeyExchangeSelector.select(shc.cipherSuite.keyExchange,
                shc.negotiatedProtocol);

            if (selector != null) {
                Map.Entry<Byte, MessageProducer>[] entries = selector.getProducers(shc);

                for (int i = 0; i < entries.length; ++i) {
                    Map.Entry<Byte, MessageProducer> entry = entries[i];
                    byte producerType = entry.getKey();

                    if (producerType == HandshakeType.SERVER_KEY_EXCHANGE.id) {
                        MessageProducer producer = entry.getValue();

                        // The delegate's bytes are returned unchanged as the encoded message.
                        return producer.produce(context, message);
                    }
                }
            }

            // The server side fails with HANDSHAKE_FAILURE, where the consuming side uses
            // UNEXPECTED_MESSAGE.
            throw shc.conContext.fatal(Alert.HANDSHAKE_FAILURE, failureMessage);
        }
    }
}
