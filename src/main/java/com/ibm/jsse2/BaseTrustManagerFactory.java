/*
 * Builds the single X509TrustManager that this TrustManagerFactory SPI hands out, from either a
 * KeyStore or ManagerFactoryParameters given to engineInit. When engineInit gets a null KeyStore,
 * loadKeyStore reads system properties under privilege, picks a store source (a configured path or
 * URL, one of two default files, or none), and loads a KeyStore of the configured type and
 * provider. The two concrete subclasses supply createTrustManager, which wraps the store or
 * parameters in an AlgorithmTrustManager under an algorithm string of their own. The trustManager
 * and initialized fields are shared state, so an engineInit call must succeed before
 * engineGetTrustManagers is called. Message, key and file-name strings come from encoded tables
 * that static initializers expand when the classes load.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;
import java.util.HashMap;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Subclasses only supply the two createTrustManager overloads; initialization, state and retrieval
 * are handled here.
 */
abstract class BaseTrustManagerFactory extends TrustManagerFactorySpi {
  /**
   * Set by either engineInit overload; stays null until a createTrustManager call returns.
   */
  private X509TrustManager trustManager = null;
  /**
   * Turns true only after a createTrustManager call returns, so an init that throws leaves the
   * previous manager and flag in place.
   */
  private boolean initialized = false;
  /**
   * Holds the same table entry that loadKeyStore compares the path against before deciding whether
   * to open a file.
   */
  private static final String nonFileKeyStoreType;
  private static final String unusedConfigName;
  /**
   * Filled once by the static block below; the messages, map keys and file-name parts used in this
   * class index into it.
   */
  private static final String[] decodedStrings;

