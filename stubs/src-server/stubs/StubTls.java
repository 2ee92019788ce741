// Stands in for the real servers' TLS setup: a self-signed certificate for the stub hosts, made at start
// with the JDK's keytool, and a trust store that lets the app's JVM accept it.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubTls {
    public static final String PASS = "stubpass";
    public static final List<String> HOSTS = Arrays.asList("portal.example", "api.example", "rd-staging.example", "localhost",
            "maps.googleapis.com", "roads.googleapis.com", "maps.google.cn");

    /** Makes (once) stubs/target/stub-keys.p12 (key + self-signed cert) and stubs/target/stub-trust.p12 (the cert only). */
    public static synchronized File[] ensureKeys(File dir) throws Exception {
        dir.mkdirs();
        File keys = new File(dir, "stub-keys.p12"), cert = new File(dir, "stub.crt"), trust = new File(dir, "stub-trust.p12");
        File hosts = new File(dir, "stub-hosts.txt");
        String names = String.join(",", HOSTS);
        if (keys.exists() && trust.exists() && hosts.exists() && names.equals(new String(java.nio.file.Files.readAllBytes(hosts.toPath()))))
            return new File[]{keys, trust};
        keys.delete(); trust.delete(); cert.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS)
            san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=portal.example", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", PASS, "-rfc", "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", PASS);
        java.nio.file.Files.write(hosts.toPath(), names.getBytes());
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
