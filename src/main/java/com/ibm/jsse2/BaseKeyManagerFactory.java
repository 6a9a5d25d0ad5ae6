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
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

//
// Base of the key manager factories. It also loads the default key store
// described by system properties. The two implementations are:
//     KeyStoreKeyManagerFactory  -- uses a KeyStoreKeyManager
//     BuilderKeyManagerFactory   -- uses a BuilderKeyManager
//
abstract class BaseKeyManagerFactory extends KeyManagerFactorySpi {

    // Key manager created by engineInit.
    X509ExtendedKeyManager keyManager;

    // Was the keyManager initialized?
    boolean initialized;

    // Password for our keystore.
    private static char[] storePassword;

    // Compared in createKeyManagers; never assigned here, so always null.
    private static String algorithmName;

    // Store path value meaning that no key store file is read.
    private static final String noneMarker;

    // Store type that requires the no-file store path.
    private static final String keyStoreType;

    protected KeyManager[] engineGetKeyManagers() {

        if (!initialized) {
            throw new IllegalStateException(strings[23]);
        }

        return new KeyManager[] { keyManager };
    }


    // Checks whether the file exists inside a privileged block.
    static boolean fileExists(final File file) {
        return ((Boolean) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        if (file.exists())
                            return new Boolean(true);

                        return new Boolean(false);
                    }
                })).booleanValue();
    }

    // Gets the URI for this file inside a privileged block.
    static URI fileToUri(final File file) throws Exception {
        return ((URI) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        return file.toURI();
                    }
                }));
    }

    // Opens an InputStream for this URL inside a privileged block.
    static InputStream openUrlStream(final URL fileURL) throws Exception {
        return ((InputStream) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        return fileURL.openStream();
                    }
                }));
    }

    // Loads the default key store described by system properties.
    static KeyStore loadKeyStore(String provider) throws Exception {

        Map props = null;
        String theStorePW = null;
        InputStream stream = null;
        String fileSeparator = File.separator;
        KeyStore keyStore = null;
        Map map = new HashMap();
        AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    private static final String[] strings2;

                    // Decodes this class's string table.
                    static {
                        String[] out = new String[11];
                        int len = 0;
                        String s = "";
                        int length = s.length();
                        int split = 14;
                        int from = -1;
                        int key = 75;
                        boolean secondPart = false;
                        for (;;) {
                            from++;
                            char[] x = s.substring(from, from + split).toCharArray();
                            int i = 0;
                            do {
                                int c;
                                switch (i % 7) {
                                    case 0:
                                        c = 116;
                                        break;
                                    case 1:
                                        c = 71;
                                        break;
                                    case 2:
                                        c = 52;
                                        break;
                                    case 3:
                                        c = 48;
                                        break;
                                    case 4:
                                        c = 21;
                                        break;
                                    case 5:
                                        c = 111;
                                        break;
                                    default:
                                        c = 70;
                                        break;
                                }
                                x[i] = (char) (x[i] ^ (key ^ c));
                                i++;
                            } while (i < x.length);
                            out[len++] = new String(x).intern();
                            from += split;
                            if (from < length) {
                                split = s.charAt(from);
                                continue;
                            }
                            if (secondPart) {
                                break;
                            }
                            // Continue with the second encoded block.
                            s = "";
                            length = s.length();
                            split = 8;
                            from = -1;
                            key = 83;
                            secondPart = true;
                        }
                        strings2 = out;
                    }

                    public Object run() throws Exception {

                        map.put(strings2[9],
                                System.getProperty(strings2[5], ""));
                        map.put(strings2[3],
                                System.getProperty(strings2[2]));
                        map.put(strings2[6],
                                System.getProperty(strings2[1],
                                        KeyStore.getDefaultType()));
                        map.put(strings2[8],
                                System.getProperty(strings2[7], ""));
                        map.put(strings2[0],
                                System.getProperty(strings2[10],
                                        strings2[4]));
                        return null;
                    }
                });
        props = map;
        String storePath = (String) props.get(strings[9]);
        String storeType = (String) props.get(strings[7]);

        if (strings[13].equals(storeType)) {
            if (!strings[21].equals(storePath))
                throw new IllegalArgumentException(strings[12]);
        }

        // This store path value means no key store file is opened.
        if (!strings[11].equals(storePath)) {
            if (storePath.length() == 0) {
                File defaultFile = null;
                String filePath = "";
                filePath = (String) props.get(strings[4]);
                defaultFile = new File(filePath
                        + fileSeparator
                        + strings[30]
                        + fileSeparator + strings[17]
                        + fileSeparator
                        + strings[15]);

                if (fileExists(defaultFile)) {
                    storePath = defaultFile.getPath();
                } else {

                    defaultFile = new File(filePath
                            + fileSeparator
                            + strings[0]
                            + fileSeparator
                            + strings[25] + fileSeparator
                            + strings[24]);

                    if (fileExists(defaultFile)) {
                        storePath = defaultFile.getPath();
                    } else {
                        throw new Exception(strings[22]
                                + defaultFile);
                    }
                }
            }

            // If storePath represents a URL, take the URL.
            URL fileURL;
            try {
                fileURL = new URL(storePath);
            } catch (MalformedURLException e) {
                // Else if not URL must be a file name. Check if that file
                // exists, then take the URL of that file.
                File theFile = new File(storePath);

                if (!fileExists(theFile)) {
                    throw new Exception(strings[31]
                            + theFile);
                }

                fileURL = fileToUri(theFile).toURL();
            }

            stream = openUrlStream(fileURL);
        }

        try {
            String storeProvider = (String) props.get(strings[8]);

            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.finest(strings[1] + storePath);
                SSLLogger.finest(strings[29] + storeType);
                SSLLogger.finest(strings[5] + storeProvider);
            }

            // Without a store type there is no key store.
            if (storeType.length() == 0) {
                return keyStore;
            }

            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.finest(strings[14]);
            }

            // Create the KeyStore
            if (storeProvider.length() == 0) {
                keyStore = KeyStore.getInstance(storeType);
            } else {
                keyStore = KeyStore.getInstance(storeType, storeProvider);
            }

            // Get the plain text password
            theStorePW = (String) props.get(strings[27]);
            if (theStorePW.length() != 0) {
                storePassword = theStorePW.toCharArray();
            }

            // For this store type a matching password value means the
            // store is loaded without a password.
            if (strings[13].equals(storeType)) {
                if (theStorePW.equals(strings[18]))
                    keyStore.load(stream, null);
                else
                    keyStore.load(stream, storePassword);
            } else {
                keyStore.load(stream, storePassword);
            }
        } finally {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }

        return keyStore;
    }

    // Builds our keystore and returns the KeyManagers of a default
    // KeyManagerFactory initialized with it.
    static final KeyManager[] createKeyManagers() throws Exception {
        KeyStore keystore = null;
        try {
            keystore = loadKeyStore(strings[16]);
        } catch (SecurityException e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.finest(strings[6] + e);
            }
            throw e;
        } catch (Error e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.finest(strings[19] + e);
            }
            throw e;
        } catch (RuntimeException e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.finest(strings[32] + e);
            }
            throw e;
        } catch (Exception e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.finest(strings[26] + e);
            }
            throw new KeyStoreException(strings[10] + e);
        }
        if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
            SSLLogger.finest(strings[20] + KeyManagerFactory
                    .getDefaultAlgorithm());
        }
        KeyManagerFactory kmfactory =
            KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
        if (strings[28].equals(algorithmName))
            kmfactory.init(keystore, null);
        else
            kmfactory.init(keystore, storePassword);

        return kmfactory.getKeyManagers();
    }

    /*
     * This KeyManagerFactory implementation works on a KeyStore directly.
     */
    public static final class KeyStoreKeyManagerFactory
        extends BaseKeyManagerFactory {
        private static final String[] strings4;

        // Decodes this class's string table.
        static {
            String[] out = new String[8];
            int len = 0;
            String s = "";
            int length = s.length();
            int split = 60;
            int from = -1;
            int key = 59;
            boolean secondPart = false;
            for (;;) {
                from++;
                char[] x = s.substring(from, from + split).toCharArray();
                int i = 0;
                do {
                    int c;
                    switch (i % 7) {
                        case 0:
                            c = 48;
                            break;
                        case 1:
                            c = 16;
                            break;
                        case 2:
                            c = 78;
                            break;
                        case 3:
                            c = 1;
                            break;
                        case 4:
                            c = 66;
                            break;
                        case 5:
                            c = 36;
                            break;
                        default:
                            c = 116;
                            break;
                    }
                    x[i] = (char) (x[i] ^ (key ^ c));
                    i++;
                } while (i < x.length);
                out[len++] = new String(x).intern();
                from += split;
                if (from < length) {
                    split = s.charAt(from);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                // Continue with the second encoded block.
                s = "";
                length = s.length();
                split = 61;
                from = -1;
                key = 77;
                secondPart = true;
            }
            strings4 = out;
        }

        protected void engineInit(ManagerFactoryParameters spec)
                throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException(strings4[2]);
        }

        protected void engineInit(KeyStore ks, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            KeyStore mainKS = ks;
            char[] pw = password;

            if (mainKS == null) {
                try {
                    mainKS = loadKeyStore(strings4[3]);
                    pw = storePassword;
                } catch (SecurityException e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings4[7])) {
                        SSLLogger.finest(strings4[6] + e);
                    }
                    throw e;
                } catch (Error e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings4[7])) {
                        SSLLogger.finest(strings4[4] + e);
                    }
                    throw e;
                } catch (RuntimeException e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings4[7])) {
                        SSLLogger.finest(strings4[0] + e);
                    }
                    throw e;
                } catch (Exception e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings4[7])) {
                        SSLLogger.finest(strings4[5] + e);
                    }
                    throw new KeyStoreException(strings4[1] + e);
                }
            }
            keyManager = new KeyStoreKeyManager(mainKS, pw);
            initialized = true;
        }
    }

    /*
     * This KeyManagerFactory implementation handles using the
     * "KeyStore.Builder" class.
     */
    public static final class BuilderKeyManagerFactory
        extends BaseKeyManagerFactory {
        private static final String[] strings3;

        // Decodes this class's string table.
        static {
            String[] out = new String[9];
            int len = 0;
            String s = "";
            int length = s.length();
            int split = 10;
            int from = -1;
            int key = 19;
            boolean secondPart = false;
            for (;;) {
                from++;
                char[] x = s.substring(from, from + split).toCharArray();
                int i = 0;
                do {
                    int c;
                    switch (i % 7) {
                        case 0:
                            c = 104;
                            break;
                        case 1:
                            c = 26;
                            break;
                        case 2:
                            c = 88;
                            break;
                        case 3:
                            c = 78;
                            break;
                        case 4:
                            c = 50;
                            break;
                        case 5:
                            c = 88;
                            break;
                        default:
                            c = 76;
                            break;
                    }
                    x[i] = (char) (x[i] ^ (key ^ c));
                    i++;
                } while (i < x.length);
                out[len++] = new String(x).intern();
                from += split;
                if (from < length) {
                    split = s.charAt(from);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                // Continue with the second encoded block.
                s = "";
                length = s.length();
                split = 10;
                from = -1;
                key = 99;
                secondPart = true;
            }
            strings3 = out;
        }

        protected void engineInit(KeyStore ks, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            KeyStore mainKS = ks;
            char[] pw = password;

            if (mainKS == null) {
                try {
                    mainKS = loadKeyStore(strings3[0]);
                    pw = storePassword;
                } catch (SecurityException e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings3[7])) {
                        SSLLogger.finest(strings3[1] + e);
                    }
                    throw e;
                } catch (Error e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings3[7])) {
                        SSLLogger.finest(strings3[2] + e);
                    }
                    throw e;
                } catch (RuntimeException e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings3[7])) {
                        SSLLogger.finest(strings3[6] + e);
                    }
                    throw e;
                } catch (Exception e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings3[7])) {
                        SSLLogger.finest(strings3[5] + e);
                    }
                    throw new KeyStoreException(strings3[3] + e);
                }
            }
            try {
                KeyStore.Builder builder =
                    KeyStore.Builder.newInstance
                        (mainKS, new KeyStore.PasswordProtection (pw));
                keyManager = new BuilderKeyManager (builder);
            } catch (RuntimeException e) {
                throw new KeyStoreException (strings3[4], e);
            }
            initialized = true;
        }

        protected void engineInit(ManagerFactoryParameters spec)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyStoreBuilderParameters)) {
                throw new InvalidAlgorithmParameterException
                    (strings3[8]);
            }
            KeyStoreBuilderParameters params = (KeyStoreBuilderParameters)spec;
            List builders = params.getParameters();
            keyManager = new BuilderKeyManager (builders);
            initialized = true;
        }
    }

    private static final String[] strings;

    // Decodes this class's string table.
    static {
        String[] out = new String[33];
        int len = 0;
        String s = "";
        int length = s.length();
        int split = 3;
        int from = -1;
        int key = 118;
        boolean secondPart = false;
        for (;;) {
            from++;
            char[] x = s.substring(from, from + split).toCharArray();
            int i = 0;
            do {
                int c;
                switch (i % 7) {
                    case 0:
                        c = 92;
                        break;
                    case 1:
                        c = 37;
                        break;
                    case 2:
                        c = 125;
                        break;
                    case 3:
                        c = 93;
                        break;
                    case 4:
                        c = 51;
                        break;
                    case 5:
                        c = 20;
                        break;
                    default:
                        c = 60;
                        break;
                }
                x[i] = (char) (x[i] ^ (key ^ c));
                i++;
            } while (i < x.length);
            out[len++] = new String(x).intern();
            from += split;
            if (from < length) {
                split = s.charAt(from);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Continue with the second encoded block.
            s = "";
            length = s.length();
            split = 30;
            from = -1;
            key = 45;
            secondPart = true;
        }
        strings = out;
        noneMarker = strings[11];
        keyStoreType = strings[13];
        storePassword = null;
    }

}