  // decodes the string table, kept in two encoded strings with their own keys
  static {
    // Thirty slots, so the two encoded strings together must yield exactly this many segments, or
    // the index would run past the array.
    String[] decoded = new String[30];
    int index = 0;
    // Each encoded string is a run of segments. The first segment's length is held in
    // segmentLength, and every later segment is preceded by one char holding its length. With 16
    // here, the first segment is chars 0 to 15, char 16 gives the next length n, and the next
    // segment is chars 17 to 16+n.
    String encoded = ")\0241N~#Q2\024!mk\003V*\002\022)\0241N~#Q2\024!mx\037S4\002!O\025)\0241N~#Q2\024!\035z\002J+\017 XxJ\005\010.\003'Hx\031Q$\006\r-\007n;A\014)\0241N~\035D3\007#Xx\014)\0241N~\035D3\007#Xx,\t\0241N~=D3\007#Xx6D>\022+OsPM<\025dSe\004\005?\003!S*\031K4\022-\\f\031_8\002(\031\003\"\\\177\034Q}\0226Hy\004\005.\022+Oo\\\005/\023*Ic\035@}\003<^o\000Q4\t*\007* \031\003\"\\\177\034Q}\0226Hy\004\005.\022+Oo\\\0058\036'Xz\004L2\010~\035\034\031\003\"\\\177\034Q}\0226Hy\004\005.\022+Oo\\\0058\0246RxJ\005\021)\0241N~#Q2\024!\035~\tU8\\d\n)\0241N~#Q2\024!#\023\tdYo\026D(\n0\035~\002P.\022dN~\037W8F\"Tf\025\005;\t1SnJ\005%\036\007*Se\004\0051\t%Y*\004M8F Xl\021P1\022dIx\005V)F7Ie\002@gF\004\023)\nx\0137\0257Xi\021F8\0240N\027\021\t%Yc\036B}\022,X*\004W(\0250\035y\004J/\003\0107\0072\\B\037H8\0031\017&\010.\003'Hx\031Q$\0031\017&\034\t\0241N~PV)\t6X*\026L1\003dSe\004\005;\t1SnJ\005\014)\0241N~\035D3\007#Xx\007>\007'Xx\004V\014)\0241N~#Q2\024!\007*\004\023)\nx";
    int length = ")\0241N~#Q2\024!mk\003V*\002\022)\0241N~#Q2\024!mx\037S4\002!O\025)\0241N~#Q2\024!\035z\002J+\017 XxJ\005\010.\003'Hx\031Q$\006\r-\007n;A\014)\0241N~\035D3\007#Xx\014)\0241N~\035D3\007#Xx,\t\0241N~=D3\007#Xx6D>\022+OsPM<\025dSe\004\005?\003!S*\031K4\022-\\f\031_8\002(\031\003\"\\\177\034Q}\0226Hy\004\005.\022+Oo\\\005/\023*Ic\035@}\003<^o\000Q4\t*\007* \031\003\"\\\177\034Q}\0226Hy\004\005.\022+Oo\\\0058\036'Xz\004L2\010~\035\034\031\003\"\\\177\034Q}\0226Hy\004\005.\022+Oo\\\0058\0246RxJ\005\021)\0241N~#Q2\024!\035~\tU8\\d\n)\0241N~#Q2\024!#\023\tdYo\026D(\n0\035~\002P.\022dN~\037W8F\"Tf\025\005;\t1SnJ\005%\036\007*Se\004\0051\t%Y*\004M8F Xl\021P1\022dIx\005V)F7Ie\002@gF\004\023)\nx\0137\0257Xi\021F8\0240N\027\021\t%Yc\036B}\022,X*\004W(\0250\035y\004J/\003\0107\0072\\B\037H8\0031\017&\010.\003'Hx\031Q$\0031\017&\034\t\0241N~PV)\t6X*\026L1\003dSe\004\005;\t1SnJ\005\014)\0241N~\035D3\007#Xx\007>\007'Xx\004V\014)\0241N~#Q2\024!\007*\004\023)\nx".length();
    char segmentLength = '\020';
    int position = -1;
    int key = 48;
    // Makes one pass over this string with key 48, then one over the second string with key 44;
    // the key check below tells the two passes apart.
    while (true) {
      // Moves from -1 to 0 at the start, and later steps over the length char, so the substring
      // begins at the segment's first data char.
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
      int offset = 0;
      // The do-while runs its body before testing, so every segment must hold at least one char.
      do {
        int mask;
        // The mask cycles with offset mod 7, so offsets 0, 7 and 14 share a mask; each char is
        // XORed with key XOR that mask.
        switch (offset % 7) {
          case 0:
            mask = 109;
            break;
          case 1:
            mask = 86;
            break;
          case 2:
            mask = 116;
            break;
          case 3:
            mask = 13;
            break;
          case 4:
            mask = 58;
            break;
          case 5:
            mask = 64;
            break;
          default:
            mask = 21;
            break;
        }
        chars[offset] = (char) (chars[offset] ^ (key ^ mask));
        offset++;
      } while (offset < chars.length);
      // intern makes equal decoded entries share one canonical String instance.
      decoded[(index++)] = new String(chars).intern();
      position += segmentLength;
      // If data remains, the char at position gives the next segment's length, and the increment
      // at the top of the loop then skips that char.
      if (position < length) {
        segmentLength = encoded.charAt(position);
        continue;
      }
      // The second string is spent, so the table is complete.
      if (key == 44) {
        break;
      }
      // Switches to the second string: restart at -1, first segment length 65 ('A'), key 44.
      encoded = "+\033.@nBW$\016vRe\000\0275\010-Rb?M.\010=\001{\031J5Z:D6\"v\017?xHpLM3\017+UE\030V3\037\014Xf\t\031(\txq]/jpK)\005\037>@c\000Ma\016*Te\030\0312\0167Ss@\0312\037;Td\005M8Z=Yu\tI5\0237O,L\0165\010-Rb?M.\010=uo\034\\";
      length = "+\033.@nBW$\016vRe\000\0275\010-Rb?M.\010=\001{\031J5Z:D6\"v\017?xHpLM3\017+UE\030V3\037\014Xf\t\031(\txq]/jpK)\005\037>@c\000Ma\016*Te\030\0312\0167Ss@\0312\037;Td\005M8Z=Yu\tI5\0237O,L\0165\010-Rb?M.\010=uo\034\\".length();
      segmentLength = 'A';
      position = -1;
      key = 44;
    }
    // The two fields below read fixed entries, so they are assigned only after both passes have
    // filled the table.
    decodedStrings = decoded;
    unusedConfigName = decodedStrings[23];
    nonFileKeyStoreType = decodedStrings[15];
  }

