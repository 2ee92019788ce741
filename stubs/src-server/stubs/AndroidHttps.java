// Stands in for the phone's HttpsURLConnection (Android's is built on OkHttp): there getErrorStream() sends the request
// and hands back the error body of a 4xx/5xx answer even before getResponseCode(); the JDK's returns null until the
// response was read. RestClient reads the error body that way (the OAuth "invalid_grant" of a wrong password), so a
// JVM that plays the phone installs this once: AndroidHttps.install(). Everything else goes to the JDK's connection.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class AndroidHttps extends HttpsURLConnection {
    private static boolean installed;
    private final HttpsURLConnection d;

    public static synchronized void install() throws IOException {
        if (installed)
            return;
        final URL jdk = new URL("https://localhost/"); // made before the factory: carries the JDK's https handler
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new AndroidHttps(u, (HttpsURLConnection) new URL(jdk, u.toString()).openConnection());
                }
            });
        } catch (Error alreadySet) {
            // If another factory is already installed, nothing changes here, and getErrorStream
            // stays the JDK's, which gives null until the response is read.
            return;
        }
        installed = true;
    }

    private AndroidHttps(URL u, HttpsURLConnection d) {
        super(u);
        this.d = d;
    }

    @Override public InputStream getErrorStream() {
        try {
            if (d.getResponseCode() < 400)
                return null;
        } catch (IOException e) {
            return null;
        }
        return d.getErrorStream();
    }

    @Override public void connect() throws IOException { d.connect(); }
    @Override public void disconnect() { d.disconnect(); }
    @Override public boolean usingProxy() { return d.usingProxy(); }
    @Override public String getCipherSuite() { return d.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
    @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return d.getPeerPrincipal(); }
    @Override public Principal getLocalPrincipal() { return d.getLocalPrincipal(); }
    @Override public void setSSLSocketFactory(SSLSocketFactory f) { d.setSSLSocketFactory(f); }
    @Override public SSLSocketFactory getSSLSocketFactory() { return d.getSSLSocketFactory(); }
    @Override public void setHostnameVerifier(HostnameVerifier v) { d.setHostnameVerifier(v); }
    @Override public HostnameVerifier getHostnameVerifier() { return d.getHostnameVerifier(); }
    /**
     * The JDK's connection throws ProtocolException for PATCH, a method Android's connection
     * accepts.
     */
    @Override public void setRequestMethod(String m) throws java.net.ProtocolException { d.setRequestMethod(m); }
    @Override public String getRequestMethod() { return d.getRequestMethod(); }
    @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
    @Override public void setInstanceFollowRedirects(boolean f) { d.setInstanceFollowRedirects(f); }
    @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
    @Override public void setChunkedStreamingMode(int n) { d.setChunkedStreamingMode(n); }
    @Override public void setFixedLengthStreamingMode(int n) { d.setFixedLengthStreamingMode(n); }
    @Override public void setFixedLengthStreamingMode(long n) { d.setFixedLengthStreamingMode(n); }
    @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
    @Override public void setRequestProperty(String k, String v) { d.setRequestProperty(k, v); }
    @Override public void addRequestProperty(String k, String v) { d.addRequestProperty(k, v); }
    @Override public String getRequestProperty(String k) { return d.getRequestProperty(k); }
    @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
    @Override public void setDoOutput(boolean b) { d.setDoOutput(b); }
    @Override public boolean getDoOutput() { return d.getDoOutput(); }
    @Override public void setDoInput(boolean b) { d.setDoInput(b); }
    @Override public boolean getDoInput() { return d.getDoInput(); }
    @Override public void setUseCaches(boolean b) { d.setUseCaches(b); }
    @Override public boolean getUseCaches() { return d.getUseCaches(); }
    @Override public void setConnectTimeout(int t) { d.setConnectTimeout(t); }
    @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
    @Override public void setReadTimeout(int t) { d.setReadTimeout(t); }
    @Override public int getReadTimeout() { return d.getReadTimeout(); }
    @Override public void setIfModifiedSince(long t) { d.setIfModifiedSince(t); }
    @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
}
