/*
 * Builds a small PKI once per JVM by running the JDK's keytool in a temporary directory. It makes
 * a CA, several leaves signed by that CA, an impostor CA with the same name, and an odd
 * self-signed certificate. The resulting chains and keys are then loaded into in-memory PKCS12
 * stores and shared through static fields with the test classes. create is synchronized and uses
 * dir as its done flag, assigned last, so a caller either returns at once or builds everything.
 * The leaves are generated concurrently once the CA exists, the "changeit" password is used
 * throughout, and the directory is deleted at JVM shutdown.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

// Key stores made with keytool once per test run: a CA, leaves signed by it, an impostor CA.
final class ManagersPki {
    /**
     * This must equal the "-storepass changeit" that keytool is always given, because every file
     * and every key entry is made with that password.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    private static final String EXT = "-ext";
    private static final String SAN = "san=dns:localhost,ip:127.0.0.1";

    /**
     * Assigned only at the very end of create. A non-null value means every field below is ready.
     */
    static Path dir;
    static X509Certificate ca;
    /**
     * Leaves signed by the CA hold the leaf followed by the CA certificate. The self-signed
     * impostor and odd entries hold a single certificate.
     */
    static X509Certificate[] rsa, ec, client, expired, wild, middle, weak, impostor, odd;
    static KeyStore server;      // rsa and ec
    static KeyStore mixed;       // rsa, ec and weak (RSA 1024 bits)
    static KeyStore clientStore; // client
    static KeyStore middleStore; // middle: a wildcard in a label that is not the leftmost
    static KeyStore trust;       // ca
    static KeyStore otherTrust;  // impostor
    static Path rsaFile;         // PKCS12 file holding rsa
    static Path trustFile;       // PKCS12 file holding ca

    private ManagersPki() {
    }

    static synchronized void create() throws Exception {
        // Later calls from other test classes return here and reuse the shared objects.
        if (dir != null) {
            return;
        }
        // The provider is registered only once, so that getInstance(..., "JSSE2") works.
        // Security.addProvider appends it after the JDK's own providers.
        if (Security.getProvider("JSSE2") == null) {
            Security.addProvider(new Jsse2Provider());
        }
        Path d = Files.createTempDirectory("managers");
        // Reverse path order deletes the files inside the directory before the directory itself.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(d)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                // left for the system's temporary file cleanup
            }
        }));
        // The CA must exist before any leaf, because each leaf's -gencert signs with ca.p12.
        // "bc:c" marks the certificate as a CA, and ca.pem is exported so it can be appended to
        // every leaf chain.
        keytool(d, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Managers CA", "-ext", "bc:c", "-validity", "3650", "-keystore", "ca.p12");
        keytool(d, "-exportcert", "-alias", "ca", "-rfc", "-file", "ca.pem", "-keystore", "ca.p12");
        // The leaves run in parallel. Each one writes only its own NAME files and only reads
        // ca.p12 and ca.pem.
        List<CompletableFuture<Void>> leaves = new ArrayList<>();
        leaves.add(leaf(d, "rsa", "RSA:2048", "CN=localhost",
                EXT, SAN, EXT, "eku=serverAuth", EXT, "ku=digitalSignature,keyEncipherment"));
        leaves.add(leaf(d, "ec", "EC:256", "CN=localhost", EXT, SAN, EXT, "eku=serverAuth", EXT, "ku=digitalSignature"));
        leaves.add(leaf(d, "client", "RSA:2048", "CN=Managers Client",
                EXT, "eku=clientAuth", EXT, "ku=digitalSignature"));
        // Starting 400 days back with a validity of 30 days, this certificate expired about 370
        // days before the test run.
        leaves.add(leaf(d, "expired", "RSA:2048", "CN=localhost", EXT, SAN, "-startdate", "-400d", "-validity", "30"));
        leaves.add(leaf(d, "wild", "RSA:2048", "CN=wild", EXT, "san=dns:*.example.test"));
        // There is no SAN here, so only the CN carries the name, and its wildcard sits in the
        // second label.
        leaves.add(leaf(d, "middle", "RSA:2048", "CN=www.*.example.test"));
        leaves.add(leaf(d, "weak", "RSA:1024", "CN=localhost", EXT, SAN));
        // The impostor has the same subject as the CA but its own key, so nothing the real CA
        // signed verifies under it.
        leaves.add(CompletableFuture.runAsync(() -> keytool(d, "-genkeypair", "-alias", "impostor",
                "-keyalg", "RSA", "-dname", "CN=Managers CA", "-ext", "bc:c", "-keystore", "impostor.p12")));
        // self-signed, with a critical extension that no TLS rule knows
        leaves.add(CompletableFuture.runAsync(() -> keytool(d, "-genkeypair", "-alias", "odd",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "1.2.3.4:c=0500", "-keystore", "odd.p12")));
        // join rethrows the IllegalStateException from any keytool step that failed.
        CompletableFuture.allOf(leaves.toArray(new CompletableFuture[0])).join();

        rsa = chain(d, "rsa");
        ec = chain(d, "ec");
        client = chain(d, "client");
        expired = chain(d, "expired");
        wild = chain(d, "wild");
        middle = chain(d, "middle");
        weak = chain(d, "weak");
        impostor = chain(d, "impostor");
        odd = chain(d, "odd");
        // keytool placed the CA certificate after the leaf in every signed chain, so element 1 is
        // the CA.
        ca = rsa[1];
        // Each in-memory store gets its own key objects, loaded again from the files.
        server = store();
        server.setKeyEntry("rsa", key(d, "rsa"), PASSWORD, rsa);
        server.setKeyEntry("ec", key(d, "ec"), PASSWORD, ec);
        mixed = store();
        mixed.setKeyEntry("rsa", key(d, "rsa"), PASSWORD, rsa);
        mixed.setKeyEntry("ec", key(d, "ec"), PASSWORD, ec);
        mixed.setKeyEntry("weak", key(d, "weak"), PASSWORD, weak);
        clientStore = store();
        clientStore.setKeyEntry("client", key(d, "client"), PASSWORD, client);
        middleStore = store();
        middleStore.setKeyEntry("middle", key(d, "middle"), PASSWORD, middle);
        trust = store();
        trust.setCertificateEntry("ca", ca);
        otherTrust = store();
        otherTrust.setCertificateEntry("impostor", impostor[0]);
        // This is keytool's own file, holding the "rsa" entry under "changeit".
        rsaFile = d.resolve("rsa.p12");
        trustFile = d.resolve("trust.p12");
        // No keytool step produces a trust store file, so one is written here from the in-memory
        // store.
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trust.store(out, PASSWORD);
        }
        // Set only after all the other fields, so that the early return in a later call never sees
        // half-built state.
        dir = d;
    }

    static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from a null stream initialises an empty store. Entries cannot be set before a
        // store is loaded.
        store.load(null, null);
        return store;
    }

    // A key pair ("ALG:BITS") in NAME.p12 whose certificate the CA signs with the given -gencert options.
    private static CompletableFuture<Void> leaf(Path d, String name, String keyAlg, String dname, String... options) {
        // The steps are: a self-signed key pair, a request, signing by the CA with the extra
        // options, a chain file, and an import. The import replaces the entry's self-signed
        // certificate with the two-certificate reply matched by alias, so it must come last.
        return CompletableFuture.runAsync(() -> {
            // For example, "RSA:2048" becomes "RSA" and "2048". A value without a colon would
            // throw ArrayIndexOutOfBoundsException.
            String[] alg = keyAlg.split(":");
            keytool(d, "-genkeypair", "-alias", name, "-keyalg", alg[0], "-keysize", alg[1],
                    "-dname", dname, "-keystore", name + ".p12");
            keytool(d, "-certreq", "-alias", name, "-file", name + ".csr", "-keystore", name + ".p12");
            List<String> sign = new ArrayList<>(Arrays.asList("-gencert", "-alias", "ca", "-rfc",
                    "-infile", name + ".csr", "-outfile", name + ".pem", "-keystore", "ca.p12"));
            // The caller's options go after the base -gencert arguments, so -ext, -startdate and
            // -validity shape the signed certificate.
            sign.addAll(Arrays.asList(options));
            keytool(d, sign.toArray(new String[0]));
            try {
                // The leaf comes first and the CA second, which is the order of a certificate
                // chain.
                Files.write(d.resolve(name + ".chain"), concat(d.resolve(name + ".pem"), d.resolve("ca.pem")));
            } catch (IOException e) {
                // The lambda cannot throw checked exceptions. Wrapping the error completes the
                // future exceptionally, and the join in create rethrows it.
                throw new IllegalStateException(e);
            }
            keytool(d, "-importcert", "-alias", name, "-file", name + ".chain", "-noprompt",
                    "-keystore", name + ".p12");
        });
    }

    private static byte[] concat(Path a, Path b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Files.readAllBytes(a));
        out.write(Files.readAllBytes(b));
        return out.toByteArray();
    }

    private static KeyStore load(Path d, String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(d.resolve(name + ".p12"))) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static X509Certificate[] chain(Path d, String name) throws Exception {
        Certificate[] chain = load(d, name).getCertificateChain(name);
        // The typed copy turns the Certificate[] into an X509Certificate[], throwing
        // ArrayStoreException for any non-X.509 element.
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    private static PrivateKey key(Path d, String name) throws Exception {
        return (PrivateKey) load(d, name).getKey(name, PASSWORD);
    }

    private static void keytool(Path d, String... args) {
        List<String> command = new ArrayList<>();
        // Uses the keytool belonging to the running JDK, found under java.home.
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        // The store type and password are appended to every command, so callers never pass them.
        command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", "changeit"));
        try {
            // Relative file names resolve in d. Merging stderr into stdout leaves a single stream
            // to drain.
            Process process = new ProcessBuilder(command).directory(d.toFile()).redirectErrorStream(true).start();
            // All output is read before waitFor, so keytool cannot block on a full pipe.
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                // A non-zero exit reports the arguments together with keytool's output.
                throw new IllegalStateException("keytool " + String.join(" ", args) + ": " + output);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