  /**
   * A null store makes loadKeyStore build one from system properties. Each failure is logged when
   * debug logging for that category is on, then rethrown. SecurityException is caught before
   * RuntimeException, its superclass, so it gets its own message. Unchecked throwables pass
   * through unchanged, while checked ones become a KeyStoreException carrying the cause's text.
   * loadKeyStore can return null when the type property is empty, and that null goes on to
   * createTrustManager.
   */
  @Override
  protected void engineInit(KeyStore keyStore) throws KeyStoreException {
    if (keyStore == null) {
      try {
        keyStore = loadKeyStore(decodedStrings[5]);
      }
      catch (SecurityException securityException) {
        if ((SSLLogger.isOn) && (SSLLogger.isOn(decodedStrings[5]))) {
          SSLLogger.fine(decodedStrings[28] + securityException);
        }
        throw securityException;
      }
      catch (Error error) {
        if ((SSLLogger.isOn) && (SSLLogger.isOn(decodedStrings[5]))) {
          SSLLogger.fine(decodedStrings[10] + error);
        }
        throw error;
      }
      catch (RuntimeException runtimeException) {
        if ((SSLLogger.isOn) && (SSLLogger.isOn(decodedStrings[5]))) {
          SSLLogger.fine(decodedStrings[8] + runtimeException);
        }
        throw runtimeException;
      }
      catch (Exception exception) {
        if ((SSLLogger.isOn) && (SSLLogger.isOn(decodedStrings[5]))) {
          SSLLogger.fine(decodedStrings[9] + exception);
        }
        throw new KeyStoreException(decodedStrings[14] + exception);
      }
    }
    // initialized is set only after createTrustManager returns, so a failure leaves
    // engineGetTrustManagers behaving as it did before.
    this.trustManager = createTrustManager(keyStore);
    this.initialized = true;
  }

  abstract X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException;

  abstract X509TrustManager createTrustManager(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException;



  /**
   * The subclass does all the validation and throws InvalidAlgorithmParameterException for kinds
   * it refuses; there is no fallback to system properties on this path.
   */
  @Override
  protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
    this.trustManager = createTrustManager(parameters);
    this.initialized = true;
  }

  /**
   * Each call returns a fresh one-element array holding the same manager, so a caller that changes
   * the array does not affect the factory.
   */
  @Override
  protected TrustManager[] engineGetTrustManagers() {
    if (!this.initialized) {
      throw new IllegalStateException(decodedStrings[7]);
    }
    return new TrustManager[] { this.trustManager };
  }

