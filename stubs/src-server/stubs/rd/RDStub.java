// Stands in for the remote-diagnostics server (https://rd-staging.example/RemoteDiagnostics/..., called by
// com.veldevan.diagnostics.RDRestClient): lists workshops, takes requests, moves each request's status along as
// time passes (Sent -> AcceptedInRR -> AcceptedInBackend -> SettingUnitInRDMode -> UnitInRDMode -> a result)
// and cancels. Data (credentials, workshops, units and their fault codes): stubs/rd-data.json.
// Start alone: java -cp <test classpath> stubs.rd.RDStub [port] [data file]   (defaults: 443, stubs/rd-data.json),
// or mount it on another stub's server with attach(server, dataFile).
package stubs.rd;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubTls;

public class RDStub {
    static final String PREFIX = "/RemoteDiagnostics/";
    private static final String[] STEPS = {"Sent", "AcceptedInRR", "AcceptedInBackend", "SettingUnitInRDMode", "UnitInRDMode"};
    private static final Pattern WORKSHOPS = Pattern.compile("api/Workshops(?:/([^/]+))?");
    private static final Pattern REQUESTS = Pattern.compile("api/Workshops/([^/]+)/Requests(?:/([^/]+)/(Status|Cancel))?");

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final long stepMillis;
    private final Map<String, RDRequest> requests = new LinkedHashMap<>();
    private HttpsServer ownServer;

    static class RDRequest {
        String id, workshopId, unitSerialNumber, description;
        long sentAt;
        Long canceledAt;
    }

