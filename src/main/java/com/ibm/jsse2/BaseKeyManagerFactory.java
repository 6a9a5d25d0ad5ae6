/*
 * Supplies TLS key managers through two KeyManagerFactorySpi subclasses that share the state and
 * helpers of an abstract base. Each engineInit that returns normally fills the inherited
 * keyManager and then sets initialized, and engineGetKeyManagers refuses to hand anything out
 * before that. When engineInit gets a null KeyStore it falls back to loadKeyStore. loadKeyStore
 * reads the store location, type, provider and password from system properties, opens the store as
 * a URL or file inside privileged blocks, and records the password in a static field that the
 * fallback then passes on. createKeyManagers runs the same load and gives the result to the
 * platform's default KeyManagerFactory.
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

    /**
     * Returns the one key manager built by engineInit, wrapped in a new one-element array on each
     * call. A caller that changes the array does not affect later calls, but all callers share the
     * same manager object.
     */
    protected KeyManager[] engineGetKeyManagers() {

        // initialized is set only as the last step of an engineInit that returned normally, so a
        // factory that was never initialized fails here instead of returning a null manager.
        if (!initialized) {
            throw new IllegalStateException(strings[23]);
        }

        return new KeyManager[] { keyManager };
    }


    // Checks whether the file exists inside a privileged block.
    static boolean fileExists(final File file) {
        // Runs the check through doPrivileged so that file permissions are checked against this
        // code's protection domain and not against every caller on the stack. The Boolean result
        // is unboxed after the call.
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
        // A checked exception thrown inside run reaches the caller wrapped in
        // PrivilegedActionException, which the throws Exception clause passes on unchanged.
        return ((URI) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        return file.toURI();
                    }
                }));
    }

    // Opens an InputStream for this URL inside a privileged block.
    static InputStream openUrlStream(final URL fileURL) throws Exception {
        // The caller owns the returned stream and must close it. loadKeyStore does this in the
        // finally block after its store has loaded.
        return ((InputStream) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        return fileURL.openStream();
                    }
                }));
    }

    // Loads the default key store described by system properties.
    static KeyStore loadKeyStore(String provider) throws Exception {

        // stream stays null when the store path is the no-file value, and keyStore is returned as
        // null when no store type is set.
        String theStorePW = null;
        InputStream stream = null;
        String fileSeparator = File.separator;
        KeyStore keyStore = null;
        // props is filled inside a privileged block because reading system properties can need
        // permission under a security manager. All later steps read from this map and do not read
        // the properties again.
        Map props = new HashMap();
        AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    private static final String[] strings2;

                    // Decodes this class's string table.
                    static {
                        // Results fill out in the order the segments appear, and the array is
                        // sized for eleven entries. The indices used in run therefore depend on
                        // segment order.
                        String[] out = new String[11];
                        int len = 0;
                        String s = "Ti\006(*K\177Z_\020\016,Gh\032Um\t\032&\ncZxQ\010-H#Ti\006(*K\177ZX\006\013;\tUm\t\032pLbRi";
                        int length = s.length();
                        int split = 14;
                        int from = -1;
                        int key = 75;
                        boolean secondPart = false;
                        // Each pass takes one segment of split chars. The char right after the
                        // segment gives the next segment's length, and the pre-increment of from
                        // skips over that length char.
                        for (;;) {
                            from++;
                            char[] x = s.substring(from, from + split).toCharArray();
                            int i = 0;
                            do {
                                int c;
                                // The mask repeats every seven positions, so positions 0, 7 and 14
                                // of a segment all use the first constant. Each char is XORed with
                                // key ^ c.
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
                            // Interning makes equal entries share one String instance.
                            out[len++] = new String(x).intern();
                            from += split;
                            // The loop leaves a block only when from lands exactly on its end, so
                            // the last segment of a block has no length char after it.
                            if (from < length) {
                                split = s.charAt(from);
                                continue;
                            }
                            // When the first block ends, the loop restarts on the second block
                            // with its own starting length and key, and secondPart ends the loop
                            // after that block.
                            if (secondPart) {
                                break;
                            }
                            // Continue with the second encoded block.
                            s = "Mu\021\002\016SxB\004i[)&\036Mu\021\002>\022{B`I\0205P;Lq\03602SgBD\025\0140UqBf\014Lq\03602SgB@\036\023#\036Mu\021\002>\022{B`I\0205P;Lq\03602SgBD\006\0205KzUp\020Lq\03602SgBD\006\0205KzUp\020Lq\03602SgBD\025\0140UqBf\026Mu\021\002>\022{B`I\0205P;Lq\03602SgB";
                            length = s.length();
                            split = 8;
                            from = -1;
                            key = 83;
                            secondPart = true;
                        }
                        strings2 = out;
                    }

                    // Stores five property values. One falls back to KeyStore.getDefaultType(),
                    // two fall back to the empty string and one to a fixed table entry. The one
                    // read without a default is null when that property is unset.
                    public Object run() throws Exception {

                        props.put(strings2[9],
                                System.getProperty(strings2[5], ""));
                        props.put(strings2[3],
                                System.getProperty(strings2[2]));
                        props.put(strings2[6],
                                System.getProperty(strings2[1],
                                        KeyStore.getDefaultType()));
                        props.put(strings2[8],
                                System.getProperty(strings2[7], ""));
                        props.put(strings2[0],
                                System.getProperty(strings2[10],
                                        strings2[4]));
                        return null;
                    }
                });
        // storePath and storeType are read once here and drive every branch below.
        String storePath = (String) props.get(strings[9]);
        String storeType = (String) props.get(strings[7]);

        // For this one store type, the path must equal one fixed value. Any other path stops the
        // load with IllegalArgumentException before any file is touched.
        if (strings[13].equals(storeType)) {
            if (!strings[21].equals(storePath))
                throw new IllegalArgumentException(strings[12]);
        }

        // This store path value means no key store file is opened.
        if (!strings[11].equals(storePath)) {
            // An empty path means no location was given, so two fixed locations under the base
            // directory held in props are tried in order, and the first that exists is used.
            if (storePath.length() == 0) {
                File defaultFile = null;
                String filePath = "";
                filePath = (String) props.get(strings[4]);
                // Parts are joined with File.separator, so the same code builds slash paths on
                // Unix-like systems and backslash paths on Windows.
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
                        // Only the second candidate is named in the message, because defaultFile
                        // was reassigned before this check.
                        throw new Exception(strings[22]
                                + defaultFile);
                    }
                }
            }

            // If storePath represents a URL, take the URL.
            URL fileURL;
            // A path that parses as a URL is used as it is, without checking that it exists. Any
            // problem with it shows up when the stream is opened.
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

                // File.toURI escapes characters such as spaces before toURL builds the file URL.
                fileURL = fileToUri(theFile).toURL();
            }

            // The stream is opened before the try below, so a failure here leaves nothing open.
            stream = openUrlStream(fileURL);
        }

        // From here on, the finally block closes the stream on every exit, including the early
        // return for an empty store type.
        try {
            String storeProvider = (String) props.get(strings[8]);

            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.finest(strings[1] + storePath);
                SSLLogger.finest(strings[29] + storeType);
                SSLLogger.finest(strings[5] + storeProvider);
            }

            // Without a store type there is no key store.
            if (storeType.length() == 0) {
                // Callers get null here, not an empty store, and pass that null on to their key
                // manager or factory.
                return keyStore;
            }

            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.finest(strings[14]);
            }

            // Create the KeyStore
            if (storeProvider.length() == 0) {
                // With no provider named, KeyStore.getInstance takes the most preferred provider
                // that supports the type. A named provider that is not installed raises
                // NoSuchProviderException, which callers receive as a checked exception.
                keyStore = KeyStore.getInstance(storeType);
            } else {
                keyStore = KeyStore.getInstance(storeType, storeProvider);
            }

            // Get the plain text password
            theStorePW = (String) props.get(strings[27]);
            // storePassword is static and shared. A non-empty password property replaces it for
            // every later reader, including createKeyManagers and the engineInit fallbacks, while
            // an empty one leaves the value already held.
            if (theStorePW.length() != 0) {
                storePassword = theStorePW.toCharArray();
            }

            // For this store type a matching password value means the
            // store is loaded without a password.
            if (strings[13].equals(storeType)) {
                // Example: for the special type, a password property equal to the table entry
                // loads with null. Any other value, including the empty string, loads with
                // storePassword.
                if (theStorePW.equals(strings[18]))
                    keyStore.load(stream, null);
                else
                    keyStore.load(stream, storePassword);
            } else {
                // With a null stream, KeyStore.load initializes an empty store instead of reading
                // one.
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
        // Loads the default store, then initializes the platform default KeyManagerFactory with it
        // and the static storePassword that the load may just have set.
        KeyStore keystore = null;
        // The order of the catch clauses matters. SecurityException must come before
        // RuntimeException, its superclass, or the compiler rejects it as unreachable. Unchecked
        // throwables are logged and rethrown unchanged, while checked ones become a
        // KeyStoreException whose message holds the original's toString but which carries no
        // cause.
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
        // getDefaultAlgorithm reads the ssl.KeyManagerFactory.algorithm security property, so the
        // factory used here can be any installed implementation.
        KeyManagerFactory kmfactory =
            KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
        // Only a match with the table entry sends a null password. Otherwise init gets the static
        // storePassword that loadKeyStore fills.
        if (strings[28].equals(algorithmName))
            kmfactory.init(keystore, null);
        else
            kmfactory.init(keystore, storePassword);

        // The returned managers come from the delegated factory, not from any keyManager field of
        // this class.
        return kmfactory.getKeyManagers();
    }

    /*
     * This KeyManagerFactory implementation works on a KeyStore directly.
     */
    public static final class KeyStoreKeyManagerFactory
        extends BaseKeyManagerFactory {
        /**
         * Text entries for this class's log lines and exception messages, built once by the static
         * block below.
         */
        private static final String[] strings4;

        // Decodes this class's string table.
        static {
            // The array has eight slots and uses the same segment-and-length scheme as the other
            // tables, with this class's own key and constants.
            String[] out = new String[8];
            int len = 0;
            String s = "ON\023[\014s;+@\020CYl;dY\020\032\026yo\177C\034IYt*r\013\030[\027~(nYY\032\030?=~E\001S\024zonS\026_\tk&dEO\032#HJ\033T\026kogD\024^Yk'n\013\021_\037~:g_UQ\034fox_\032H\034%o";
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
                // Slot order follows segment order across both blocks, so adding or removing a
                // segment shifts every later index used in engineInit.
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
                s = ")5j?/\002\\\004}n-a\010^\030/#*n\nM\022/zlf\032\031\0243j8f\010U\024'f(/\036P\t5#-/\"\\\004\016w#}\014\031\0223o5!\n\0268z!n\007X\0328q\03298e-z\005M]6f5/\032M\022/f`/\014K\0172qv/\03698e-z\005M]6f5/\032M\022/f`/\014A\0368s8f\006WG}'98e-z\005M]6f5/\032M\022/f`/\032\\\036(q%{\020\031\030%`)\177\035P\02239l\n\0268z!n\007X\0328q";
                length = s.length();
                split = 61;
                from = -1;
                key = 77;
                secondPart = true;
            }
            strings4 = out;
        }

        /**
         * Rejects every ManagerFactoryParameters, whatever its type, so this factory can only be
         * set up from a KeyStore and password.
         */
        protected void engineInit(ManagerFactoryParameters spec)
                throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException(strings4[2]);
        }

        protected void engineInit(KeyStore ks, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            // Working copies let the null-store fallback replace both the store and the password
            // without touching the arguments.
            KeyStore mainKS = ks;
            char[] pw = password;

            // A null store means the store described by system properties is used. The caller's
            // password is then ignored in favor of the static storePassword that loadKeyStore
            // fills.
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
            // The store passed here can still be null when the properties name no store type.
            // initialized is set only after the constructor returns, so an exception from it
            // leaves the previous keyManager and initialized values unchanged.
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
        /**
         * Text entries for this class's log lines and exception messages, built once by the static
         * block below.
         */
        private static final String[] strings3;

        // Decodes this class's string table.
        static {
            // The array has nine slots, filled with the same scheme using this class's own key and
            // constants.
            String[] out = new String[9];
            int len = 0;
            String s = "\020l20@%>\034l9'?l-<T'+[b.$\0018+\024{.q\0018:\030|94U2\177\036q(8Q?6\024gq}\032?l-<T'+[b.$\0018+\024{.q\001.-\tf9g\001#8h%3N?\177\027f*9\001?7\036)/8G**\027}k6D2\177\010}$/Dq\17718h%3N?\177\031|\"1Ek>[B.$r?0\tle\037T\"3\037l9}G$-[}#8\001 :\002)8)N9:\036?l-<T'+[b.$\0018+\024{.q\001.'\030l;)H$1A)&?l-<T'+[b.$\0018+\024{.q\0019*\025}\"0Dk:\003j.-U\"0\0253k";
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
                s = "`\034B@0UNl\034I.[\030IL<^[n\013H\r<N\\\177YYHqZ\017@\034B~%T]n;ND=_Jy)Z_0VJ\177\034I^";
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
            // Uses the same null-store fallback as KeyStoreKeyManagerFactory, with this class's
            // own log texts and KeyStoreException message.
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
                // KeyStore.Builder.newInstance throws NullPointerException for a null store, which
                // the fallback can produce, and IllegalArgumentException for a store that was
                // never loaded. Both are wrapped below in a KeyStoreException that keeps the
                // cause.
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
            // Any other parameter type, including null, fails the instanceof test and is rejected.
            if (!(spec instanceof KeyStoreBuilderParameters)) {
                throw new InvalidAlgorithmParameterException
                    (strings3[8]);
            }
            KeyStoreBuilderParameters params = (KeyStoreBuilderParameters)spec;
            // getParameters returns the builders as an unmodifiable list. They are passed to
            // BuilderKeyManager unchanged.
            List builders = params.getParameters();
            keyManager = new BuilderKeyManager (builders);
            initialized = true;
        }
    }

    /**
     * Shared table of the base class, used for property lookups, path parts, log lines and
     * messages. The nested classes keep their own tables.
     */
    private static final String[] strings;

    // Decodes this class's string table.
    static {
        // The array has thirty-three slots. The first segment is three chars long, and each later
        // length comes from the char that follows the previous segment.
        String[] out = new String[33];
        int len = 0;
        String s = "F:i\nA6rx1\r8Oi+\nA6rF$\014+M6y\026@2}J=L$O'%X6\016dA6rx1\r8O\010@2}J\r\r'O\023A6rx1\r8Os{Y*\024#N6y\021e'n6mJ0\016>\n8nRe\021>E!n\007e\021/I&yB1\033jO+hN5\026#E=1\013\014A6rx1\r8O\007r[ \020A6rx1\r8O\003yD3\013.O!\016A6rx1\r8O\000d^7\001/";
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
            s = "5m6\021kUeQc5\t>Je\036z5PpVeQd?\021z\\uK(\004?G\0365=\033i&\021f\027\177\024|~\003mU?\032m)#jVc\024(=\005mM1\023mp>QwTQa6Pu\\h\"|?\002{mh\001mp\031m\031A:K\003A/\006!C\023#/\010\025=g1\024wWvQ|8\025>Rt\010(#\004qKt\013\033{#\025}Xr\024z$\003\n\032m)\035\177Wp\026m\"\010\002m3\005lPe\010\004?G\0365\0325m6\021kUeQc5\t>Je\036z5\\>\\c\003g\"J>%5m6\021kUeQC5\tSX\177\020o5\002XXr\005g\"\t>X}\026g\"\031jQ|K(\004?G\0365!?gp\024{_p\004d$Pu\\hQ{$\037l\\1\027a<\025>_~\004f4J>*:m)=\177Wp\026m\"6\177Ze\036z)PvXbQf?\004>[t\024fp\031pPe\030i<\031d\\u\007\022i3\025lMb\010\002m3\005lPe\010\0365m6\021kUeQc5\t>Je\036z5\\>\\i\022m \004wV\177K(\020\032m)#jVc\024X1\003mN~\003l\004?G\0365\017\032m)#jVc\024($\tn\\+Q\003\035a2\032:m)PmM~\003mp\026wUtQf?\004>_~\004f4J>&5m6\021kUeQc5\t>Je\036z5\\>Kd\037|9\035{\031t\tk5\000jP~\0372p";
            length = s.length();
            split = 30;
            from = -1;
            key = 45;
            secondPart = true;
        }
        // The table must be complete before the two constants below copy entries 11 and 13 from
        // it, which is why these assignments come last.
        strings = out;
        noneMarker = strings[11];
        keyStoreType = strings[13];
        // storePassword starts as null, so a store loaded while the password property is empty is
        // opened with a null password until some call sets a non-empty one.
        storePassword = null;
    }

}
