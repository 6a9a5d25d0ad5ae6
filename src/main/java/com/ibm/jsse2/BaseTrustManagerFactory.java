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

abstract class BaseTrustManagerFactory extends TrustManagerFactorySpi {
  private X509TrustManager trustManager = null;
  private boolean initialized = false;
  private static final String nonFileKeyStoreType;
  private static final String unusedConfigName;
  private static final String[] decodedStrings;

  // decodes the string table, kept in two encoded strings with their own keys
  static {
    String[] decoded = new String[30];
    int index = 0;
    String encoded = "";
    int length = "".length();
    char segmentLength = '\020';
    int position = -1;
    int key = 48;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
      int offset = 0;
      do {
        int mask;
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
      decoded[(index++)] = new String(chars).intern();
      position += segmentLength;
      if (position < length) {
        segmentLength = encoded.charAt(position);
        continue;
      }
      if (key == 44) {
        break;
      }
      encoded = "";
      length = "".length();
      segmentLength = 'A';
      position = -1;
      key = 44;
    }
    decodedStrings = decoded;
    unusedConfigName = decodedStrings[23];
    nonFileKeyStoreType = decodedStrings[15];
  }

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
    this.trustManager = createTrustManager(keyStore);
    this.initialized = true;
  }

  abstract X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException;

  abstract X509TrustManager createTrustManager(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException;



  @Override
  protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
    this.trustManager = createTrustManager(parameters);
    this.initialized = true;
  }

  @Override
  protected TrustManager[] engineGetTrustManagers() {
    if (!this.initialized) {
      throw new IllegalStateException(decodedStrings[7]);
    }
    return new TrustManager[] { this.trustManager };
  }

  private static boolean fileExists(final File file) {
    return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return file.exists() ? new Boolean(true) : new Boolean(false);
      }
    })).booleanValue();
  }

  static URI toUri(final File file) throws Exception {
    return (URI)AccessController.doPrivileged(new PrivilegedExceptionAction() {
      @Override
      public Object run() throws IOException {
        return file.toURI();
      }
    });
  }

  static InputStream openStream(final URL url) throws Exception {
    return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
      @Override
      public Object run() throws IOException {
        return url.openStream();
      }
    });
  }

  static KeyStore loadKeyStore(String name) throws Exception {
    KeyStore keyStore = null;

    InputStream stream = null;
    try {
      final HashMap properties = new HashMap();
      final String separator = File.separator;

      String baseDir = null;

      String path = null;
      String type = null;
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        @Override
        public Object run() throws Exception {

          properties.put(propertyNames[0], System.getProperty(propertyNames[8]));
          properties.put(propertyNames[5], System.getProperty(propertyNames[4]));
          properties.put(propertyNames[6], System.getProperty(propertyNames[1], KeyStore.getDefaultType()));
          properties.put(propertyNames[2], System.getProperty(propertyNames[9], ""));
          properties.put(propertyNames[7], System.getProperty(propertyNames[3], ""));
          return null;
        }
        private static final String[] propertyNames = new String[10];

        // decodes the property names, kept in two encoded strings with their own keys
        static
        {
          int index = 0;
          String encoded = "";
          int length = "".length();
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
            encoded = "";
            length = "".length();
            segmentLength = '\030';
            position = -1;
            key = 63;
          }
        }
      });
      path = (String)properties.get(decodedStrings[12]);
      type = (String)properties.get(decodedStrings[29]);

      if (decodedStrings[4].equals(type)) {
        if (!decodedStrings[26].equals(path)) {
          throw new IllegalArgumentException(decodedStrings[27]);
        }
      }

      // this path value means that no store file is opened
      if (!decodedStrings[15].equals(path)) {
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
      if (type.length() == 0) {
        return keyStore;
      }
      if (SSLLogger.isOn) {
        if (SSLLogger.isOn(decodedStrings[5])) {
          SSLLogger.fine(decodedStrings[17]);
        }
      }

      if (provider.length() == 0) keyStore = KeyStore.getInstance(type); else {
        keyStore = KeyStore.getInstance(type, provider);
      }

      char[] passwordChars = null;

      String password = (String)properties.get(decodedStrings[0]);
      if (password.length() != 0) {
        passwordChars = password.toCharArray();
      }
      keyStore.load(stream, passwordChars);

      if (passwordChars != null)
        for (int i = 0; i < passwordChars.length; i++)
          passwordChars[i] = '\000';
    }
    finally
    {
      if (stream != null) {
        stream.close();
        stream = null;
      }
    }

    return keyStore;
  }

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
    private static final String[] x509Algorithms = new String[2];

    // decodes the string table
    static {
      int index = 0;
      String encoded = "";

      int length = "".length();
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

  public static final class PKIXTrustManagerFactory extends BaseTrustManagerFactory
  {
    @Override
    X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException {
      return new AlgorithmTrustManager(pkixAlgorithms[0], keyStore);
    }

    @Override
    X509TrustManager createTrustManager(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException
    {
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

    private static final String[] pkixAlgorithms = new String[4];

    // decodes the string table, kept in two encoded strings with their own keys
    static {
      int index = 0;
      String encoded = "";
      int length = "".length();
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
        encoded = "";
        length = "".length();
        segmentLength = '5';
        position = -1;
        key = 51;
      }
    }
  }
}