    public static void main(String[] args) throws Exception {
        File base = new File(System.getProperty("stubs.dir", "stubs"));
        RDStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                args.length > 1 ? new File(args[1]) : new File(base, "rd-data.json"), new File(base, "target"));
        System.out.println("remote-diagnostics stub on port " + s.ownServer.getAddress().getPort());
    }

    /** Its own HTTPS server on the port (0: any free one). */
    public static RDStub start(int port, File dataFile, File keyDir) throws Exception {
        RDStub stub = new RDStub(dataFile);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 20);
        server.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext(StubTls.ensureKeys(keyDir)[0])));
        server.setExecutor(Executors.newFixedThreadPool(2));
        attach(server, stub);
        server.start();
        stub.ownServer = server;
        return stub;
    }

    /** Serves /RemoteDiagnostics/ on a server that also serves other hosts' paths. */
    public static RDStub attach(HttpServer server, File dataFile) throws Exception {
        return attach(server, new RDStub(dataFile));
    }

    private static RDStub attach(HttpServer server, RDStub stub) {
        server.createContext(PREFIX, stub::handle);
        return stub;
    }

    public RDStub(File dataFile) throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        double seconds = Double.parseDouble(System.getProperty("rd.stub.stepSeconds", data.get("StepSeconds").getAsString()));
        stepMillis = (long) (seconds * 1000);
    }

    public int port() {
        return ownServer.getAddress().getPort();
    }

    public void stop() {
        if (ownServer != null)
            ownServer.stop(0);
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("/+$", "");
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    out = message("Authorization has been denied for this request.");
                } else {
                    Object[] r = route(method, path, body);
                    status = (Integer) r[0];
                    out = r[1];
                }
            }
        } catch (Exception e) {
            status = 500;
            out = message(String.valueOf(e));
        }
        try {
            byte[] bytes = out == null ? new byte[0] : gson.toJson(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0)
                try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
            ex.close();
        } catch (Exception ignored) {
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
            return false;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(data.get("Username").getAsString() + ":" + data.get("Password").getAsString());
    }

    private Object[] route(String method, String path, byte[] body) {
        Matcher m = REQUESTS.matcher(path);
        if (m.matches()) {
            JsonObject workshop = workshop(m.group(1));
            if (workshop == null)
                return new Object[]{404, message("Unknown workshop " + m.group(1))};
            if (m.group(2) == null && method.equals("POST"))
                return new Object[]{200, create(m.group(1), JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject())};
            RDRequest request = m.group(2) == null ? null : requests.get(m.group(2));
            if (request == null || !request.workshopId.equals(m.group(1)))
                return new Object[]{404, message("Unknown request " + m.group(2))};
            if (m.group(3).equals("Status") && method.equals("GET"))
                return new Object[]{200, status(request)};
            if (m.group(3).equals("Cancel") && method.equals("POST")) {
                if (!isEnd(statusName(request, System.currentTimeMillis())))
                    request.canceledAt = System.currentTimeMillis();
                return new Object[]{200, null};
            }
            return new Object[]{405, message("Method not allowed")};
        }
        m = WORKSHOPS.matcher(path);
        if (m.matches() && method.equals("GET")) {
            if (m.group(1) == null)
                return new Object[]{200, data.getAsJsonArray("Workshops")};
            JsonObject workshop = workshop(m.group(1));
            return workshop == null ? new Object[]{404, message("Unknown workshop " + m.group(1))} : new Object[]{200, workshop};
        }
        return new Object[]{404, message("No resource matches '" + path + "'")};
    }

    private JsonObject workshop(String id) {
        for (JsonElement w : data.getAsJsonArray("Workshops"))
            if (w.getAsJsonObject().get("Id").getAsString().equals(id))
                return w.getAsJsonObject();
        return null;
    }

    private String create(String workshopId, JsonObject body) {
        RDRequest r = new RDRequest();
        r.id = UUID.randomUUID().toString();
        r.workshopId = workshopId;
        r.unitSerialNumber = body.has("UnitSerialNumber") && !body.get("UnitSerialNumber").isJsonNull() ? body.get("UnitSerialNumber").getAsString() : null;
        r.description = body.has("Description") ? body.get("Description").getAsString() : "";
        r.sentAt = System.currentTimeMillis();
        requests.put(r.id, r);
        return r.id;
    }

    private JsonObject unit(RDRequest r) {
        JsonObject units = data.getAsJsonObject("Units");
        return r.unitSerialNumber != null && units.has(r.unitSerialNumber) ? units.getAsJsonObject(r.unitSerialNumber) : null;
    }

    /**
     * One step per StepSeconds since the request was sent. A request without a unit serial number is rejected by
     * the backend; a unit this server does not know never connects; a known unit ends with its fault codes.
     */
    private String statusName(RDRequest r, long at) {
        if (r.canceledAt != null && r.canceledAt <= at)
            return "RDCanceledByUser";
        int step = (int) ((at - r.sentAt) / stepMillis);
        if (r.unitSerialNumber == null && step >= 2)
            return "RejectedInBackend";
        if (unit(r) == null && step >= 4)
            return "UnitConnectionToRRFailure";
        if (step >= STEPS.length)
            return "CompletedSuccess";
        return STEPS[step];
    }

    private static boolean isEnd(String status) {
        return !status.equals("Sent") && !status.equals("AcceptedInRR") && !status.equals("AcceptedInBackend")
                && !status.equals("SettingUnitInRDMode") && !status.equals("UnitInRDMode");
    }

    private JsonObject status(RDRequest r) {
        String name = statusName(r, System.currentTimeMillis());
        JsonObject out = new JsonObject();
        out.addProperty("LastStatus", name);
        JsonArray warnings = new JsonArray();
        if (name.equals("SettingUnitInRDMode") || name.equals("UnitInRDMode"))
            warnings.add(warning("Keep the vehicle stationary with the engine running."));
        out.add("ActiveWarnings", warnings);
        if (name.equals("CompletedSuccess")) {
            JsonArray codes = unit(r).getAsJsonArray("FaultCodes");
            StringBuilder technical = new StringBuilder("Unit " + r.unitSerialNumber + ":");
            for (JsonElement c : codes)
                technical.append(' ').append(c.getAsJsonObject().get("Code").getAsString());
            if (codes.size() == 0)
                technical.append(" no fault codes stored");
            StringBuilder friendly = new StringBuilder(codes.size() == 0 ? "No faults found."
                    : codes.size() + (codes.size() == 1 ? " fault found:" : " faults found:"));
            for (JsonElement c : codes)
                friendly.append(' ').append(c.getAsJsonObject().get("Text").getAsString()).append('.');
            JsonObject result = new JsonObject();
            result.addProperty("TechnicalDescription", technical.toString());
            result.addProperty("UserFriendlyDescription", friendly.toString());
            out.add("Result", result);
        }
        return out;
    }

    private static JsonObject warning(String text) {
        JsonObject w = new JsonObject();
        w.addProperty("Text", text);
        return w;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", text);
        return o;
    }
}