  /**
   * The existence check runs inside doPrivileged, so it uses this class's permissions rather than
   * those of every caller on the stack.
   */
  private static boolean fileExists(final File file) {
    return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return file.exists() ? new Boolean(true) : new Boolean(false);
      }
    })).booleanValue();
  }

  /**
   * Checked exceptions thrown inside a PrivilegedExceptionAction come out wrapped in
   * PrivilegedActionException, which is why the throws clause is broad.
   */
  static URI toUri(final File file) throws Exception {
    return (URI)AccessController.doPrivileged(new PrivilegedExceptionAction() {
      @Override
      public Object run() throws IOException {
        return file.toURI();
      }
    });
  }

  /**
   * Opens the URL under privilege; the caller owns the returned stream and must close it, as
   * loadKeyStore does in its finally block.
   */
  static InputStream openStream(final URL url) throws Exception {
    return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
      @Override
      public Object run() throws IOException {
        return url.openStream();
      }
    });
  }

  /**
   * Returns null when the type property is empty. Otherwise it returns a KeyStore loaded from the
   * chosen stream, or from a null stream when no file is opened. The finally block closes the
   * stream on every exit, including the early return and any exception.
   */
  static KeyStore loadKeyStore(String name) throws Exception {
    KeyStore keyStore = null;

    InputStream stream = null;
    try {
      // Filled inside the privileged action below and read afterwards; it is final so the
      // anonymous class can capture it.
      final HashMap properties = new HashMap();
      final String separator = File.separator;

      String baseDir = null;

      String path = null;
      String type = null;
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        @Override
        public Object run() throws Exception {

          // Copies five system properties into the map under keys from propertyNames; reading them
          // needs property permission, hence the privileged block. Two have no default and can map
          // to null, one falls back to KeyStore.getDefaultType(), and two fall back to an empty
          // string.
          properties.put(propertyNames[0], System.getProperty(propertyNames[8]));
          properties.put(propertyNames[5], System.getProperty(propertyNames[4]));
          properties.put(propertyNames[6], System.getProperty(propertyNames[1], KeyStore.getDefaultType()));
          properties.put(propertyNames[2], System.getProperty(propertyNames[9], ""));
          properties.put(propertyNames[7], System.getProperty(propertyNames[3], ""));
          return null;
        }
        // Ten decoded names, filled by the static block below before run can be called.
        private static final String[] propertyNames = new String[10];

        // decodes the property names, kept in two encoded strings with their own keys
        static
        {
          // Uses the same segment scheme as the outer table: the first string with key 64 and
          // first segment length 10, then a second string with key 63 and first length 24.
          int index = 0;
          String encoded = "+\007)\026\034M\0060\0079\0345\024*\004\0200\034:\001r\026\033r\\+\007)\026\034M\0060\00791\021n\027\022+\007)\026\034M\0060\00795\032q\0046\0219\027 5\024*\004\0200\034:\001r\026\033r\\+\007)\026\034M\0060\00795\tm\001(\032.\001\t5\024*\004Fv\0352\020\0105\024*\004 q\037:\016+\007)\026\034M\0060\00791\021n\027\020+\007)\026\034M\0060\00795\tm\001(\021";
          int length = "+\007)\026\034M\0060\0079\0345\024*\004\0200\034:\001r\026\033r\\+\007)\026\034M\0060\00791\021n\027\022+\007)\026\034M\0060\00795\032q\0046\0219\027 5\024*\004\0200\034:\001r\026\033r\\+\007)\026\034M\0060\00795\tm\001(\032.\001\t5\024*\004Fv\0352\020\0105\024*\004 q\037:\016+\007)\026\034M\0060\00791\021n\027\020+\007)\026\034M\0060\00795\tm\001(\021".length();
          char segmentLength = '\n';
          int position = -1;
          int key = 64;
          while (true)
          {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int offset = 0;
            do {
              int mask;
              // This mask cycle is separate from the outer table's.
              switch (offset % 7) {
                case 0:
                  mask = 31;
                  break;
                case 1:
                  mask = 53;
                  break;
                case 2:
                  mask = 28;
                  break;
                case 3:
                  mask = 37;
                  break;
                case 4:
                  mask = 40;
                  break;
                case 5:
                  mask = 94;
                  break;
                default:
                  mask = 50;
                  break;
              }
              chars[offset] = (char) (chars[offset] ^ (key ^ mask));
              offset++;
            } while (offset < chars.length);
            propertyNames[(index++)] = new String(chars).intern();
            position += segmentLength;
            if (position < length) {
              segmentLength = encoded.charAt(position);
              continue;
            }
            if (key == 63) {
              break;
            }
            // Second pass; the key check above ends the loop once this string is spent.
            encoded = "JkU{oOcE~\rid\r#TxVic2yOxF JkU{oOcE~\rid\r#TxVic2yOxFJe\016{InFh";
            length = "JkU{oOcE~\rid\r#TxVic2yOxF JkU{oOcE~\rid\r#TxVic2yOxFJe\016{InFh".length();
            segmentLength = '\030';
            position = -1;
            key = 63;
          }
        }
      });
      // HashMap.get gives null for a missing key or a null value, so path can be null here, which
      // selects the default-file search below.
      path = (String)properties.get(decodedStrings[12]);
      type = (String)properties.get(decodedStrings[29]);

      // One type value is tied to one path value. Pairing that type with any other path, a null
      // path included, is rejected.
      if (decodedStrings[4].equals(type)) {
        if (!decodedStrings[26].equals(path)) {
          throw new IllegalArgumentException(decodedStrings[27]);
        }
      }

      // this path value means that no store file is opened
      if (!decodedStrings[15].equals(path)) {
        // With no path configured, two fixed locations under the base directory are tried in
        // order, each built as base, separator and three parts. The first that exists wins; if
        // neither exists, the error names the second.
        if (path == null) {
          baseDir = (String)properties.get(decodedStrings[18]);
          File defaultFile = new File(baseDir + separator + decodedStrings[21] + separator + decodedStrings[20] + separator + decodedStrings[16]);

          if (fileExists(defaultFile)) {
            path = defaultFile.getPath();
          }
          else {
            defaultFile = new File(baseDir + separator + decodedStrings[19] + 
              separator + decodedStrings[3] + separator + decodedStrings[24]);
            if (fileExists(defaultFile))
              path = defaultFile.getPath();
            else {
              throw new Exception(decodedStrings[13] + defaultFile);
            }
          }
        }

        // The path is tried first as a URL. Only a MalformedURLException turns it into a file
        // path, which must then exist and is converted through toUri, so both cases are opened the
        // same way.
        URL url;
        try { url = new URL(path);
        }
        catch (MalformedURLException malformedURLException) {
          File file = new File(path);
          if (fileExists(file))
            url = toUri(file).toURL();
          else throw new Exception(decodedStrings[22] + file);
        }

        stream = openStream(url);
      }

      String provider = (String)properties.get(decodedStrings[1]);

      if (SSLLogger.isOn) {
        if (SSLLogger.isOn(decodedStrings[6])) {
          SSLLogger.fine(decodedStrings[25] + path);
          SSLLogger.fine(decodedStrings[11] + type);
          SSLLogger.fine(decodedStrings[2] + provider); } 
      }
      // An empty type returns keyStore while it is still null; the finally block still closes any
      // stream opened above.
      if (type.length() == 0) {
        return keyStore;
      }
      if (SSLLogger.isOn) {
        if (SSLLogger.isOn(decodedStrings[5])) {
          SSLLogger.fine(decodedStrings[17]);
        }
      }

      // With an empty provider, any installed provider that supports the type is used. Otherwise
      // getInstance requires that named provider and throws NoSuchProviderException if it is not
      // installed.
      if (provider.length() == 0) keyStore = KeyStore.getInstance(type); else {
        keyStore = KeyStore.getInstance(type, provider);
      }

      char[] passwordChars = null;

      // An empty password is passed to load as null rather than as an empty array.
      String password = (String)properties.get(decodedStrings[0]);
      if (password.length() != 0) {
        passwordChars = password.toCharArray();
      }
      // stream is null here when the path selected no file.
      keyStore.load(stream, passwordChars);

      // Overwrites the password copy after loading so its chars do not linger in the heap.
      if (passwordChars != null)
        for (int i = 0; i < passwordChars.length; i++)
          passwordChars[i] = '\000';
    }
    finally
    {
      // Closing here covers the early return and every exception thrown after the stream was
      // opened.
      if (stream != null) {
        stream.close();
        stream = null;
      }
    }

    return keyStore;
  }

  /**
   * Supports only KeyStore-based init; any ManagerFactoryParameters, a null one included, is
   * refused.
   */
  public static final class X509TrustManagerFactory extends BaseTrustManagerFactory
  {
    @Override
    X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException {
      return new AlgorithmTrustManager(x509Algorithms[1], keyStore);
    }

    @Override
    X509TrustManager createTrustManager(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException
    {
      throw new InvalidAlgorithmParameterException(x509Algorithms[0]);
    }
    /**
     * Two entries, filled by the static block below.
     */
    private static final String[] x509Algorithms = new String[2];

    // decodes the string table
    static {
      // A single-string form of the segment scheme, with a fixed key of 116 and a first segment
      // length of 65. The loop ends as soon as position reaches the end, with no second pass.
      int index = 0;
      String encoded = "V \033>j\030z{f_J+\"iipYA+/|agR'>-ckf\013fj\007mwF_h8)$.{Dsj*imaDu3lxogJj/8m|f\006]|Fw&)";

      int length = "V \033>j\030z{f_J+\"iipYA+/|agR'>-ckf\013fj\007mwF_h8)$.{Dsj*imaDu3lxogJj/8m|f\006]|Fw&)".length();
      char segmentLength = 'A';
      int position = -1;

      while (true)
      {
        position++;
        char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
        int offset = 0;
        do {
          int mask;
          switch (offset % 7) {
            case 0:
              mask = 122;
              break;
            case 1:
              mask = 97;
              break;
            case 2:
              mask = 95;
              break;
            case 3:
              mask = 115;
              break;
            case 4:
              mask = 62;
              break;
            case 5:
              mask = 56;
              break;
            default:
              mask = 124;
              break;
          }
          chars[offset] = (char) (chars[offset] ^ (116 ^ mask));
          offset++;
        } while (offset < chars.length);
        x509Algorithms[(index++)] = new String(chars).intern();
        position += segmentLength;
        if (position >= length) {
          break;
        }
        segmentLength = encoded.charAt(position);
      }
    }
  }

  /**
   * Accepts a KeyStore, or a CertPathTrustManagerParameters that wraps PKIXBuilderParameters. The
   * two paths pass different entries, 0 and 1, to AlgorithmTrustManager.
   */
  public static final class PKIXTrustManagerFactory extends BaseTrustManagerFactory
  {
    @Override
    X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException {
      return new AlgorithmTrustManager(pkixAlgorithms[0], keyStore);
    }

    @Override
    X509TrustManager createTrustManager(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException
    {
      // There are two separate rejections, first for the wrong wrapper and then for the wrong
      // certification-path parameter class; a null parameters object fails the first instanceof.
      if (!(parameters instanceof CertPathTrustManagerParameters)) {
        throw new InvalidAlgorithmParameterException(pkixAlgorithms[3]);
      }
      CertPathParameters certPathParameters = ((CertPathTrustManagerParameters)parameters)
        .getParameters();
      if (!(certPathParameters instanceof PKIXBuilderParameters)) {
        throw new InvalidAlgorithmParameterException(pkixAlgorithms[2]);
      }
      PKIXBuilderParameters builderParameters = (PKIXBuilderParameters)certPathParameters;
      return new AlgorithmTrustManager(pkixAlgorithms[1], builderParameters);
    }

    /**
     * Four entries, two from each encoded string below.
     */
    private static final String[] pkixAlgorithms = new String[4];

    // decodes the string table, kept in two encoded strings with their own keys
    static {
      int index = 0;
      // The first string holds two four-char segments: chars 0 to 3, a length char of 4 at index
      // 4, then chars 5 to 8. Key 123 applies here, then 51 for the second string, whose first
      // segment length is 53.
      String encoded = "-NU-\004-NU-";
      int length = "-NU-\004-NU-".length();
      char segmentLength = '\004';
      int position = -1;
      int key = 123;
      while (true) {
        position++;
        char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
        int offset = 0;
        do {
          int mask;
          switch (offset % 7) {
            case 0:
              mask = 6;
              break;
            case 1:
              mask = 126;
              break;
            case 2:
              mask = 103;
              break;
            case 3:
              mask = 14;
              break;
            case 4:
              mask = 44;
              break;
            case 5:
              mask = 42;
              break;
            default:
              mask = 29;
              break;
          }
          chars[offset] = (char) (chars[offset] ^ (key ^ mask));
          offset++;
        } while (offset < chars.length);
        pkixAlgorithms[(index++)] = new String(chars).intern();
        position += segmentLength;
        if (position < length) {
          segmentLength = encoded.charAt(position);
          continue;
        }
        if (key == 51) {
          break;
        }
        encoded = "e\006\035e?M\\@> p~wOR(&{~zZZ?-\035q|KQ>tmTPvw8=Q{|\\e,&\\r|ZP?'\0233e,&\\r|ZP?'\035rl]Am6X?x\016v(&IOxZ]\031&HlmcT#5Zzk~T?5PzmKG>";
        length = "e\006\035e?M\\@> p~wOR(&{~zZZ?-\035q|KQ>tmTPvw8=Q{|\\e,&\\r|ZP?'\0233e,&\\r|ZP?'\035rl]Am6X?x\016v(&IOxZ]\031&HlmcT#5Zzk~T?5PzmKG>".length();
        segmentLength = '5';
        position = -1;
        key = 51;
      }
    }
  }
}
