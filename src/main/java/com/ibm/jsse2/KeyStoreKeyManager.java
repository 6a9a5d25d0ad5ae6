/*
 * Loads the private-key entries of a KeyStore that carry an X.509 certificate chain into an
 * alias-keyed map once, at construction, and answers the JSSE key-manager queries from that map.
 * The choose methods build algorithm constraints from the socket or engine handshake and pass
 * them, with the requested key type and issuers, to collectAliases. collectAliases filters entries
 * by public-key algorithm, the active SP 800-131 or Suite B compliance mode, signature-algorithm
 * constraints and issuer names. getClientAliases and getServerAliases run the same filter with no
 * constraints. The map is written only in the constructor, and each KeyEntry caches its issuer set
 * under its own lock.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.ComplianceChecker;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * Key manager over a snapshot of one KeyStore: later changes to the KeyStore are not seen, because
 * entries are copied only in the constructor.
 */
final class KeyStoreKeyManager extends X509ExtendedKeyManager {
   /**
    * Alias to key entry. HashMap iteration order decides which matching alias collectAliases lists
    * first, and the choose methods return that first one, so the pick does not follow keystore
    * order.
    */
   private Map<String, KeyEntry> entries = new HashMap<>();
   /**
    * Primitive set passed to AlgorithmConstraints.permits for certificate signature algorithms and
    * for the curve checks in Suite B mode.
    */
   private static final Set<CryptoPrimitive> SIGNATURE_PRIMITIVES = Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));
   /**
    * Zero-length array used as the toArray template and as the no-match value in the server choose
    * methods.
    */
   private static final String[] EMPTY_ALIASES = new String[0];
   /**
    * Filled by the static initializer. Indexes 1 and 2 name logger categories, and most others are
    * log-message fragments. Indexes 5 and 9 are algorithm names given to permits, index 8 is a
    * prefix matched in signature names, and indexes 6 and 12 are passed as the sniHost argument.
    */
   private static final String[] lookupStrings;

   /**
    * A null keyStore yields an empty manager. The single password is used for every key entry, so
    * an entry that cannot be recovered with it makes getKey throw UnrecoverableKeyException and
    * aborts construction.
    */
   KeyStoreKeyManager(KeyStore keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      if (keyStore != null) {
         Enumeration<String> aliases = keyStore.aliases();

         while(aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
               Key key = keyStore.getKey(alias, password);
               if (key instanceof PrivateKey) {
                  Certificate[] chain = keyStore.getCertificateChain(alias);
                  // Entries without a chain are dropped here because collectAliases reads chain[0]
                  // without a length check.
                  if (chain == null || chain.length == 0) {
                     continue;
                  }

                  if (chain[0] instanceof X509Certificate) {
                     // The cast below needs an X509Certificate[] runtime type, so a plain
                     // Certificate[] is copied element by element. A later element that is not
                     // X.509 makes arraycopy throw ArrayStoreException.
                     if (!(chain instanceof X509Certificate[])) {
                        X509Certificate[] copy = new X509Certificate[chain.length];
                        System.arraycopy(chain, 0, copy, 0, chain.length);
                        chain = copy;
                     }

                     KeyEntry entry = new KeyEntry((PrivateKey)key, (X509Certificate[])chain);
                     this.entries.put(alias, entry);
                     if (SSLLogger.isOn && SSLLogger.isOn(lookupStrings[1])) {
                        SSLLogger.fine(lookupStrings[10] + alias, (Object[])chain);
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public X509Certificate[] getCertificateChain(String alias) {
      if (alias == null) {
         return null;
      } else {
         KeyEntry entry = this.entries.get(alias);
         // Returns a clone so callers cannot replace elements of the stored chain; the certificate
         // objects themselves are shared.
         return entry == null ? null : entry.certificateChain.clone();
      }
   }

   @Override
   public PrivateKey getPrivateKey(String alias) {
      if (alias == null) {
         return null;
      } else {
         KeyEntry entry = this.entries.get(alias);
         return entry == null ? null : entry.privateKey;
      }
   }

   /**
    * Tries the key types in order and returns the first alias of the first type with any match.
    * For example, with keyType {"RSA", "EC"} and only an EC entry, RSA yields null and EC yields
    * that alias. Constraints are rebuilt for each type.
    */
   @Override
   public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
      if (keyType == null) {
         return null;
      } else {
         for(int i = 0; i < keyType.length; ++i) {
            String[] aliases = this.findAliases(keyType[i], issuers, this.socketConstraints(socket), this.socketVersion(socket));
            if (aliases != null && aliases.length > 0) {
               return aliases[0];
            }
         }

         return null;
      }
   }

   /**
    * Same search as chooseClientAlias, with constraints taken from the engine's handshake session.
    */
   @Override
   public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
      if (keyType == null) {
         return null;
      } else {
         for(int i = 0; i < keyType.length; ++i) {
            String[] aliases = this.findAliases(keyType[i], issuers, this.engineConstraints(engine), this.engineVersion(engine));
            if (aliases != null && aliases.length > 0) {
               return aliases[0];
            }
         }

         return null;
      }
   }

   /**
    * Takes a single key type, passes the SNI names requested on the socket, and passes a different
    * table string depending on whether issuers were given. A null result becomes EMPTY_ALIASES,
    * which the final test maps back to null.
    */
   @Override
   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      if (keyType == null) {
         return null;
      } else {
         String[] aliases;
         if (issuers != null && issuers.length != 0) {
            aliases = this.collectAliases(keyType, issuers, this.socketConstraints(socket), this.socketVersion(socket), AlgorithmTrustManager.requestedServerNames(socket), lookupStrings[12]);
         } else {
            aliases = this.collectAliases(keyType, issuers, this.socketConstraints(socket), this.socketVersion(socket), AlgorithmTrustManager.requestedServerNames(socket), lookupStrings[6]);
            if (aliases == null) {
               aliases = EMPTY_ALIASES;
            }
         }

         return aliases != null && aliases.length > 0 ? aliases[0] : null;
      }
   }

   /**
    * Engine counterpart of chooseServerAlias; both branches pass the same table string.
    */
   @Override
   public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
      if (keyType == null) {
         return null;
      } else {
         String[] aliases;
         if (issuers != null && issuers.length != 0) {
            aliases = this.collectAliases(keyType, issuers, this.engineConstraints(engine), this.engineVersion(engine), AlgorithmTrustManager.requestedServerNames(engine), lookupStrings[12]);
         } else {
            aliases = this.collectAliases(keyType, issuers, this.engineConstraints(engine), this.engineVersion(engine), AlgorithmTrustManager.requestedServerNames(engine), lookupStrings[12]);
            if (aliases == null) {
               aliases = EMPTY_ALIASES;
            }
         }

         return aliases != null && aliases.length > 0 ? aliases[0] : null;
      }
   }

   /**
    * Passes null constraints, so every permits check in collectAliases is skipped. The result is
    * all matching aliases, or null when none match.
    */
   @Override
   public String[] getClientAliases(String keyType, Principal[] issuers) {
      return this.findAliases(keyType, issuers, null, -1);
   }

   @Override
   public String[] getServerAliases(String keyType, Principal[] issuers) {
      return this.findAliases(keyType, issuers, null, -1);
   }

   /**
    * Carries no SNI information into collectAliases.
    */
   private String[] findAliases(String keyType, Principal[] issuers, AlgorithmConstraints constraints, int version) {
      return this.collectAliases(keyType, issuers, constraints, version, null, null);
   }

   /**
    * Returns matching aliases, or null rather than an empty array when none match. Filters run in
    * this order: key type, compliance mode, per-certificate signature constraints, Suite B curve
    * constraints, then issuers. A failure at any step skips the alias.
    */
   private String[] collectAliases(String keyType, Principal[] issuers, AlgorithmConstraints constraints, int version, List<SNIServerName> sniNames, String sniHost) {
      if (keyType == null) {
         return null;
      } else {
         // A null issuer list becomes empty, which the issuer step treats as accepting any issuer.
         if (issuers == null) {
            issuers = new X500Principal[0];
         }

         // Issuers that are not already X500Principal are converted so that the set lookup against
         // getIssuerX500Principal values can match.
         if (!(issuers instanceof X500Principal[])) {
            issuers = toX500Principals(issuers);
         }

         // A key type may carry a second algorithm after a separator, matched against the issuer.
         String issuerKeyType;
         // Splits at the first underscore only. For example, "EC_RSA" gives keyType "EC" and
         // issuerKeyType "RSA".
         if (keyType.contains("_")) {
            int separator = keyType.indexOf("_");
            issuerKeyType = keyType.substring(separator + 1);
            keyType = keyType.substring(0, separator);
         } else {
            issuerKeyType = null;
         }

         List<String> aliases = new ArrayList<>();
         Iterator<Map.Entry<String, KeyEntry>> iterator = this.entries.entrySet().iterator();

         entryLoop:
         while(iterator.hasNext()) {
            Map.Entry<String, KeyEntry> mapEntry = iterator.next();
            String alias = mapEntry.getKey();
            KeyEntry entry = mapEntry.getValue();
            X509Certificate[] chain = entry.certificateChain;
            // The leaf key algorithm must equal keyType. With an issuer type, the second
            // certificate's key algorithm must equal it. For a single-certificate chain, the
            // leaf's upper-cased signature algorithm name must instead contain table string 8
            // followed by the upper-cased issuer type. A chain of an EC leaf under an RSA CA
            // therefore matches "EC_RSA".
            if (keyType.equals(chain[0].getPublicKey().getAlgorithm()) && (issuerKeyType == null || (chain.length > 1 ? issuerKeyType.equals(chain[1].getPublicKey().getAlgorithm()) : chain[0].getSigAlgName().toUpperCase(Locale.ENGLISH).contains(lookupStrings[8] + issuerKeyType.toUpperCase(Locale.ENGLISH))))) {
               // The modes are checked in priority order: SP 800-131 mode 1 (strict level), then
               // mode 2 (transition level), then Suite B. Only the first active mode's check
               // applies.
               if (SecurityModes.sp800131Mode() == 1) {
                  if (!ComplianceChecker.complies(chain, ComplianceChecker.Level.SP800_131_STRICT, constraints)) {
                     if (SSLLogger.isOn && SSLLogger.isOn(lookupStrings[2])) {
                        SSLLogger.fine(lookupStrings[13] + alias + lookupStrings[3]);
                     }
                     continue;
                  }
               } else if (SecurityModes.sp800131Mode() == 2) {
                  if (!ComplianceChecker.complies(chain, ComplianceChecker.Level.SP800_131_TRANS, constraints)) {
                     if (SSLLogger.isOn && SSLLogger.isOn(lookupStrings[1])) {
                        SSLLogger.fine(lookupStrings[16] + alias + lookupStrings[4]);
                     }
                     continue;
                  }
               } else if (SecurityModes.suiteBMode() != 0) {
                  switch(SecurityModes.suiteBMode()) {
                  case 1:
                     // Suite B mode 1 accepts a chain meeting either the 128 or the 192 level.
                     // Mode 2 accepts only the 192 level, and other mode values check nothing
                     // here.
                     if (!ComplianceChecker.complies(chain, ComplianceChecker.Level.SUITEB_128, constraints) && !ComplianceChecker.complies(chain, ComplianceChecker.Level.SUITEB_192, constraints)) {
                        if (SSLLogger.isOn && SSLLogger.isOn(lookupStrings[1])) {
                           SSLLogger.fine(lookupStrings[16] + alias + lookupStrings[7]);
                        }
                        continue;
                     }
                     break;
                  case 2:
                     if (!ComplianceChecker.complies(chain, ComplianceChecker.Level.SUITEB_192, constraints)) {
                        if (SSLLogger.isOn && SSLLogger.isOn(lookupStrings[1])) {
                           SSLLogger.fine(lookupStrings[16] + alias + lookupStrings[0]);
                        }
                        continue;
                     }
                  }
               }

               // Every certificate's signature algorithm must be permitted. One rejection skips
               // the whole alias through the labelled continue, and with null constraints every
               // chain passes.
               if (SecurityModes.checkCertificateSignatures()) {
                  for(int i = 0; i < chain.length; ++i) {
                     X509Certificate certificate = chain[i];
                     String sigAlgName = certificate.getSigAlgName();
                     boolean permitted = true;
                     if (constraints != null && !constraints.permits(SIGNATURE_PRIMITIVES, sigAlgName, null)) {
                        permitted = false;
                     }

                     if (!permitted) {
                        if (SSLLogger.isOn && SSLLogger.isOn(lookupStrings[1])) {
                           SSLLogger.fine(lookupStrings[16] + alias + lookupStrings[11]);
                        }
                        continue entryLoop;
                     }
                  }
               }

               if (SecurityModes.suiteBMode() != 0) {
                  // In Suite B mode an EC leaf on secp256r1 or secp384r1 also needs table string 5
                  // or 9 permitted, respectively. Other curves and non-EC keys pass this step.
                  PublicKey publicKey = chain[0].getPublicKey();
                  if (publicKey instanceof ECPublicKey) {
                     int curveId = SupportedGroups.NamedGroup.forParameters(((ECPublicKey)publicKey).getParams()).id;
                     if (curveId == SupportedGroups.NamedGroup.SECP256_R1.id && constraints != null && !constraints.permits(SIGNATURE_PRIMITIVES, lookupStrings[5], null)) {
                        continue;
                     }

                     if (curveId == SupportedGroups.NamedGroup.SECP384_R1.id && constraints != null && !constraints.permits(SIGNATURE_PRIMITIVES, lookupStrings[9], null)) {
                        continue;
                     }
                  }
               }

               // With no issuer restriction the alias is accepted outright.
               if (issuers.length == 0) {
                  aliases.add(alias);
                  if (SSLLogger.isOn && SSLLogger.isOn(lookupStrings[1])) {
                     SSLLogger.fine(lookupStrings[14] + alias);
                  }
               } else {
                  // The alias is accepted if any requested issuer issued any certificate in its
                  // chain. The break keeps the alias from being added twice.
                  Set<X500Principal> issuerSet = entry.getIssuers();

                  for(int i = 0; i < issuers.length; ++i) {
                     if (issuerSet.contains(issuers[i])) {
                        aliases.add(alias);
                        if (SSLLogger.isOn && SSLLogger.isOn(lookupStrings[1])) {
                           SSLLogger.fine(lookupStrings[15] + alias);
                        }
                        break;
                     }
                  }
               }
            }
         }

         // A zero-length template makes toArray allocate an array of exactly the list's size.
         String[] result = aliases.toArray(EMPTY_ALIASES);
         return result.length == 0 ? null : result;
      }
   }

   /**
    * Converts each non-X500 principal through its getName string. Names that X500Principal rejects
    * are dropped, so the result may be shorter than the input.
    */
   private static X500Principal[] toX500Principals(Principal[] principals) {
      List<X500Principal> principalList = new ArrayList<>(principals.length);

      for(int i = 0; i < principals.length; ++i) {
         Principal principal = principals[i];
         if (principal instanceof X500Principal) {
            principalList.add((X500Principal)principal);
         } else {
            try {
               principalList.add(new X500Principal(principal.getName()));
            } catch (IllegalArgumentException ignored) {
               // names that are not valid X.500 names are skipped
            }
         }
      }

      return principalList.toArray(new X500Principal[principalList.size()]);
   }

   /**
    * Only a connected SSLSocket with a handshake session whose protocol supports signature
    * algorithms gets constraints that include the peer's supported list. Other sessions get
    * constraints from the socket alone, and non-SSL or unconnected sockets get constraints built
    * without a socket.
    */
   private AlgorithmConstraints socketConstraints(Socket socket) {
      if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
         SSLSocket sslSocket = (SSLSocket)socket;
         SSLSession session = sslSocket.getHandshakeSession();
         if (session != null && ProtocolListUtil.supportsSignatureAlgorithms(session.getProtocol())) {
            String[] peerAlgorithms = null;
            // Peer signature algorithms are available only through ExtendedSSLSession; otherwise
            // null is passed.
            if (session instanceof ExtendedSSLSession) {
               peerAlgorithms = ((ExtendedSSLSession)session).getPeerSupportedSignatureAlgorithms();
            }

            return HandshakeAlgorithmConstraints.create(sslSocket, peerAlgorithms, true);
         } else {
            return HandshakeAlgorithmConstraints.create(sslSocket, true);
         }
      } else {
         return HandshakeAlgorithmConstraints.create((SSLSocket)null, true);
      }
   }

   /**
    * Same choice as socketConstraints, with no connection check because an engine has no connected
    * state.
    */
   private AlgorithmConstraints engineConstraints(SSLEngine engine) {
      if (engine != null) {
         SSLSession session = engine.getHandshakeSession();
         if (session != null && ProtocolListUtil.supportsSignatureAlgorithms(session.getProtocol())) {
            String[] peerAlgorithms = null;
            if (session instanceof ExtendedSSLSession) {
               peerAlgorithms = ((ExtendedSSLSession)session).getPeerSupportedSignatureAlgorithms();
            }

            return HandshakeAlgorithmConstraints.create(engine, peerAlgorithms, true);
         } else {
            return HandshakeAlgorithmConstraints.create(engine, true);
         }
      } else {
         return HandshakeAlgorithmConstraints.create(engine, true);
      }
   }

   private int socketVersion(Socket socket) {
      if (SecurityModes.suiteBMode() == 0 || socket == null) {
         return -1;
      } else if (socket.isConnected() && socket instanceof JsseSocket) {
         JsseSocket jsseSocket = (JsseSocket)socket;
         return jsseSocket.context.handshaker instanceof HandshakeBase ? -1 : -1;
      } else {
         return -1;
      }
   }

   private int engineVersion(SSLEngine engine) {
      if (SecurityModes.suiteBMode() == 0) {
         return -1;
      } else if (engine != null && engine instanceof JsseEngine) {
         JsseEngine jsseEngine = (JsseEngine)engine;
         return jsseEngine.context.handshaker instanceof HandshakeBase ? -1 : -1;
      } else {
         return -1;
      }
   }

   static {
      // Decodes the obfuscated string table in two passes, each with its own key.
      String[] decoded = new String[17];
      // Index of the next free slot in decoded; the table holds at most 17 strings across both
      // passes.
      int count = 0;
      // Holds consecutive chunks. The first chunk's length is the initial chunkLength, and the
      // character after each chunk gives the length of the next.
      String blob = "=\036\036\037@hom\007\010[\t#ru\022M\\[bosW\tPVp&s\030\031\037^fciW\031WV#Uh\036\031Z\023A&,N_\022Qjr=\007\037PUjjxY\nv\022\024RRmgz\022\037\nv\022\024RRmgz\022\037;=\036\036\037@hom\007\010[\t#ru\022M\\[bosW\tPVp&s\030\031\037^fciW>o\023;6-Z\\\014\002#ui\005\004\\G#kr\023\010?=\036\036\037@hom\007\010[\t#ru\022M\\[bosW\tPVp&s\030\031\037^fciW>o\023;6-Z\\\014\002#ro\026\003LZwor\031MR\\gc\017N?,\r\0065qt\003\005zpGU\\\005U#9o`8=\036\036\037@hom\007\010[\t#ru\022M\\[bosW\tPVp&s\030\031\037^fciW\031WV#Uh\036\031Z\023A&m\005\002YZoc\004J>9w\017N?,\014\0137qt\003\005zpGU\\\030V\022\024\037Vmro\016MY\\vhy[M^_jgnMM?=\036\036\037@hom\007\010[\t#g=\024\010MGj`t\024\014KV#ut\020\003^GvtxW\014STltt\003\005R\023ju=\031\002K\023sco\032\004KGfb\005U#9o`\017T\020\003PAjhzW\014SZbu=";
      int blobLength = "=\036\036\037@hom\007\010[\t#ru\022M\\[bosW\tPVp&s\030\031\037^fciW\031WV#Uh\036\031Z\023A&,N_\022Qjr=\007\037PUjjxY\nv\022\024RRmgz\022\037\nv\022\024RRmgz\022\037;=\036\036\037@hom\007\010[\t#ru\022M\\[bosW\tPVp&s\030\031\037^fciW>o\023;6-Z\\\014\002#ui\005\004\\G#kr\023\010?=\036\036\037@hom\007\010[\t#ru\022M\\[bosW\tPVp&s\030\031\037^fciW>o\023;6-Z\\\014\002#ro\026\003LZwor\031MR\\gc\017N?,\r\0065qt\003\005zpGU\\\005U#9o`8=\036\036\037@hom\007\010[\t#ru\022M\\[bosW\tPVp&s\030\031\037^fciW\031WV#Uh\036\031Z\023A&m\005\002YZoc\004J>9w\017N?,\014\0137qt\003\005zpGU\\\030V\022\024\037Vmro\016MY\\vhy[M^_jgnMM?=\036\036\037@hom\007\010[\t#g=\024\010MGj`t\024\014KV#ut\020\003^GvtxW\014STltt\003\005R\023ju=\031\002K\023sco\032\004KGfb\005U#9o`\017T\020\003PAjhzW\014SZbu=".length();
      // The first chunk is 65 characters long.
      char chunkLength = 'A';
      int offset = -1;
      int key = 89;
      boolean secondPass = false;

      while(true) {
         // Pre-increment steps past the length character; starting at -1 makes the first chunk
         // begin at index 0.
         ++offset;
         char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
         int pos = 0;

         do {
            int mask;
            // The mask cycles through seven values by position within the chunk, restarting at
            // each chunk.
            switch(pos % 7) {
            case 0:
               mask = 68;
               break;
            case 1:
               mask = 46;
               break;
            case 2:
               mask = 52;
               break;
            case 3:
               mask = 102;
               break;
            case 4:
               mask = 106;
               break;
            case 5:
               mask = 90;
               break;
            default:
               mask = 95;
               break;
            }

            // Each character is XORed with key XOR mask, so the same routine serves both passes
            // with different keys.
            chars[pos] = (char)(chars[pos] ^ (key ^ mask));
            ++pos;
         } while(pos < chars.length);

         // Interning lets equal decoded strings share one instance.
         decoded[count++] = new String(chars).intern();
         // If data remains, the character at the new offset is the next chunk's length, and the
         // loop's pre-increment then skips it.
         if ((offset += chunkLength) < blobLength) {
            chunkLength = blob.charAt(offset);
         } else if (!secondPass) {
            blob = "3uz?8\t\013\0314o09\001\026D4 3uz?8\t\013\0314o09\001\026^ra.p\024\r\0334g/#\025\000\014g4|\0177s`3\"\t\013\0314o09\001\026^";
            blobLength = "3uz?8\t\013\0314o09\001\026D4 3uz?8\t\013\0314o09\001\026^ra.p\024\r\0334g/#\025\000\014g4|\0177s`3\"\t\013\0314o09\001\026^".length();
            chunkLength = '\u0010';
            offset = -1;
            key = 58;
            secondPass = true;
         } else {
            break;
         }
      }

      lookupStrings = decoded;
   }

   /**
    * Pairs a private key with its chain and caches the chain's issuer names for issuer matching.
    */
   private static class KeyEntry {
      PrivateKey privateKey;
      X509Certificate[] certificateChain;
      private Set<X500Principal> issuers;

      KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
         this.privateKey = privateKey;
         this.certificateChain = certificateChain;
      }

      /**
       * Synchronized so that concurrent handshakes build the set once and publish it to other
       * threads. The set holds the issuer of every certificate in the chain, not just the leaf's.
       */
      synchronized Set<X500Principal> getIssuers() {
         if (this.issuers == null) {
            HashSet<X500Principal> issuerSet = new HashSet<>();

            for(int i = 0; i < this.certificateChain.length; ++i) {
               issuerSet.add(this.certificateChain[i].getIssuerX500Principal());
            }

            this.issuers = issuerSet;
         }

         return this.issuers;
      }
   }
}
