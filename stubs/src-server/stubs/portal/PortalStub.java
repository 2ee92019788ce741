// Stands in for the portal server (https://portal.example/v1/..., https://portal.example/..., https://api.example/v1/token):
// the REST API that the legacy client (RestClient/PortalApi) and PortalApiClient/RestClientCore call. HTTPS on this
// machine with a self-signed certificate; stores what the app sends and answers from what it holds (PortalRoutes).
// Start: java -cp <test classpath> stubs.portal.PortalStub [port] [data file]   (defaults: 443, stubs/portal-data.json)
package stubs.portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubTls;

public class PortalStub {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Store store;
    public final int port;
    private final HttpsServer server;
    private final List<Route> routes = new ArrayList<>();
    /** What every request was: "METHOD path" (tests read it). */
    public final List<String> log = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File base = new File(System.getProperty("stubs.dir", "stubs"));
        PortalStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                args.length > 1 ? new File(args[1]) : new File(base, "portal-data.json"), new File(base, "target"));
        stubs.rd.RDStub.attach(s.server(), new File(base, "rd-data.json")); // rd-staging.example, on the same port
        System.out.println("portal stub on port " + s.port + "; trust store " + new File(base, "target/stub-trust.p12")
                + " (password " + StubTls.PASS + ")");
    }

    public static PortalStub start(int port, File dataFile, File keyDir) throws Exception {
        return new PortalStub(port, dataFile, keyDir);
    }

    private PortalStub(int port, File dataFile, File keyDir) throws Exception {
        store = new Store(dataFile);
        new ClientRoutes(this, store, new PortalRoutes(this, store));
        // for tests in other class loaders of the same JVM: back to the data file, and a look at a collection
        open("POST", "stub/reset", r -> { reset(); return null; });
        open("GET", "stub/data/([^/]+)", r -> store.all(r.g[1]));
        // the BankID app (stubs.host.BankIdApp) has signed the order it was opened with: it completes at the next check
        open("POST", "stub/bankid/([^/]+)/sign", r -> { found(store.find("BankIdOrders", "AutoStartToken", r.g[1]), r.g[1]).addProperty("Signed", true); return null; });
        File keys = StubTls.ensureKeys(keyDir)[0];
        server = HttpsServer.create(new InetSocketAddress(port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext(keys)));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        stubs.google.GoogleStub.attach(server); // the Google web APIs' HTTPS paths, on the same port
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** A collection of the store as it is now (e.g. "TripBatches": what sendBatchWithTripData sent, in "Body"). */
    public JsonArray data(String collection) {
        synchronized (store) {
            return store.all(collection).deepCopy();
        }
    }

    /** Drops what the app sent: the data are the data file's again. */
    public void reset() throws Exception {
        synchronized (store) {
            store.reload();
            log.clear();
        }
    }

    /** Writes the data as they are now to a file, which a later start can read as its data file. */
    public void save(File file) throws Exception {
        synchronized (store) {
            store.save(file);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The HTTPS server, for other stubs that serve their own paths on the same port (e.g. stubs.rd.RDStub.attach). */
    public HttpsServer server() {
        return server;
    }

    // ---- routing
    interface Handler { Object handle(Req r) throws Exception; }

    static class Route {
        final String method; final Pattern path; final boolean open; final Handler h;
        Route(String method, String path, boolean open, Handler h) { this.method = method; this.path = Pattern.compile(path, Pattern.CASE_INSENSITIVE); this.open = open; this.h = h; }
    }

    /** path: a regex over the path without "/v1/" or "/" in front, e.g. "api/ServiceJobs/(\\d+)". */
    void on(String method, String path, Handler h) { routes.add(new Route(method, path, false, h)); }
    /** The same, for calls made before sign-in (no bearer token). */
    void open(String method, String path, Handler h) { routes.add(new Route(method, path, true, h)); }

    static class Req {
        String method, path, contentType;
        Map<String, String> q = new HashMap<>();
        byte[] bytes;
        String[] g;
        JsonObject user;
        String body() { return new String(bytes, StandardCharsets.UTF_8); }
        JsonObject json() { return bytes.length == 0 ? new JsonObject() : JsonParser.parseString(body()).getAsJsonObject(); }
        JsonElement jsonAny() { return bytes.length == 0 ? null : JsonParser.parseString(body()); }
        String q(String k) { return q.get(k.toLowerCase()); }
        long id(int i) { return Long.parseLong(g[i]); }
    }

    /** A reply other than 200 + JSON. */
    static class Reply {
        final int status; final byte[] body; final String type;
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
        static Reply json(int status, Object o) { return new Reply(status, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json"); }
        static Reply error(int status, String message) { JsonObject o = new JsonObject(); o.addProperty("Message", message); return json(status, o); }
        /** A refusal as plain text: the legacy client hands it to its caller (errorString), where a JSON body is only "a server error". */
        static Reply text(int status, String message) { return new Reply(status, message.getBytes(StandardCharsets.UTF_8), "text/plain"); }
    }

    static class Fail extends RuntimeException {
        final Reply reply;
        Fail(int status, String message) { super(message); reply = Reply.error(status, message); }
        Fail(Reply reply) { super(new String(reply.body, StandardCharsets.UTF_8)); this.reply = reply; }
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            r.path = raw.replaceFirst("^/(v1/)?", "");
            r.path = URLDecoder.decode(r.path.replace("+", "%2B"), "UTF-8").replaceAll("/+$", "");
            r.bytes = ex.getRequestBody().readAllBytes();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            parseQuery(ex.getRequestURI().getRawQuery(), r.q);
            if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded"))
                parseQuery(r.body(), r.q);
            synchronized (store) {
                log.add(r.method + " " + r.path);
                reply = dispatch(r, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0)
                try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
            ex.close();
        } catch (Exception ignored) {
        }
    }

    private Reply dispatch(Req r, String auth) throws Exception {
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.path.matcher(r.path);
            if (!m.matches())
                continue;
            pathKnown = true;
            if (!rt.method.equals(r.method))
                continue;
            r.g = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++)
                r.g[i] = m.group(i);
            if (!rt.open) {
                String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
                r.user = token == null ? null : PortalRoutes.userForToken(store, token);
                if (r.user == null)
                    return Reply.error(401, "Authorization has been denied for this request.");
            }
            Object out = rt.h.handle(r);
            if (out instanceof Reply)
                return (Reply) out;
            return out == null ? new Reply(200, new byte[0], "application/json") : Reply.json(200, out);
        }
        return Reply.error(pathKnown ? 405 : 404, "No HTTP resource was found that matches the request URI '" + r.path + "'.");
    }

    static void parseQuery(String raw, Map<String, String> into) throws Exception {
        if (raw == null || raw.isEmpty())
            return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8").toLowerCase();
            into.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static JsonObject found(JsonObject o, String what) {
        if (o == null)
            throw new Fail(404, "no BankID order started with " + what);
        return o;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
