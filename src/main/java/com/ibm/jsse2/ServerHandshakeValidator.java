/*
 * Server-side handshake handler: its constructor reads a timeout from a system property and
 * registers CLIENT_HELLO as its message handler, and runHandshake starts the handshake at most
 * once while the transport is open. Two checks walk a certificate array. One requires every key to
 * be EC, with the first curve supported for the cipher suite and each later curve matching the
 * first. The other checks only EC keys against the suite. Each check runs only when its mode in
 * protocolConfig is 1 or 2. Log texts, property keys and exception messages come from a 14-entry
 * string table built at class load.
 */
package com.ibm.jsse2;

import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.io.IOException;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import sun.security.action.GetLongAction;

class ServerHandshakeValidator extends HandshakeBase {
   /**
    * Declared before the other static fields because Java runs static initializers in textual
    * order, so the table is filled before debugEnabled, the static block and algorithmConstraints
    * read it.
    */
   private static final String[] strings = unpackStrings();
   HandshakeExtension handshakeContext;
   KeyExchange.Params keyExchangeParams;
   SignatureSupport.Params signatureParams;
   static final boolean debugEnabled = HexEncoder.getBoolean(strings[9], false);

   static {
      // Logs one of two fine-level messages, chosen by debugEnabled, and only when SSLLogger is on
      // for that branch's key.
      if (debugEnabled) {
         if (SSLLogger.isOn && SSLLogger.isOn(strings[13])) {
            SSLLogger.fine(strings[11]);
         }
      } else if (SSLLogger.isOn && SSLLogger.isOn(strings[5])) {
         SSLLogger.fine(strings[10]);
      }
   }

   final long timeoutMillis;
   private static final long DEFAULT_TIMEOUT_MILLIS = 5000L;
   static final AlgorithmConstraints algorithmConstraints = new LegacyAlgorithmConstraints(strings[7], new SSLAlgorithmDecomposer());
   byte[] cachedBuffer = null;

   ServerHandshakeValidator(SSLContextConfig config, TransportContext conContext) throws IOException {
      super(config, conContext);
      // GetLongAction reads the long system property named by strings[3] inside a privileged block
      // and yields 5000 when it is unset; a negative value such as -1 also becomes 5000, while 0
      // is kept.
      long timeout = AccessController.doPrivileged(new GetLongAction(strings[3], DEFAULT_TIMEOUT_MILLIS));
      this.timeoutMillis = timeout >= 0L ? timeout : DEFAULT_TIMEOUT_MILLIS;
      this.messageHandlers.put(HandshakeType.CLIENT_HELLO.id, HandshakeType.CLIENT_HELLO);
   }

   // Builds the string table from its two packed segments.
   private static String[] unpackStrings() {
      // The first unpack returns the next free index, and the second starts writing there, so the
      // two segments fill consecutive slots.
      String[] table = new String[14];
      int count = unpack("\n#Zvijw=>M I\t88kK>I\t20/\0223B]>*2\0375I[#7-V5M]2~\"LvBF#~$Q3\014]???\037\"DLw0.X9X@6*.[vO@'6.Mv_\\>*.\0377@E8)8\037#BM2,kK>I\t41%Y?K\\%;/\037\005Y@#;k}vAF3;:\n#ZvOL%*\"Y?OH#;k\\>M@9~/P3_\t91?\037#_Lw1%Zvijw=>M I\t#69P#KA8+?N\n#Zvijw=>M I\t88kK>I\t20/\0223B]>*2\0375I[#7-V5M]2~\"LvBF#~*S:C^2:kY9^\t#6.\0375EY?;9\037%Y@#;\02548L3\002A60/L>MB2\n\"R3C\\#;\n#Zvijw.>]:EJw5.FvCOw?k\\3^]>8\"\\7XLw6*LvBFw:$R7EGw.*M7AL#;9L\r-8SzDH9:8W7GL+\n#ZvOL%*\"Y?OH#;kO#NE>=kT3U\t>-kQ9X\t60kz\025\014B2'\0304/TxXE$p'Z1MJ.\037'X9^@#6&L=\n#Zvijw.>]:EJw5.FvCOw*#ZvOL%*\"Y?OH#;kW7_\t91k[9AH>0kO7^H:;?Z$_+4/TxXE$p8Z$ZL%p.Q7NE2\r?^\"YZ\005;:J3_]\022&?Z8_@80", 127, 105, table, 0);
      unpack("eL5\03102YEQ#f1#IDA#Mc#@EA>J*)V\021M#\031-)L\021W%I3)JEA4\031,(\030EL5\0310#JGA\"7eL5\03102YEQ#f1#IDA#Mc#@EA>J*)V\021M#\03103HAK\"M&\"\030^JpM+#\030BA\"O&4!eL5\031 #JEM6P 'LT\0048X0fV^\004 L!*QR\004;\\:\rBW<\025+'VUW8X(#", ';', 6, table, count);
      return table;
   }

