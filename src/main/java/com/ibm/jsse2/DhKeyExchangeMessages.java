/*
 * Builds and parses the finite-field Diffie-Hellman ServerKeyExchange handshake message. On the
 * server, the producer builds a DhServerKeyExchange from the DH possession and optional X509
 * possession found in the handshake context, signs it when a certificate key is present, and
 * writes it to the handshake output. On the client, the consumer parses the same wire layout,
 * validates the DH public value and verifies the signature against the peer's X509 credentials. It
 * then rebuilds a DHPublicKey, checks it against the algorithm constraints and records it as
 * DhCredentials for later key agreement. Both sides hash the same byte sequence into the
 * signature: client random, server random, then the three length-prefixed DH values.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Holds the two shared handler singletons and the helper that fills each nested class's STRINGS
 * table once, during static initialisation.
 */
final class DhKeyExchangeMessages
{
    /**
     * Single stateless instance; all per-connection state arrives through the ConnectionContext
     * passed to consume.
     */
    static final MessageHandler consumer = new DhKeyExchangeConsumer();
    static final MessageProducer producer = new DhKeyExchangeProducer();

    /**
     * Decodes length-prefixed, XOR-masked strings from {@code data} into {@code target},
     * starting at {@code index}. Returns the next free index.
     */
    private static int unpackStrings(final String[] target, int index, final String data, final int firstLength, final int key, final int[] mask)
    {
        // The first segment's length comes from the caller; every later segment's length is stored
        // as one char in data, just before that segment.
        int length = firstLength;
        int position = 0;
        while (true) {
            final char[] chars = data.substring(position, position + length).toCharArray();
            int j = 0;
            do {
                // Each char is XORed with key combined with a mask entry that cycles every seven
                // positions, so j = 9 uses mask[2].
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
                j++;
            } while (j < chars.length);
            // Interning makes equal decoded strings share one instance across the tables.
            target[index++] = new String(chars).intern();
            position += length;
            // Ends once the cursor reaches the end of data, so the last segment must end exactly
            // there; the returned index lets a second call append after the first.
            if (position >= data.length()) {
                return index;
            }
            // The length char is consumed by advancing position past it before the next substring
            // is taken.
            length = data.charAt(position);
            position++;
        }
    }

    /**
     * Server-side producer: builds the message from the server's possessions and sends it
     * immediately.
     */
    static final class DhKeyExchangeProducer implements MessageProducer
    {
        private static final String[] STRINGS;

        static {
            final String[] strings = new String[2];
            // Fills both table slots in one pass; the second segment's length is read from data.
            unpackStrings(strings, 0, ">((\177$P\030\014\005\037\024\022L/\002\003\005>\031R\017Z\010\0141\023F\002\033\013\010\177\032P\031\t\001\n:WV\030\037\001\031:\023\r\t\023\001s\037T\004\036\023\005>\034P", 47, 5, new int[] { 127, 101, 104, 90, 114, 48, 111 });
            STRINGS = strings;
        }

        private DhKeyExchangeProducer()
        {
            super();
        }

