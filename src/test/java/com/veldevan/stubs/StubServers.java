package com.veldevan.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.AndroidHttps;
import stubs.StubTls;
import stubs.portal.PortalStub;

/**
 * Starts the stub servers for tests, once per JVM: the portal stub on port 443 (the app's URLs carry no port), fed
 * from stubs/portal-data.json. The JVM trusts its certificate and resolves the stub hosts through what surefire
 * passes (-Djavax.net.ssl.trustStore=stubs/target/stub-trust.p12, -Djdk.net.hosts.file=stubs/hosts), and gets the
 * phone's HttpsURLConnection behaviour that RestClient relies on (AndroidHttps). Robolectric may load this class in
 * several sandboxes: a later one finds the server through a system property and talks to it over HTTPS.
 */
public final class StubServers {
    private static final String RUNNING = "stubs.portal.running";

    private StubServers() {
    }

    /** Starts the portal stub if needed, else puts its data back to the data file's (what earlier tests sent is dropped). */
    public static synchronized void portal() throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null)
            throw new IllegalStateException("run with -Djdk.net.hosts.file=stubs/hosts (the pom's surefire argLine sets it)");
        File dir = new File("stubs");
        StubTls.trustInThisJvm(StubTls.ensureKeys(new File(dir, "target"))[1]);
        AndroidHttps.install();
        if (System.getProperty(RUNNING) != null) {
            call("POST", "stub/reset");
            return;
        }
        // another test JVM on this machine may hold the port for a while: wait for it
        for (int i = 0; ; i++) {
            try {
                PortalStub.start(443, new File(dir, "portal-data.json"), new File(dir, "target"));
                System.setProperty(RUNNING, "443");
                return;
            } catch (BindException e) {
                if (i == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** A collection of the portal stub's data as it is now, e.g. "TripBatches" (what the app uploaded). */
    public static JsonArray portalData(String collection) throws IOException {
        return JsonParser.parseString(call("GET", "stub/data/" + collection)).getAsJsonArray();
    }

    private static String call(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (c.getResponseCode() != 200)
            throw new IOException(method + " " + path + ": " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