   // Each chunk after the first is preceded by its length as a single char.
   private static int unpack(String packed, int firstLength, int key, String[] table, int count) {
      // For example, with firstLength 3 and packed "abc" + (char)2 + "de", the loop decodes "abc",
      // reads 2 at index 3, decodes "de" from index 4 to 6, and returns count + 2.
      int length = firstLength;
      int index = 0;
      while (true) {
         table[count++] = decode(packed.substring(index, index + length), key);
         index += length;
         if (index >= packed.length()) {
            return count;
         }
         // The length is the numeric code of this single char, not a digit.
         length = packed.charAt(index);
         index++;
      }
   }

   private static String decode(String chunk, int key) {
      char[] chars = chunk.toCharArray();
      int position = 0;
      do {
         int mask;
         switch (position % 7) {
            case 0:
               mask = 55;
               break;
            case 1:
               mask = 34;
               break;
            case 2:
               mask = 86;
               break;
            case 3:
               mask = 63;
               break;
            case 4:
               mask = 69;
               break;
            case 5:
               mask = 64;
               break;
            default:
               mask = 62;
               break;
         }
         // Each char is XORed with key ^ mask, and mask cycles by position mod 7; at position 8
         // with key 105, mask is 34 and the char is XORed with 75.
         chars[position] = (char)(chars[position] ^ (key ^ mask));
         ++position;
      } while (position < chars.length);
      // intern returns the canonical String instance for the decoded text.
      return new String(chars).intern();
   }

   @Override
   void runHandshake() throws IOException {
      try {
         if (!this.conContext.isClosed() && !this.handshakeDone) {
            HandshakeType.begin(this);
            // Set only after begin returns, so a throwing handshake leaves handshakeDone false.
            this.handshakeDone = true;
         }
      } catch (IOException e) {
         throw asException(e);
      }

   }

   void validateEcCertificateChain(X509Certificate[] certificates) throws Exception {
      try {
         if (this.protocolConfig.signatureMode != 1 && this.protocolConfig.signatureMode != 2) {
            return;
         }

         // Set from the first certificate and compared against every later one.
         int firstCurveId = -1;
         int index = 0;

         // An empty array passes without error.
         while(index < certificates.length) {
            PublicKey publicKey = certificates[index].getPublicKey();
            if (publicKey == null) {
               throw new Exception(strings[6]);
            }

            if (!(publicKey instanceof ECPublicKey)) {
               throw new Exception(strings[6]);
            }

            ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
            if (params == null) {
               throw new Exception(strings[8]);
            }

            int curveId = SupportedGroups.NamedGroup.forParameters(params).id;
            if (index == 0) {
               firstCurveId = curveId;
               // The first curve must be supported for the negotiated cipherSuite; the curve of
               // every later certificate must match it according to CurveRegistry.matchesCurve.
               if (!CurveRegistry.isSupported(curveId, this.cipherSuite)) {
                  throw new Exception(strings[2]);
               }
            } else if (!CurveRegistry.matchesCurve(curveId, firstCurveId)) {
               throw new Exception(strings[1]);
            }

            ++index;
         }
      } catch (Exception e) {
         // Every exception from the loop, including the ones built above, is passed through
         // asException and rethrown unchanged.
         throw asException(e);
      }
   }

   void validateEcCertificates(X509Certificate[] certificates) throws Exception {
      try {
         // Unlike the chain check, this one compares each EC curve with the cipher suite on its
         // own, not with the first certificate.
         if (this.protocolConfig.keyMode != 1 && this.protocolConfig.keyMode != 2) {
            return;
         }

         int index = 0;

         while(index < certificates.length) {
            PublicKey publicKey = certificates[index].getPublicKey();
            if (publicKey == null) {
               throw new Exception(strings[12]);
            }

            // Only EC keys carry a curve to check; other key types are accepted.
            if (publicKey instanceof ECPublicKey) {
               ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
               if (params == null) {
                  throw new Exception(strings[4]);
               }

               int curveId = SupportedGroups.NamedGroup.forParameters(params).id;
               if (!CurveRegistry.isSupported(curveId, this.cipherSuite)) {
                  throw new Exception(strings[0]);
               }
            }

            ++index;
         }
      } catch (Exception e) {
         throw asException(e);
      }
   }

   /**
    * Returns its argument unchanged with the same static type, so callers can write throw
    * asException(e) and keep that type.
    */
   private static <T extends Exception> T asException(T exception) {
      return exception;
   }
}