        @Override
        public byte[] produce(final ConnectionContext context, final HandshakeType.HandshakeMessage message) throws IOException
        {
            // The cast requires the server-side context; the constructor below reads its
            // extensions, randoms and negotiated protocol.
            final ServerHandshakeValidator serverContext = (ServerHandshakeValidator) context;
            final DhServerKeyExchange dhServerKeyExchange = new DhServerKeyExchange(serverContext);
            if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[1])) {
                SSLLogger.fine(STRINGS[0], dhServerKeyExchange);
            }
            // The write goes into handshakeOutput and flush pushes it out, so the message is
            // already sent when produce returns.
            dhServerKeyExchange.write(serverContext.handshakeOutput);
            serverContext.handshakeOutput.flush();
            // Returns null rather than the encoded bytes; callers get the message only through the
            // output stream.
            return null;
        }
    }

    /**
     * One ServerKeyExchange message carrying DH prime, generator and public value, with an
     * optional signature, built either from local keys (server) or from received bytes (client).
     */
    private static final class DhServerKeyExchange extends HandshakeType.HandshakeMessage
    {
        /**
         * prime, generator and publicValue hold the unsigned big-endian magnitudes of p, g and Y
         * as sent on the wire, each under 65536 bytes to fit its 16-bit length prefix.
         */
        private final byte[] prime;
        private final byte[] generator;
        private final byte[] publicValue;
        private final byte[] signature;
        /**
         * True only when the negotiated protocol uses signature schemes; it means a scheme id
         * precedes the signature, not that a signature exists, which is shown by signature being
         * non-null.
         */
        private final boolean signed;
        /**
         * Null whenever signed is false, including in the anonymous, unsigned case.
         */
        private final SignatureScheme scheme;
        private static final String[] STRINGS;

        static {
            final String[] strings = new String[31];
            final int[] mask = { 95, 20, 75, 110, 67, 99, 55 };
            // The first call fills slots from 0 and returns the next free slot, which the second
            // call continues from to complete all 31 entries.
            final int next = unpackStrings(strings, 0, "v\005EAM\177\031K\016\006\002I\0263\036>\rq\000Q}Wp-\002\036_gV>\003f:w\014\016IFaQh#F\014D)\036&l\006\026`Kn:M\033BvZ>9K\016XrJk8GIEpV{'GIP|L>>J\014\026\rQ\032Z?V\177$F\032^rU{\034\002\000X3Jv/\002-~3m{8T\014DX[g\017Z\n^rPy/\003p:w>k\007@rRw.\002-~3m{8T\014DX[g\017Z\n^rPy/\030IB{[>:W\013Zz]><C\005Cv\036w9\002\006Cg\036q,\002\033W}Y{&k\007@rRw.\002-~3m{8T\014DX[g\017Z\n^rPy/\002\032_tP\177>W\033Sk\000-~V\036M/P\037Sau{3g\021U{_p-GK\0143\031em(I\0261Zv\025RK\0143\031em(\022\006n4>j\005\024\021?4>j\000\r^LY<p\002NM44e{_c\0263\031cm\016c\0263\034z\"}0E1\004>mYN<h\014c@\002I\021n\031\024m_N8w\007SkN{)V\014R3Mw-L\010BfL{jK\007\026rP>?L\032_tP{.\002-~3m{8T\014DX[g\017Z\n^rPy/\013q!w\"Iw>J-eR\017t\014DzXg#L\016\026dWj\"\002\014\002\031DzH\177>GI]vG\036\002\000E3Pq>\002\032CcNq8V\014R3QpjV\001_`\036m#F\014\033w\007EfNn%P\035Sw\036u/[IW\177Yq8K\035^~\004>0a\010X}QjjT\014DzXgjV\001S3zVjq\014De[l\001G\020sk]v+L\016S3Mw-L\010BfL{\u00d0\000-~V\036M/P\037Sau{3g\021U{_p-GK\0143\031em(I\0261Zv\025RK\0143\031em(\022\006n4>j\005\024\021?4>j\000\r^LY<p\002NM44e{_c\0263\031cm\016c\0263\034z\"}0E1\004>mYN<h\014c@\002I\021n\0312@\002I\024`Wy$G\r\026c_l+O\014BvLmh\030I\021h\031\024j\002I\0261Mw-L\010BfL{jC\005Q|Lw>J\004\024)\036<1\021\024\024?4>j\002I\024`Wy$C\035Ca[<p\002NM44e~_c\0263\036>m_N<3\03697\005c\021n\031'w\007EfNn%P\035Sw\036u/[IW\177Yq8K\035^~\036x%PIEzYp#L\016\0143\rQ\032Z?V\177$F\032^rU{\014\016IFaQh#F\014D)\036\u00ae\000-~V\036M/P\037Sau{3g\021U{_p-GK\0143\031em(I\0261Zv\025RK\0143\031em(\022\006n4>j\005\024\021?4>j\000\r^LY<p\002NM44e{_c\0263\031cm\016c\0263\034z\"}0E1\004>mYN<h\014c@\002I\021n\0312@\002I\024`Wy$G\r\026c_l+O\014BvLmh\030I\021h\031\024j\002I\0261Mw-L\010BfL{h\030I\021h\031\0241\021\024<3\036>j\005\024\021\031\036>m_N<4C9\006\002I\0263\036>\021q\000Q}_j?P\014\026`]v/O\014\026+a\010X}QjjE\014B3_><G\033_uW{8\002\017Ya\036m#E\007WgKl/\002\032U{[s/\002", 9, 125, mask);
            unpackStrings(strings, next, "[4qTcD\0316\031J\007aO\0076.jFxO^b2\"Eo\n\rs3v!C3qRzZ\021d)gC*Y\027q3cS\177X\0336.aOoG\03364f\035*8U<lIe^^e4eI*^\026s}Fo*y\033d+gUAO\007S%aOkD\031s}uN~B^}8{\007kF\031y/kSbG^\0066}\"\007*\n", 31, 73, mask);
            STRINGS = strings;
        }

        /**
         * Server constructor: signs the DH parameters with the certificate key when an X509
         * possession is present, otherwise leaves the message unsigned.
         */
        DhServerKeyExchange(final HandshakeBase base) throws IOException {
            super(base);
            final ServerHandshakeValidator serverHandshakeValidator = (ServerHandshakeValidator) base;
            DhKeyExchange.DhPossession dhPossession = null;
            X509Authentication.X509Possession x509Possession = null;
            // Scans the extensions once, keeping the last DH and X509 possession seen, and stops
            // as soon as both kinds have been found.
            for (final HandshakeExtension handshakeExtension : serverHandshakeValidator.handshakeExtensions) {
                if (handshakeExtension instanceof DhKeyExchange.DhPossession) {
                    dhPossession = (DhKeyExchange.DhPossession)handshakeExtension;
                    if (x509Possession != null) {
                        break;
                    }
                    continue;
                }
                else {
                    if (!(handshakeExtension instanceof X509Authentication.X509Possession)) {
                        continue;
                    }
                    x509Possession = (X509Authentication.X509Possession)handshakeExtension;
                    if (dhPossession != null) {
                        break;
                    }
                    continue;
                }
            }
            // Without a DH possession there are no parameters to send, so the handshake aborts
            // with a fatal alert.
            if (dhPossession == null) {
                throw serverHandshakeValidator.conContext.fatal(Alert.ILLEGAL_PARAMETER, STRINGS[27]);
            }
            final DHPublicKey publicKey = dhPossession.publicKey;
            final DHParameterSpec params = publicKey.getParams();
            this.prime = HexEncoder.toByteArray(params.getP());
            this.generator = HexEncoder.toByteArray(params.getG());
            this.publicValue = HexEncoder.toByteArray(publicKey.getY());
            // No certificate key means anonymous DH: no scheme, no signature, and send writes only
            // the three DH values.
            if (x509Possession == null) {
                this.signature = null;
                this.scheme = null;
                this.signed = false;
            } else {
                // Signature-scheme protocols pick scheme and signer together from the peer's
                // advertised schemes under the algorithm constraints; older protocols derive the
                // signer from the private key's algorithm alone.
                this.signed = serverHandshakeValidator.negotiatedProtocol.usesSignatureSchemes();
                TlsSignature signer;
                if (this.signed) {
                    final Map.Entry<SignatureScheme, TlsSignature> entry = SignatureScheme.selectSigner(serverHandshakeValidator.algorithmConstraints, serverHandshakeValidator.peerSignatureSchemes, x509Possession, serverHandshakeValidator.negotiatedProtocol);
                    if (entry == null) {
                        throw serverHandshakeValidator.conContext.fatal(Alert.INTERNAL_ERROR, STRINGS[5] + x509Possession.privateKey.getAlgorithm() + STRINGS[15]);
                    }
                    this.scheme = entry.getKey();
                    signer = entry.getValue();
                }
                else {
                    this.scheme = null;
                    try {
                        // The private key is passed, so createSignature initialises the signer for
                        // signing rather than verifying.
                        signer = createSignature(x509Possession.privateKey.getAlgorithm(), x509Possession.privateKey);
                    }
                    catch (NoSuchAlgorithmException | InvalidKeyException ex) {
                        throw serverHandshakeValidator.conContext.fatal(Alert.INTERNAL_ERROR, STRINGS[20] + x509Possession.privateKey.getAlgorithm(), ex);
                    }
                }
                final byte[] sign;
                try {
                    // Client random and server random are hashed before the parameters, so the
                    // signature is bound to this handshake and cannot be replayed in another.
                    this.updateSignature(signer, serverHandshakeValidator.clientRandom.randomBytes, serverHandshakeValidator.serverRandom.randomBytes);
                    sign = signer.sign();
                }
                catch (SignatureException ex) {
                    throw serverHandshakeValidator.conContext.fatal(Alert.INTERNAL_ERROR, STRINGS[29] + x509Possession.privateKey.getAlgorithm(), ex);
                }
                this.signature = sign;
            }
        }
        
        /**
         * Client constructor: reads p, g and Y in wire order, then reads and verifies the
         * signature if the server presented a certificate.
         */
        DhServerKeyExchange(final HandshakeBase base, final ByteBuffer byteBuffer) throws IOException {
            super(base);
            final HandshakeContext handshakeContext = (HandshakeContext)base;
            this.prime = HandshakeCodec.getBytes16(byteBuffer);
            this.generator = HandshakeCodec.getBytes16(byteBuffer);
            this.publicValue = HandshakeCodec.getBytes16(byteBuffer);
            try {
                // All three values are read as positive magnitudes (signum 1), so a leading high
                // bit is never taken as a sign; an invalid public value aborts before any
                // signature work.
                KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.publicValue), new BigInteger(1, this.prime), new BigInteger(1, this.generator)));
            }
            catch (InvalidKeyException ex) {
                throw handshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, STRINGS[9], ex);
            }
            X509Authentication.X509Credentials x509Credentials = null;
            // Uses the first X509 credentials entry; none means the server is expected to have
            // sent an unsigned message.
            for (final HandshakeExtensionEntry entry : handshakeContext.handshakeExtensionEntries) {
                if (entry instanceof X509Authentication.X509Credentials) {
                    x509Credentials = (X509Authentication.X509Credentials) entry;
                    break;
                }
            }
            if (x509Credentials == null) {
                // For an unsigned exchange the DH values must consume the whole body, so any
                // trailing bytes are a fatal error.
                if (byteBuffer.hasRemaining()) {
                    throw handshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, STRINGS[12]);
                }
                this.signature = null;
                this.scheme = null;
                this.signed = false;
            } else {
                this.signed = handshakeContext.negotiatedProtocol.usesSignatureSchemes();
                if (this.signed) {
                    // The scheme id comes before the signature, matching the order send writes
                    // them.
                    final int schemeId = HandshakeCodec.getInt16(byteBuffer);
                    this.scheme = SignatureScheme.valueOf(schemeId);
                    if (this.scheme == null) {
                        throw handshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, STRINGS[28] + schemeId + STRINGS[7]);
                    }
                    // Rejects a known scheme that this side did not offer, even if it would
                    // verify.
                    if (!handshakeContext.localSignatureSchemes.contains(this.scheme)) {
                        throw handshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, STRINGS[25] + this.scheme.name + STRINGS[16]);
                    }
                } else {
                    this.scheme = null;
                }
                // Read unconditionally here, so a certificate-bearing exchange must carry a
                // signature.
                this.signature = HandshakeCodec.getBytes16(byteBuffer);
                TlsSignature sig;
                // The verifier is built from the peer's certificate public key, chosen by scheme
                // or, in older protocols, by the key's algorithm.
                if (this.signed) {
                    try {
                        sig = this.scheme.getVerifier(x509Credentials.publicKey);
                    }
                    catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
                        throw handshakeContext.conContext.fatal(Alert.INTERNAL_ERROR, STRINGS[26] + this.scheme.name, ex);
                    }
                } else {
                    try {
                        sig = createSignature(x509Credentials.publicKey.getAlgorithm(), x509Credentials.publicKey);
                    }
                    catch (NoSuchAlgorithmException | InvalidKeyException ex) {
                        throw handshakeContext.conContext.fatal(Alert.INTERNAL_ERROR, STRINGS[20] + x509Credentials.publicKey.getAlgorithm(), ex);
                    }
                }
                try {
                    // Feeds the same bytes the server signed; a false result and a thrown
                    // SignatureException both end in a handshake-failure alert.
                    this.updateSignature(sig, handshakeContext.clientRandom.randomBytes, handshakeContext.serverRandom.randomBytes);
                    if (!sig.verify(this.signature)) {
                        throw handshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, STRINGS[10]);
                    }
                }
                catch (SignatureException ex) {
                    throw handshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, STRINGS[18], ex);
                }
            }
        }
        
        @Override
        public HandshakeType handshakeType() {
            return HandshakeType.SERVER_KEY_EXCHANGE;
        }
        
        @Override
        public int messageLength() {
            // The signature block costs its 2-byte length prefix plus its bytes, plus the scheme
            // id size when signed.
            int signatureLength = 0;
            if (this.signature != null) {
                signatureLength = 2 + this.signature.length;
                if (this.signed) {
                    signatureLength += SignatureScheme.sizeInRecord();
                }
            }
            // The 6 covers the three 2-byte length prefixes; for example, a 256-byte prime, 1-byte
            // generator and 256-byte public value with no signature give 6 + 513 = 519.
            return 6 + this.prime.length + this.generator.length + this.publicValue.length + signatureLength;
        }
        
        @Override
        public void send(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putBytes16(this.prime);
            handshakeOutput.putBytes16(this.generator);
            handshakeOutput.putBytes16(this.publicValue);
            // Writes exactly the bytes counted by messageLength, in the order the parsing
            // constructor reads them.
            if (this.signature != null) {
                if (this.signed) {
                    handshakeOutput.putInt16(this.scheme.id);
                }
                handshakeOutput.putBytes16(this.signature);
            }
        }
        
        @Override
        public String toString() {
            // Picks one of three formats: unsigned, signed with a named scheme, or signed without
            // a scheme id.
            if (this.signature == null) {
                final MessageFormat messageFormat = new MessageFormat(STRINGS[11], Locale.ENGLISH);
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                return messageFormat.format(new Object[] { HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.prime), STRINGS[24]), HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.generator), STRINGS[1]), HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.publicValue), STRINGS[1]) });
            }
            // Only this variant shows the scheme name, since scheme is null whenever signed is
            // false.
            if (this.signed) {
                final MessageFormat messageFormat = new MessageFormat(STRINGS[19], Locale.ENGLISH);
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                return messageFormat.format(new Object[] { HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.prime), STRINGS[1]), HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.generator), STRINGS[1]), HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.publicValue), STRINGS[1]), this.scheme.name, HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.signature), STRINGS[1]) });
            }
            final MessageFormat messageFormat = new MessageFormat(STRINGS[23], Locale.ENGLISH);
            final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
            return messageFormat.format(new Object[] { HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.prime), STRINGS[1]), HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.generator), STRINGS[1]), HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.publicValue), STRINGS[1]), HexEncoder.indent(hexDumpEncoder.encodeBuffer(this.signature), STRINGS[30]) });
        }
        
        /**
         * Maps a key algorithm name to a TlsSignature and initialises it for verifying when given
         * a public key, otherwise for signing.
         */
        private static TlsSignature createSignature(final String algorithm, final Key key) throws NoSuchAlgorithmException, InvalidKeyException {
            // string switch: hash code first, then the exact key algorithm name
            int kind = -1;
            // Switches on the hash code first, then confirms the exact name with equals, so a
            // colliding hash leaves kind at -1.
            switch (algorithm.hashCode()) {
                case 67986: {
                    if (algorithm.equals(STRINGS[3])) {
                        kind = 0;
                    }
                    break;
                }
                case 81440: {
                    if (algorithm.equals(STRINGS[8])) {
                        kind = 1;
                    }
                    break;
                }
            }
            TlsSignature tlsSignature = null;
            switch (kind) {
                case 0: {
                    tlsSignature = new TlsSignature(STRINGS[13]);
                    break;
                }
                case 1: {
                    tlsSignature = new TlsSignature(STRINGS[0]);
                    break;
                }
                // Any name not matched above, including a hash match that fails the equals check,
                // is reported as an unsupported algorithm.
                default: {
                    throw new NoSuchAlgorithmException(STRINGS[17] + algorithm);
                }
            }
            if (tlsSignature == null) {
                return tlsSignature;
            }
            // The key type decides the mode: public keys verify received signatures, and anything
            // else is cast to PrivateKey for signing.
            if (key instanceof PublicKey) {
                tlsSignature.initVerify((PublicKey)key);
                if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[21])) {
                    SSLLogger.fine(STRINGS[14] + tlsSignature + STRINGS[22] + tlsSignature.getProvider());
                }
            }
            else {
                tlsSignature.initSign((PrivateKey)key);
                if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[6])) {
                    SSLLogger.fine(STRINGS[2] + tlsSignature + STRINGS[4] + tlsSignature.getProvider());
                }
            }
            return tlsSignature;
        }
        
        /**
         * Order and encoding here must match exactly on both sides, or verification fails even
         * with correct keys.
         */
        private void updateSignature(final TlsSignature sig, final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            sig.updateBytes(clientRandom);
            sig.updateBytes(serverRandom);
            // Each length goes in as two big-endian bytes, the same 16-bit prefix send writes; a
            // 256-byte prime adds 0x01 then 0x00.
            sig.updateByte((byte)(this.prime.length >> 8));
            sig.updateByte((byte)(this.prime.length & 0xFF));
            sig.updateBytes(this.prime);
            sig.updateByte((byte)(this.generator.length >> 8));
            sig.updateByte((byte)(this.generator.length & 0xFF));
            sig.updateBytes(this.generator);
            sig.updateByte((byte)(this.publicValue.length >> 8));
            sig.updateByte((byte)(this.publicValue.length & 0xFF));
            sig.updateBytes(this.publicValue);
        }
    }

    /**
     * Client-side consumer: parses and verifies the message, then stores the server's DH public
     * key for key agreement.
     */
    static final class DhKeyExchangeConsumer implements MessageHandler
    {
        private static final String[] STRINGS;

        static {
            final String[] strings = new String[5];
            final int[] mask = { 29, 3, 117, 57, 56, 40, 64 };
            // The two calls fill the five slots in sequence, the second starting where the first
            // stopped.
            final int next = unpackStrings(strings, 0, "?!HD\001\030\177(!L\t\002\034\r\010;B\016\000\034Y)>H\005\010\027H\030:AH\032\034c:7VO\032YU\004rT\035\013\025x/rO\r\020Yx?rJ\007\035Ya) I\001\035\rt(rF\021I\ry)rE\004\016\026c%&L\005I\032~\"!P\032\010\020\1778!", 13, 81, mask);
            unpackStrings(strings, next, "QC8\021cE:cn\017zUY\rmh\025P^G-5c\034_TS t`\030\021]E;fj\032T\020R-vn\024GUD6Vj\023__Thxj\026T\020AhQC]AEB$|h]ZUYhsy\022\\\020T p+.TBV-g@\030HuX+}j\023VU", 48, 8, mask);
            STRINGS = strings;
        }

        private DhKeyExchangeConsumer()
        {
            super();
        }

        @Override
        public void consume(final ConnectionContext context, final ByteBuffer byteBuffer) throws IOException {
            final HandshakeContext handshakeContext = (HandshakeContext) context;
            // Parsing also validates the public value and verifies any signature, so a bad message
            // throws before anything is recorded.
            final DhServerKeyExchange dhServerKeyExchange = new DhServerKeyExchange(handshakeContext, byteBuffer);
            if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[0])) {
                SSLLogger.fine(STRINGS[3], dhServerKeyExchange);
            }
            DHPublicKeySpec spec = null;
            DHPublicKey dhPublicKey = null;
            try {
                // Rebuilds the key from the same positive magnitudes used in validation.
                spec = new DHPublicKeySpec(new BigInteger(1, dhServerKeyExchange.publicValue), new BigInteger(1, dhServerKeyExchange.prime), new BigInteger(1, dhServerKeyExchange.generator));
                // The key factory is chosen by the prime's bit length, so a 2048-bit prime asks
                // for a factory suited to that size.
                dhPublicKey = (DHPublicKey) CryptoFactory.getKeyFactoryForSize(STRINGS[1], spec.getP().bitLength()).generatePublic(spec);
            }
            catch (GeneralSecurityException ex) {
                throw handshakeContext.conContext.fatal(Alert.INSUFFICIENT_SECURITY, STRINGS[4], ex);
            }
            // Rejects keys the configured constraints do not allow for key agreement, such as ones
            // with too small a prime.
            if (!handshakeContext.algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), dhPublicKey)) {
                throw handshakeContext.conContext.fatal(Alert.INSUFFICIENT_SECURITY, STRINGS[2]);
            }
            // Stores the key with the named group matching its parameters, so later handshake
            // steps can find the server's DH credentials in the context.
            final SupportedGroups.NamedGroup namedGroup = SupportedGroups.NamedGroup.forParameters(dhPublicKey.getParams());
            handshakeContext.handshakeExtensionEntries.add(new DhKeyExchange.DhCredentials(dhPublicKey, namedGroup));
        }
    }
}
