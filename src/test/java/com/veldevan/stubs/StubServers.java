package com.veldevan.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.AndroidHttps;
import stubs.StubTls;
import stubs.google.GoogleStub;
import stubs.portal.PortalStub;
import stubs.rd.RDStub;

/**
 * Starts the stub servers for tests, once per JVM: the portal stub on port 443 (the app's URLs carry no port), fed
 * from stubs/portal-data.json. The JVM trusts its certificate and resolves the stub hosts through what surefire
 * passes (-Djavax.net.ssl.trustStore=stubs/target/stub-trust.p12, -Djdk.net.hosts.file=stubs/hosts), and gets the
 * phone's HttpsURLConnection behaviour that RestClient relies on (AndroidHttps).
 */
public final class StubServers {
    private static final String RUNNING = "stubs.portal.running";
    private static PortalStub portal;
    private static RDStub rd;
    private static HttpServer http;
    /** The start command keeps the portal's data in this file between its runs (Shell): the stub starts from it if there. */
    public static File kept;

    private StubServers() {
    }

    /** The remote-diagnostics stub (stubs/rd-data.json), served under /RemoteDiagnostics/ by the portal stub's server. */
    public static synchronized RDStub rd() throws Exception {
        if (rd == null)
            rd = RDStub.attach(portal().server(), new File("stubs", "rd-data.json"));
        return rd;
    }

    /**
     * Starts the portal stub if needed, else puts its data back to the data file's (what earlier tests sent is
     * dropped). Robolectric may load this class in more than one sandbox: a later one finds the server through a
     * system property, resets it over HTTPS and gets null here.
     */
    public static synchronized PortalStub portal() throws Exception {
        if (portal != null) {
            portal.reset();
            return portal;
        }
        if (System.getProperty("jdk.net.hosts.file") == null)
            throw new IllegalStateException("run with -Djdk.net.hosts.file=stubs/hosts (the pom's surefire argLine sets it)");
        File dir = new File("stubs");
        StubTls.trustInThisJvm(StubTls.ensureKeys(new File(dir, "target"))[1]);
        AndroidHttps.install();
        if (System.getProperty(RUNNING) != null) {
            call("POST", "stub/reset");
            return null;
        }
        // another test JVM on this machine may hold the port for a while: wait for it
        for (int i = 0; ; i++) {
            try {
                portal = PortalStub.start(443, kept != null && kept.exists() ? kept : new File(dir, "portal-data.json"), new File(dir, "target"));
                System.setProperty(RUNNING, "443");
                return portal;
            } catch (BindException e) {
                if (i == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    /**
     * The Google web APIs stub (stubs.google.GoogleStub): its HTTPS paths come with the portal stub's server; this adds
     * port 80 for the static map images the app asks for with http://. Once per JVM.
     */
    public static synchronized void google() throws Exception {
        if (System.getProperty("stubs.google.running") != null)
            return;
        for (int i = 0; ; i++) {
            try {
                http = GoogleStub.startHttp(80);
                System.setProperty("stubs.google.running", "80");
                return;
            } catch (BindException e) {
                if (i == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** Writes the portal stub's data as they are now to the kept file. */
    public static synchronized void save() throws Exception {
        if (portal != null && kept != null)
            portal.save(kept);
    }

    /** Stops the servers this JVM started (their ports are free for another). */
    public static synchronized void stop() {
        if (portal != null)
            portal.stop();
        if (http != null)
            http.stop(0);
    }

    /** A collection of the portal stub's data as it is now, e.g. "TripBatches" (what the app uploaded). */
    public static JsonArray portalData(String collection) throws IOException {
        return JsonParser.parseString(call("GET", "stub/data/" + collection)).getAsJsonArray();
    }

    /** The item of a collection of the portal stub's data whose key has this value (e.g. "ServiceJobs", "Id", 5001). */
    public static JsonObject portalItem(String collection, String key, Object value) throws IOException {
        for (JsonElement e : portalData(collection)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(String.valueOf(value))) return e.getAsJsonObject();
        }
        throw new AssertionError("not on the portal: " + collection + " " + key + " " + value);
    }

    /** The portal sends a push message of this type (the text as its body, if any): what went to the push service. */
    public static JsonArray push(String type, String text) throws IOException {
        return JsonParser.parseString(call("POST", "stub/push/" + type, text)).getAsJsonArray();
    }

    private static String call(String method, String path) throws IOException {
        return call(method, path, null);
    }

    private static String call(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200)
            throw new IOException(method + " " + path + ": " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
