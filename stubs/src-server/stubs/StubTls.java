// Stands in for the real servers' TLS setup: a self-signed certificate for the stub hosts (every name in stubs/hosts),
// made at start with the JDK's keytool, and a trust store that lets the app's JVM accept it. The build makes them
// before the tests (main below), and surefire gives the test JVM the trust store (-Djavax.net.ssl.trustStore=...).
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubTls {
    public static final String PASS = "stubpass";

    /** Makes the key and trust stores in the given folder (stubs/target) unless they are there. */
    public static void main(String[] args) throws Exception {
        ensureKeys(new File(args.length > 0 ? args[0] : "stubs/target"));
    }

    /** The host names of the hosts file next to the folder (stubs/hosts). */
    static List<String> hosts(File dir) throws Exception {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir.getAbsoluteFile().getParentFile(), "hosts").toPath()))
            if (!line.trim().startsWith("#"))
                for (String name : line.trim().split("\\s+"))
                    if (name.matches(".*[a-z].*") && !out.contains(name))
                        out.add(name);
        return out;
    }

    /** Makes stubs/target/stub-keys.p12 (key + self-signed cert) and stub-trust.p12 (the cert only), again when the hosts changed. */
    public static synchronized File[] ensureKeys(File dir) throws Exception {
        dir.mkdirs();
        File keys = new File(dir, "stub-keys.p12"), cert = new File(dir, "stub.crt"), trust = new File(dir, "stub-trust.p12"), made = new File(dir, "stub-hosts.txt");
        String san = "SAN=dns:" + String.join(",dns:", hosts(dir));
        if (keys.exists() && trust.exists() && made.exists() && new String(Files.readAllBytes(made.toPath())).equals(san))
            return new File[]{keys, trust};
        keys.delete(); trust.delete(); cert.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=portal.example", "-ext", san, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", PASS, "-rfc", "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", PASS);
        Files.write(made.toPath(), san.getBytes());
        return new File[]{keys, trust};
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
    }

    public static SSLContext serverContext(File keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keys), PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The client side, in this JVM: HttpsURLConnection and OkHttp (platform trust manager) trust the stub certificate. */
    public static void trustInThisJvm(File trust) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trust));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }
}
