package com.veldevan.stubs;

import java.io.File;
import java.net.BindException;

import com.sun.net.httpserver.HttpServer;

import stubs.StubTls;
import stubs.google.GoogleStub;
import stubs.portal.PortalStub;
import stubs.rd.RDStub;

/**
 * Starts the stub servers in this JVM, once, for tests: the portal stub on port 443 (the app's URLs carry no port),
 * fed from stubs/portal-data.json, with this JVM trusting its certificate. The host names reach it through the hosts
 * file that surefire passes (-Djdk.net.hosts.file=stubs/hosts).
 */
public final class StubServers {
    private static PortalStub portal;
    private static RDStub rd;
    private static HttpServer googleHttp;

    private StubServers() {
    }

    /** The remote-diagnostics stub (stubs/rd-data.json), served under /RemoteDiagnostics/ by the portal stub's server. */
    public static synchronized RDStub rd() throws Exception {
        if (rd == null)
            rd = RDStub.attach(portal().server(), new File("stubs", "rd-data.json"));
        return rd;
    }

    /** The Google web APIs stub (stubs.google.GoogleStub): on the portal stub's HTTPS server, and on port 80 for the http:// static maps. */
    public static synchronized void google() throws Exception {
        if (googleHttp != null)
            return;
        GoogleStub.attach(portal().server());
        for (int i = 0; ; i++) {
            try {
                googleHttp = GoogleStub.startHttp(80);
                return;
            } catch (BindException e) {
                if (i == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    public static synchronized PortalStub portal() throws Exception {
        if (portal != null)
            return portal;
        if (System.getProperty("jdk.net.hosts.file") == null)
            throw new IllegalStateException("run with -Djdk.net.hosts.file=stubs/hosts (the pom's surefire argLine sets it)");
        File dir = new File("stubs");
        StubTls.trustInThisJvm(StubTls.ensureKeys(new File(dir, "target"))[1]);
        // another test JVM on this machine may hold the port for a while: wait for it
        for (int i = 0; ; i++) {
            try {
                portal = PortalStub.start(443, new File(dir, "portal-data.json"), new File(dir, "target"));
                return portal;
            } catch (BindException e) {
                if (i == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }
}
