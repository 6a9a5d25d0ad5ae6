package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

final class KeyExchangeHandlers {

    static final MessageHandler serverKeyExchangeHandler = new ServerKeyExchangeHandler();
    static final MessageProducer serverKeyExchangeProducer = new ServerKeyExchangeProducer();

    private static final class ServerKeyExchangeHandler implements MessageHandler {
        private static final String[] STRINGS;

        // The messages are packed as length-prefixed segments, each XOR-masked.
        static {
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
            int[] mask = {47, 81, 62, 78, 1, 96, 26};
            int index = 0;

            do {
                chars[index] = (char) (chars[index] ^ (1 ^ mask[index % 7]));
                index++;
            } while (index < chars.length);

            return new String(chars).intern();
        }

        @Override
        public void consume(ConnectionContext message, ByteBuffer byteBuffer) throws IOException {
            HandshakeContext context = (HandshakeContext) message;
            MessageHandler statusHandler;

            context.messageHandlers.remove(HandshakeType.SERVER_KEY_EXCHANGE.id);
            if (context.serverKeyExchangePending) {
                context.serverKeyExchangePending = false;
                throw context.conContext.fatal(Alert.UNEXPECTED_MESSAGE,
                    STRINGS[0]);
            }

            statusHandler = context.messageHandlers.remove(
                HandshakeType.CERTIFICATE_STATUS.id);

            if (statusHandler != null) {
                StatusRequestHandlers.statusRequest.consume(message, null);
            }

            KeyExchangeSelector selector = KeyExchangeSelector.select(context.cipherSuite.keyExchange,
                context.negotiatedProtocol);

            if (selector != null) {
                Map.Entry[] entries = selector.getHandlers(context);

                for (int i = 0; i < entries.length; ++i) {
                    Map.Entry entry = entries[i];
                    byte handlerType = ((Byte) entry.getKey()).byteValue();

                    if (handlerType == HandshakeType.SERVER_KEY_EXCHANGE.id) {
                        MessageHandler handler = (MessageHandler) entry.getValue();

                        handler.consume(message, byteBuffer);
                        return;
                    }
                }
            }

            throw context.conContext.fatal(Alert.UNEXPECTED_MESSAGE, STRINGS[1]);
        }
    }

    private static final class ServerKeyExchangeProducer implements MessageProducer {

        private static final String failureMessage;

        // The message is stored XOR-masked.
        static {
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
        public byte[] produce(ConnectionContext message, HandshakeType.HandshakeMessage message2) throws IOException {
            ServerHandshakeValidator instance3 = (ServerHandshakeValidator) message;
            KeyExchangeSelector selector = KeyExchangeSelector.select(instance3.cipherSuite.keyExchange,
                instance3.negotiatedProtocol);

            if (selector != null) {
                Map.Entry[] entries = selector.getProducers(instance3);

                for (int i = 0; i < entries.length; ++i) {
                    Map.Entry entry = entries[i];
                    byte producerType = ((Byte) entry.getKey()).byteValue();

                    if (producerType == HandshakeType.SERVER_KEY_EXCHANGE.id) {
                        MessageProducer producer = (MessageProducer) entry.getValue();

                        return producer.produce(message, message2);
                    }
                }
            }

            throw instance3.conContext.fatal(Alert.HANDSHAKE_FAILURE, failureMessage);
        }
    }
}
