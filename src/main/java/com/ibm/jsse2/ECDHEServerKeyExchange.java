/*
 * Builds, writes and parses the TLS ServerKeyExchange message for ephemeral elliptic-curve
 * Diffie-Hellman. On the server side, the producer creates a message from the key share and X.509
 * possession found in the handshake context. It signs both randoms with the curve parameters and
 * writes the result to the handshake output. On the client side, the consumer parses the same
 * bytes, validates the named group and point, and verifies the signature when credentials exist.
 * It then checks algorithm constraints and adds a key-share entry to the context. Both sides feed
 * identical data to updateSignature, so the signed layout must stay in step with send and the
 * parsing constructor.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.CryptoPrimitive;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

final class ECDHEServerKeyExchange {
   /**
    * Shared stateless producer used on the server side; each call builds, signs and writes a new
    * message.
    */
   static final MessageProducer serverKeyExchangeProducer = new ECDHEServerKeyExchangeProducer();
   /**
    * Shared stateless consumer used on the client side; each call parses and verifies one incoming
    * message.
    */
   static final MessageHandler serverKeyExchangeConsumer = new ECDHEServerKeyExchangeConsumer();

   /**
    * Immutable message; the server-side constructor builds and signs it, and the client-side
    * constructor parses and verifies it.
    */
   private static final class ECDHEServerKeyExchangeMessage extends HandshakeType.HandshakeMessage {
      /**
       * Curve-type byte that is written first on the wire and also fed into the signature; the
       * parsing constructor rejects any other value.
       */
      private static final byte namedCurveType = 3;
      private final ECPublicKey publicKey;
      private final SupportedGroups.NamedGroup namedGroup;
      /**
       * Encoded curve point; on the wire it carries a one-byte length prefix, and updateSignature
       * signs that same one-byte length.
       */
      private final byte[] publicPoint;
      /**
       * True when the negotiated protocol uses signature schemes, in which case a two-byte scheme
       * id precedes the signature on the wire and signatureScheme is non-null.
       */
      private final boolean signed;
      private final SignatureScheme signatureScheme;
      /**
       * Null only when no X.509 signing key or credential was found, which yields an unsigned
       * message with neither scheme id nor signature bytes.
       */
      private final byte[] signature;
      private static final String[] strings;

      static {
         // Decodes the packed string table, stored in two parts with different keys
         String[] decoded = new String[39];
         int count = 0;
         // Each part of this string is XORed char by char with key ^ mask, where mask cycles
         // through seven values by position. The char right after a part gives the length of the
         // next part.
         String packed = "\021aEDT)h`Atvy\036\003V]Cx\177\004)]Cc\"&LoH\003\014 <N+FVpe<\0301CA$:<N&RIcdC\017=ARc\"0fh\023\006haq\t,\023Gsrj\tj\t\004${,\021j\037.& >\034=QHoc<\034'ZJr\"&LoH\003\014{-\021B\023\004!};foN\003\013}kHEk\005<[vUA\037\023Mh h\004-\023aEDT)h`Atvy\036\003V]Cx\177\004)]Cc\006\023\004& <L\017eAtiz\025!]C&wu\030 \023\006\023\004& <L\r@Wj,t\r&WWnaw\t3pEhns\030hEAtiz\025hGLc Y/\014{a&Sy\036>VVMee)0PLgn{\th@Man}\030=AA\u00bc\021aEDT)h`Atvy\036\003V]Cx\177\004)]Cc\"&LoH\003\014 <N+FVpe<\0301CA$:<N&RIcdC\017=ARc\"0fh\023\006haq\t,\023Gsrj\tj\t\004${,\021j\037.& >\034=QHoc<\034'ZJr\"&LoH\003\014{-\021B\023\004!};@B\023\004$su\013&V@&p}\036)^Aren\037j\t\004!{;fh\023\004&\"o\005/]Erun\tj\t\004!{;f3\001Y\014 <Lh\024Y!\n<LoN\003\014'aK\r@Wj,t\r&WWnaw\t\021`Man}\030=AA&s\177\004-^A&\006\023\004& <L;pEhns\030h@Man<\030 V\004CCX$\r\023wcrj\t:xA\177Ed\017 RJae<\033!GL&ky\025hRHaon\005<[I&&}K&si\0348\\VrexL;ZChah\031:V\004uct\t%V\004`onL<[A&\036\023Mu r\003<\023Wspl\003:GAb s\002hGLos<\037!WA\002vg.fJuul\034'APcd<)\013pQtvy81CA&irL\033VVpen'-Ja~ct\r&TA< \r`Manu\002/\023SottL\034gLc r\r%V@&gn\003=C\004naoL&\\\004IIXVh,gLc Y/hCEtaq\t<VVu }\036-\023Jit<\003.\023E&n}\001-W\004ars\0318\t\004\"gLc r\r%V@&gn\003=C\004os<\002'G\004uul\034'APcd&L*vIvteL\rp\004vu~\000!P\004vou\002<\023Bir<\030 V\004haq\t,\023Ctoi\034h\002vg'fJuul\034'APcd<\007-J\004gl{\003:ZPnm<\n'A\004ui{\002!]C< \r`lG1k\005<[aEDO-\033fJuul\034'APcd<\007-J\004gl{\003:ZPnm&L+pEhns\030hTAr }L>VVofu\t:\023Bir<\037!TJgti\036-\023Wehy\001-\023\003awG;fJcxl\t+GAb o\005/]Erun\thZJ&arL=]Wogr\t,\023aEDT)h`Atvy\036\003V]Cx\177\004)]Cc\"~Musu\002/\023aEDT)hXA\177 o\004)AA&tsL*V\004uer\030%}K&E_L8RVgmy\030-AW&fs\036hGLc r\r%V@&gn\003=C\004\014\037\004vrs\032!WAt:<\014\037\004vrs\032!WAt:<,zJpap\005,\023aE l\031*_Me l\003!]P&fs\036hGLc r\r%V@&gn\003=C\004)zJpap\005,\023aEDT)h`Atvy\036\003V]Cx\177\004)]Cc o\005/]Erun\t!fJuul\034'APcd<\037!TJgti\036-\023Wehy\001-\023Mb:<\014\023Ttij\r<V\004mee";
         int packedLength = "\021aEDT)h`Atvy\036\003V]Cx\177\004)]Cc\"&LoH\003\014 <N+FVpe<\0301CA$:<N&RIcdC\017=ARc\"0fh\023\006haq\t,\023Gsrj\tj\t\004${,\021j\037.& >\034=QHoc<\034'ZJr\"&LoH\003\014{-\021B\023\004!};foN\003\013}kHEk\005<[vUA\037\023Mh h\004-\023aEDT)h`Atvy\036\003V]Cx\177\004)]Cc\006\023\004& <L\017eAtiz\025!]C&wu\030 \023\006\023\004& <L\r@Wj,t\r&WWnaw\t3pEhns\030hEAtiz\025hGLc Y/\014{a&Sy\036>VVMee)0PLgn{\th@Man}\030=AA\u00bc\021aEDT)h`Atvy\036\003V]Cx\177\004)]Cc\"&LoH\003\014 <N+FVpe<\0301CA$:<N&RIcdC\017=ARc\"0fh\023\006haq\t,\023Gsrj\tj\t\004${,\021j\037.& >\034=QHoc<\034'ZJr\"&LoH\003\014{-\021B\023\004!};@B\023\004$su\013&V@&p}\036)^Aren\037j\t\004!{;fh\023\004&\"o\005/]Erun\tj\t\004!{;f3\001Y\014 <Lh\024Y!\n<LoN\003\014'aK\r@Wj,t\r&WWnaw\t\021`Man}\030=AA&s\177\004-^A&\006\023\004& <L;pEhns\030h@Man<\030 V\004CCX$\r\023wcrj\t:xA\177Ed\017 RJae<\033!GL&ky\025hRHaon\005<[I&&}K&si\0348\\VrexL;ZChah\031:V\004uct\t%V\004`onL<[A&\036\023Mu r\003<\023Wspl\003:GAb s\002hGLos<\037!WA\002vg.fJuul\034'APcd<)\013pQtvy81CA&irL\033VVpen'-Ja~ct\r&TA< \r`Manu\002/\023SottL\034gLc r\r%V@&gn\003=C\004naoL&\\\004IIXVh,gLc Y/hCEtaq\t<VVu }\036-\023Jit<\003.\023E&n}\001-W\004ars\0318\t\004\"gLc r\r%V@&gn\003=C\004os<\002'G\004uul\034'APcd&L*vIvteL\rp\004vu~\000!P\004vou\002<\023Bir<\030 V\004haq\t,\023Ctoi\034h\002vg'fJuul\034'APcd<\007-J\004gl{\003:ZPnm<\n'A\004ui{\002!]C< \r`lG1k\005<[aEDO-\033fJuul\034'APcd<\007-J\004gl{\003:ZPnm&L+pEhns\030hTAr }L>VVofu\t:\023Bir<\037!TJgti\036-\023Wehy\001-\023\003awG;fJcxl\t+GAb o\005/]Erun\thZJ&arL=]Wogr\t,\023aEDT)h`Atvy\036\003V]Cx\177\004)]Cc\"~Musu\002/\023aEDT)hXA\177 o\004)AA&tsL*V\004uer\030%}K&E_L8RVgmy\030-AW&fs\036hGLc r\r%V@&gn\003=C\004\014\037\004vrs\032!WAt:<\014\037\004vrs\032!WAt:<,zJpap\005,\023aE l\031*_Me l\003!]P&fs\036hGLc r\r%V@&gn\003=C\004)zJpap\005,\023aEDT)h`Atvy\036\003V]Cx\177\004)]Cc o\005/]Erun\t!fJuul\034'APcd<\037!TJgti\036-\023Wehy\001-\023Mb:<\014\023Ttij\r<V\004mee".length();
         // Length of the first part; later lengths are read from the packed data itself.
         char partLength = 'y';
         // Starts at -1 because each pass first increments offset, which skips the length char;
         // for the first part this lands on index 0.
         int offset = -1;
         int key = 81;
         boolean lastPart = false;

         while(true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int position = 0;

            do {
               int mask;
               switch(position % 7) {
               case 0:
                  mask = 98;
                  break;
               case 1:
                  mask = 117;
                  break;
               case 2:
                  mask = 87;
                  break;
               case 3:
                  mask = 81;
                  break;
               case 4:
                  mask = 77;
                  break;
               case 5:
                  mask = 61;
                  break;
               default:
                  mask = 25;
                  break;
               }

               // Both key and mask fit in seven bits, so the XOR changes only the low bits of each
               // char.
               chars[position] = (char)(chars[position] ^ (key ^ mask));
               position++;
            } while(position < chars.length);

            // Results fill decoded in order, so the indices used throughout the class as
            // strings[n] depend on this ordering.
            decoded[count++] = new String(chars).intern();
            // After the increment, offset points at the length char of the next part, or past the
            // end when the string is used up.
            if ((offset += partLength) < packedLength) {
               partLength = packed.charAt(offset);
            } else if (lastPart) {
               break;
            } else {
               // When the first packed string runs out, decoding continues with a second string
               // that has its own key and first length; lastPart then stops the loop at the end of
               // it.
               packed = "\033kON^#bjK~|s\024\t\\WIru\016#WIi(,FeB\t\006*6D!L\\zo6\022;IK.06D,XCinI\0057KXi(:lb\031\014bk{\003&\031Myx`\003`\003\016.q&\033`\025$,*4\0267[Bei6\026-P@x(,FeB\t\006q'\033H\031\016+w1JH\031\016.y\177\001,\\J,zw\024#TKxod\025`\003\016+q1lb\031\016,(e\017%WOx\177d\003bXBked\0176QC.06D9\013S.&\034Fb\031\016.y\177\001,XZyxsDx\031\tw-\034\035qD$,*6FeD\t\006*6A?\036$+w11l@\177\177f\026-KZin6\010#TKh*q\024-L^,crF+W\016_od\020'KeisS\036!QObms\\b";
               packedLength = "\033kON^#bjK~|s\024\t\\WIru\016#WIi(,FeB\t\006*6D!L\\zo6\022;IK.06D,XCinI\0057KXi(:lb\031\014bk{\003&\031Myx`\003`\003\016.q&\033`\025$,*4\0267[Bei6\026-P@x(,FeB\t\006q'\033H\031\016+w1JH\031\016.y\177\001,\\J,zw\024#TKxod\025`\003\016+q1lb\031\016,(e\017%WOx\177d\003bXBked\0176QC.06D9\013S.&\034Fb\031\016.y\177\001,XZyxsDx\031\tw-\034\035qD$,*6FeD\t\006*6A?\036$+w11l@\177\177f\026-KZin6\010#TKh*q\024-L^,crF+W\016_od\020'KeisS\036!QObms\\b".length();
               partLength = '\u00de';
               offset = -1;
               key = 91;
               lastPart = true;
            }
         }

         // All 39 slots must be filled here, because the message code indexes up to strings[38].
         strings = decoded;
      }

      /**
       * Server-side constructor. It takes the ephemeral EC key share and optional X.509 possession
       * from the context, encodes the point and resolves the named group. If a possession is
       * present, it signs the parameters with the randoms.
       */
      ECDHEServerKeyExchangeMessage(HandshakeBase handshakeContext) throws IOException {
         super(handshakeContext);
         ServerHandshakeValidator shc = (ServerHandshakeValidator)handshakeContext;
         ECDHKeyExchange.ECDHKeyShare keyShare = null;
         X509Authentication.X509Possession signatureKey = null;

         // The scan stops as soon as both items are found; if an extension type appears more than
         // once before that, the later one wins.
         for(HandshakeExtension possession : shc.handshakeExtensions) {
            if (possession instanceof ECDHKeyExchange.ECDHKeyShare) {
               keyShare = (ECDHKeyExchange.ECDHKeyShare)possession;
               if (signatureKey != null) {
                  break;
               }
            } else if (possession instanceof X509Authentication.X509Possession) {
               signatureKey = (X509Authentication.X509Possession)possession;
               if (keyShare != null) {
                  break;
               }
            }
         }

         // A key share is required, because without it there is no point to send.
         if (keyShare == null) {
            throw shc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[29]);
         }

         this.publicKey = keyShare.publicKey;
         ECParameterSpec params = this.publicKey.getParams();
         ECPoint point = this.publicKey.getW();
         // The point is encoded against the key's own curve, so publicPoint matches what the
         // client decodes with the same named curve.
         this.publicPoint = CryptoFactory.encodeECPoint(point, params.getCurve());
         this.namedGroup = SupportedGroups.NamedGroup.forParameters(params);
         // The group must map back to a named curve with an OID, because only named curves (curve
         // type 3) are sent.
         if (this.namedGroup == null || this.namedGroup.oid == null) {
            throw shc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[19] + params);
         }

         // No signing key means an anonymous exchange: the message carries only curve type, group
         // and point.
         if (signatureKey == null) {
            this.signature = null;
            this.signatureScheme = null;
            this.signed = false;
            return;
         }

         // Signing always happens when a key exists; this flag only decides whether a negotiated
         // signature scheme is used and sent.
         this.signed = shc.negotiatedProtocol.usesSignatureSchemes();
         TlsSignature signer;
         if (this.signed) {
            // Picks a scheme that is allowed by the local constraints, offered by the peer, usable
            // with this key and valid for the protocol. A null result means no scheme fits.
            Map.Entry<SignatureScheme, TlsSignature> entry = SignatureScheme.selectSigner(shc.algorithmConstraints, shc.peerSignatureSchemes, signatureKey, shc.negotiatedProtocol);
            if (entry == null) {
               throw shc.conContext.fatal(Alert.INTERNAL_ERROR, strings[13] + signatureKey.privateKey.getAlgorithm() + strings[36]);
            }

            this.signatureScheme = entry.getKey();
            signer = entry.getValue();
         } else {
            this.signatureScheme = null;

            try {
               // Older protocols have no scheme negotiation, so the signature engine is chosen
               // from the private key's algorithm name.
               signer = getSignature(signatureKey.privateKey.getAlgorithm(), signatureKey.privateKey);
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
               throw shc.conContext.fatal(Alert.INTERNAL_ERROR, strings[23] + signatureKey.privateKey.getAlgorithm(), e);
            }
         }

         byte[] signatureBytes;

         try {
            // The data order must match the verifying side exactly: client random, server random,
            // then the curve parameters.
            updateSignature(signer, shc.clientRandom.randomBytes, shc.serverRandom.randomBytes, this.namedGroup.id, this.publicPoint);
            signatureBytes = signer.sign();
         } catch (SignatureException e) {
            throw shc.conContext.fatal(Alert.INTERNAL_ERROR, strings[12] + signatureKey.privateKey.getAlgorithm(), e);
         }

         this.signature = signatureBytes;
      }

      /**
       * Client-side constructor. It reads curve type (1 byte), group id (2 bytes) and point
       * (1-byte length) in wire order, rebuilds the public key and, when server credentials are
       * known, reads and verifies the signature. Each read advances message, so the reads must
       * stay in this order.
       */
      ECDHEServerKeyExchangeMessage(HandshakeBase handshakeContext, ByteBuffer message) throws IOException {
         super(handshakeContext);
         HandshakeContext chc = (HandshakeContext)handshakeContext;
         byte curveType = (byte)HandshakeCodec.getInt8(message);
         if (curveType != namedCurveType) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[16] + curveType);
         }

         int namedGroupId = HandshakeCodec.getInt16(message);
         this.namedGroup = SupportedGroups.NamedGroup.fromId(namedGroupId);
         if (this.namedGroup == null) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[38] + namedGroupId);
         }

         // A group the local policy does not allow is refused even if the id is valid.
         if (!SupportedGroups.NamedGroupPolicy.isSupported(this.namedGroup)) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[20] + this.namedGroup);
         }

         if (this.namedGroup.oid == null) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[18] + this.namedGroup);
         }

         // Turns the group OID into curve parameters; a null result means the curve is not
         // available locally.
         ECParameterSpec parameters = CryptoFactory.getNamedCurveSpec(this.namedGroup.oid);
         if (parameters == null) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[30] + this.namedGroup);
         }

         this.publicPoint = HandshakeCodec.getBytes8(message);
         // An empty point is rejected before decoding, because it cannot describe a curve point.
         if (this.publicPoint.length == 0) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[21] + this.namedGroup);
         }

         ECPublicKey ecPublicKey;

         try {
            // Decoding and key creation errors are all reported as an illegal parameter, since
            // they come from the peer's bytes.
            ECPoint point = CryptoFactory.decodeECPoint(this.publicPoint, parameters.getCurve());
            ecPublicKey = (ECPublicKey)CryptoFactory.getKeyFactory(strings[22]).generatePublic(new ECPublicKeySpec(point, parameters));
         } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[33] + this.namedGroup, e);
         }

         this.publicKey = ecPublicKey;
         X509Authentication.X509Credentials signatureKey = null;

         // Only the first X509Credentials entry is used as the server's verification key.
         for(HandshakeExtensionEntry credential : chc.handshakeExtensionEntries) {
            if (credential instanceof X509Authentication.X509Credentials) {
               signatureKey = (X509Authentication.X509Credentials)credential;
               break;
            }
         }

         // Without server credentials no signature is expected, so any bytes left after the point
         // mean the message is malformed.
         if (signatureKey == null) {
            if (message.hasRemaining()) {
               throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[28]);
            }

            this.signatureScheme = null;
            this.signature = null;
            this.signed = false;
            return;
         }

         this.signed = chc.negotiatedProtocol.usesSignatureSchemes();
         if (this.signed) {
            // The two-byte scheme id is present only when the protocol uses signature schemes; the
            // check below also requires it to be one the client offered.
            int schemeId = HandshakeCodec.getInt16(message);
            this.signatureScheme = SignatureScheme.valueOf(schemeId);
            if (this.signatureScheme == null) {
               throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[35] + schemeId + strings[2]);
            }

            if (!chc.localSignatureSchemes.contains(this.signatureScheme)) {
               throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[10] + this.signatureScheme.name + strings[14]);
            }
         } else {
            this.signatureScheme = null;
         }

         // Signature bytes carry a two-byte length prefix and are read in both the signed and the
         // unsigned branch.
         this.signature = HandshakeCodec.getBytes16(message);
         TlsSignature verifier;
         if (this.signed) {
            try {
               // The verifier comes from the negotiated scheme when there is one, and otherwise
               // from the public key's algorithm name, the same way the server chose its signer.
               verifier = this.signatureScheme.getVerifier(signatureKey.publicKey);
            } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
               throw chc.conContext.fatal(Alert.INTERNAL_ERROR, strings[26] + this.signatureScheme.name, e);
            }
         } else {
            try {
               verifier = getSignature(signatureKey.publicKey.getAlgorithm(), signatureKey.publicKey);
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
               throw chc.conContext.fatal(Alert.INTERNAL_ERROR, strings[23] + signatureKey.publicKey.getAlgorithm(), e);
            }
         }

         try {
            // The same byte sequence the server signed is rebuilt from this handshake's randoms
            // and the received group and point.
            updateSignature(verifier, chc.clientRandom.randomBytes, chc.serverRandom.randomBytes, this.namedGroup.id, this.publicPoint);
            if (!verifier.verify(this.signature)) {
               throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[34]);
            }
         } catch (SignatureException e) {
            throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[7], e);
         }

      }

      @Override
      public HandshakeType handshakeType() {
         return HandshakeType.SERVER_KEY_EXCHANGE;
      }

      @Override
      public int messageLength() {
         // Signature bytes plus their two-byte length count only when a signature exists; the
         // scheme id adds to that only when signed.
         int signatureLength = 0;
         if (this.signature != null) {
            signatureLength = 2 + this.signature.length;
            if (this.signed) {
               signatureLength += SignatureScheme.sizeInRecord();
            }
         }

         // Fixed part is the curve type (1), group id (2) and point length byte (1). Example: an
         // unsigned message with a 65-byte point and a 64-byte signature gives 1+2+1+65+2+64 =
         // 135.
         return 1 + 2 + 1 + this.publicPoint.length + signatureLength;
      }

      @Override
      public void send(HandshakeOutput output) throws IOException {
         output.putInt8(namedCurveType);
         output.putInt16(this.namedGroup.id);
         output.putBytes8(this.publicPoint);
         if (this.signature != null) {
            if (this.signed) {
               // The scheme id is written only when signed, which mirrors the conditional read on
               // the client side.
               output.putInt16(this.signatureScheme.id);
            }

            output.putBytes16(this.signature);
         }

      }

      @Override
      public String toString() {
         // Uses one of three formats depending on whether the message is signed, unsigned with a
         // signature, or has no signature at all.
         if (this.signed) {
            MessageFormat format = new MessageFormat(strings[37], Locale.ENGLISH);
            HexDumpEncoder encoder = new HexDumpEncoder();
            Object[] arguments = new Object[]{this.namedGroup.name, HexEncoder.indent(encoder.encodeBuffer(this.publicPoint), strings[11]), this.signatureScheme.name, HexEncoder.indent(encoder.encodeBuffer(this.signature), strings[5])};
            return format.format(arguments);
         } else {
            if (this.signature != null) {
               MessageFormat format = new MessageFormat(strings[8], Locale.ENGLISH);
               HexDumpEncoder encoder = new HexDumpEncoder();
               Object[] arguments = new Object[]{this.namedGroup.name, HexEncoder.indent(encoder.encodeBuffer(this.publicPoint), strings[5]), HexEncoder.indent(encoder.encodeBuffer(this.signature), strings[3])};
               return format.format(arguments);
            } else {
               MessageFormat format = new MessageFormat(strings[0], Locale.ENGLISH);
               HexDumpEncoder encoder = new HexDumpEncoder();
               Object[] arguments = new Object[]{this.namedGroup.name, HexEncoder.indent(encoder.encodeBuffer(this.publicPoint), strings[5])};
               return format.format(arguments);
            }
         }
      }

      /**
       * Maps a key algorithm name to a TlsSignature and initializes it. A public key sets up
       * verification, and any other key is cast to a private key for signing.
       */
      private static TlsSignature getSignature(String algorithm, Key key) throws NoSuchAlgorithmException, InvalidKeyException {
         int choice = -1;
         // The switch matches on hashCode first and then confirms with equals, because different
         // names can share a hash; any other name leaves choice at -1.
         switch(algorithm.hashCode()) {
         case 2206:
            if (algorithm.equals(strings[15])) {
               choice = 0;
            }
            break;
         case 81440:
            if (algorithm.equals(strings[27])) {
               choice = 1;
            }
         }

         TlsSignature engine;
         switch(choice) {
         case 0:
            engine = new TlsSignature(strings[24]);
            break;
         case 1:
            engine = new TlsSignature(strings[1]);
            break;
         default:
            // Unknown algorithms surface as NoSuchAlgorithmException, which both constructors turn
            // into an internal-error alert.
            throw new NoSuchAlgorithmException(strings[25] + algorithm);
         }

         if (engine == null) {
            return engine;
         }

         if (key instanceof PublicKey) {
            engine.initVerify((PublicKey)key);
            // The static isOn flag is checked first so that the per-option lookup and string
            // building are skipped when logging is off.
            if (SSLLogger.isOn && SSLLogger.isOn(strings[9])) {
               SSLLogger.fine(strings[4] + engine + strings[31] + engine.getProvider());
            }
         } else {
            engine.initSign((PrivateKey)key);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[6])) {
               SSLLogger.fine(strings[17] + engine + strings[32] + engine.getProvider());
            }
         }

         return engine;
      }

      /**
       * Feeds the signed data to the engine: both randoms, the curve type byte, the group id as
       * two big-endian bytes and the one-byte point length followed by the point. Example: group
       * id 23 gives 23 >> 8 & 255 = 0, then 23 & 255 = 23.
       */
      private static void updateSignature(TlsSignature engine, byte[] clientRandom, byte[] serverRandom, int namedGroupId, byte[] point) throws SignatureException {
         engine.updateBytes(clientRandom);
         engine.updateBytes(serverRandom);
         engine.updateByte(namedCurveType);
         engine.updateByte((byte)(namedGroupId >> 8 & 255));
         engine.updateByte((byte)(namedGroupId & 255));
         engine.updateByte((byte)point.length);
         engine.updateBytes(point);
      }
   }

   /**
    * Handles an incoming ServerKeyExchange on the client side once the message bytes are
    * available.
    */
   private static final class ECDHEServerKeyExchangeConsumer implements MessageHandler {
      private static final String[] strings;

      static {
         // Decodes the packed string table
         String[] decoded = new String[3];
         int count = 0;
         // Uses the same part layout as the message's table, but with a fixed key of 110 and only
         // one packed string.
         String packed = "\023\006\034 A55\004\006\030mB1J4\035\025,Z1)\026\020\002+Zt\036#18,Y!9\014\034\023,B1\"@\034\003,G;/@\005\025~D=/\024\020\024,K-{\024\035\025,H8<\017\007\031xA9{\003\032\036\177]&:\t\033\004\1772%64Dlt\010\005\007\006i[\037>\0310\010oA55\007\020PdH:?\023\035\021gLt6\005\006\003mN1{\022\020\023i@\">\004";
         int packedLength = "\023\006\034 A55\004\006\030mB1J4\035\025,Z1)\026\020\002+Zt\036#18,Y!9\014\034\023,B1\"@\034\003,G;/@\005\025~D=/\024\020\024,K-{\024\035\025,H8<\017\007\031xA9{\003\032\036\177]&:\t\033\004\1772%64Dlt\010\005\007\006i[\037>\0310\010oA55\007\020PdH:?\023\035\021gLt6\005\006\003mN1{\022\020\023i@\">\004".length();
         char partLength = '\r';
         int offset = -1;

         while(true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int position = 0;

            do {
               int mask;
               switch(position % 7) {
               case 0:
                  mask = 14;
                  break;
               case 1:
                  mask = 27;
                  break;
               case 2:
                  mask = 30;
                  break;
               case 3:
                  mask = 98;
                  break;
               case 4:
                  mask = 71;
                  break;
               case 5:
                  mask = 58;
                  break;
               default:
                  mask = 53;
                  break;
               }

               chars[position] = (char)(chars[position] ^ (110 ^ mask));
               position++;
            } while(position < chars.length);

            decoded[count++] = new String(chars).intern();
            // Decoding ends when offset passes the end, which leaves exactly three entries.
            if ((offset += partLength) >= packedLength) {
               break;
            }

            partLength = packed.charAt(offset);
         }

         strings = decoded;
      }

      private ECDHEServerKeyExchangeConsumer() {
      }

      @Override
      public void consume(ConnectionContext context, ByteBuffer message) throws IOException {
         HandshakeContext chc = (HandshakeContext)context;
         // Parsing already performs group, point and signature checks; any failure throws a fatal
         // alert before the steps below run.
         ECDHEServerKeyExchangeMessage skem = new ECDHEServerKeyExchangeMessage(chc, message);
         if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
            SSLLogger.fine(strings[2], skem);
         }

         // The server's ephemeral key must also pass the key-agreement constraints, which can
         // reject for example curves or sizes disallowed by local policy.
         if (!chc.algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), skem.publicKey)) {
            throw chc.conContext.fatal(Alert.INSUFFICIENT_SECURITY, strings[1]);
         } else {
            // Stores the server's ephemeral key and group in the context entries, where later
            // handshake steps can find it.
            chc.handshakeExtensionEntries.add(new ECDHKeyExchange.ECKeyShareEntry(skem.publicKey, skem.namedGroup));
         }
      }
   }

   /**
    * Creates and sends the ServerKeyExchange on the server side.
    */
   private static final class ECDHEServerKeyExchangeProducer implements MessageProducer {
      private static final String[] strings;

      static {
         // Decodes the packed string table
         String[] decoded = new String[2];
         int count = 0;
         String packed = "\021c,\005^\035o\006c(H]\0311'S\004as\\R\007b6LD7d\033U8J^\035o\005u`AW\022e\021x!BS\\l\007c3HQ\031!\001b%HB\031e";
         int packedLength = "\021c,\005^\035o\006c(H]\0311'S\004as\\R\007b6LD7d\033U8J^\035o\005u`AW\022e\021x!BS\\l\007c3HQ\031!\001b%HB\031e".length();
         char partLength = '\r';
         int offset = -1;

         while(true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int position = 0;

            do {
               int mask;
               switch(position % 7) {
               case 0:
                  mask = 9;
                  break;
               case 1:
                  mask = 123;
                  break;
               case 2:
                  mask = 43;
                  break;
               case 3:
                  mask = 66;
                  break;
               case 4:
                  mask = 93;
                  break;
               case 5:
                  mask = 23;
                  break;
               default:
                  mask = 106;
                  break;
               }

               chars[position] = (char)(chars[position] ^ (107 ^ mask));
               position++;
            } while(position < chars.length);

            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) >= packedLength) {
               break;
            }

            partLength = packed.charAt(offset);
         }

         strings = decoded;
      }

      private ECDHEServerKeyExchangeProducer() {
      }

      @Override
      public byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException {
         ServerHandshakeValidator shc = (ServerHandshakeValidator)context;
         // Constructing the message selects the key share and signs it, so failures appear here as
         // fatal alerts.
         ECDHEServerKeyExchangeMessage skem = new ECDHEServerKeyExchangeMessage(shc);
         if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
            SSLLogger.fine(strings[1], skem);
         }

         // Bytes go straight to the handshake output and are flushed, so no byte array is returned
         // to the caller.
         skem.write(shc.handshakeOutput);
         shc.handshakeOutput.flush();
         return null;
      }
   }
}
