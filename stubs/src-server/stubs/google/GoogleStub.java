// Stands in for the Google web APIs the app calls: Roads snap-to-roads (https://roads.googleapis.com/v1/snapToRoads),
// Directions, Elevation (https://maps.googleapis.com/maps/api/..., also maps.google.cn) and Static Maps images
// (http://maps.google.com/maps/api/staticmap, ditu.google.cn). Plain answers: the given points snapped where they are
// (with a place id each), a straight route from origin to destination, a flat ground elevation, a small drawn PNG.
// Mounted on the portal stub's HTTPS server (attach) plus a plain-HTTP server for the static map URLs (startHttp).
package stubs.google;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class GoogleStub {
    static final double GROUND_ELEVATION = 25.0, ROAD_SPEED = 50 / 3.6;
    private static final Gson GSON = new Gson();

    /** Serves the HTTPS paths (roads, directions, elevation, static map) on the given server. */
    public static void attach(HttpServer server) {
        server.createContext("/v1/snapToRoads", GoogleStub::handle);
        server.createContext("/maps/api/", GoogleStub::handle);
    }

    /** A plain-HTTP server for the static map URLs the app writes with http://. */
    public static HttpServer startHttp(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(port), 20);
        s.createContext("/maps/api/", GoogleStub::handle);
        s.start();
        return s;
    }

    private static void handle(HttpExchange ex) {
        try {
            // The key parameter is never checked, so a missing or wrong API key still gets an
            // answer, where Google's services refuse it.
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            byte[] body;
            String type = "application/json; charset=UTF-8";
            if (path.endsWith("/snapToRoads"))
                body = json(snap(first(q, "path")));
            else if (path.endsWith("/directions/json"))
                body = json(directions(point(first(q, "origin")), point(first(q, "destination"))));
            else if (path.endsWith("/elevation/json"))
                body = json(elevation(first(q, "locations")));
            else if (path.endsWith("/staticmap")) {
                body = staticMap(q);
                type = "image/png";
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            try {
                byte[] b = json(map("status", "INVALID_REQUEST", "error_message", String.valueOf(e)));
                // Errors come back as HTTP 400 with a status body, where the Directions and
                // Elevation APIs answer HTTP 200 with status INVALID_REQUEST.
                ex.sendResponseHeaders(400, b.length);
                ex.getResponseBody().write(b);
            } catch (Exception ignored) {
            }
        }
        ex.close();
    }

    // ---- roads: each point of the path, where it is, with a place id
    static Object snap(String path) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        // The interpolate parameter is ignored: no points are added between the given ones, so
        // every result carries an originalIndex.
        for (String p : path.split("\\|")) {
            double[] ll = point(p);
            out.add(map("location", map("latitude", ll[0], "longitude", ll[1]), "originalIndex", i++,
                    "placeId", String.format(Locale.ROOT, "stub-%.6f,%.6f", ll[0], ll[1])));
        }
        return map("snappedPoints", out);
    }

    // ---- directions: a straight road between the two places
    static Object directions(double[] from, double[] to) {
        double meters = distance(from, to);
        // Time is distance at a fixed 50 km/h with no traffic: 10 km gives 720 s and "12 mins",
        // and anything under a minute still reads "1 mins".
        int seconds = (int) Math.round(meters / ROAD_SPEED);
        Object distance = map("text", String.format(Locale.ROOT, "%.1f km", meters / 1000), "value", (int) Math.round(meters));
        Object duration = map("text", Math.max(1, seconds / 60) + " mins", "value", seconds);
        Object start = map("lat", from[0], "lng", from[1]), end = map("lat", to[0], "lng", to[1]);
        String line = encode(new double[][]{from, to});
        Object step = map("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                "polyline", map("points", line), "travel_mode", "DRIVING", "html_instructions", "Drive to the destination");
        Object leg = map("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                "start_address", fmt(from), "end_address", fmt(to), "steps", List.of(step));
        Object bounds = map("northeast", map("lat", Math.max(from[0], to[0]), "lng", Math.max(from[1], to[1])),
                "southwest", map("lat", Math.min(from[0], to[0]), "lng", Math.min(from[1], to[1])));
        return map("status", "OK", "geocoded_waypoints", List.of(), "routes", List.of(map("summary", "Straight road",
                "bounds", bounds, "legs", List.of(leg), "overview_polyline", map("points", line), "warnings", List.of())));
    }

    // ---- elevation: flat ground
    static Object elevation(String locations) {
        List<Object> results = new ArrayList<>();
        // Only a locations list of lat,lng pairs is read; an encoded enc: list fails to parse, and
        // a path with samples fails as missing locations.
        for (String p : locations.split("\\|")) {
            double[] ll = point(p);
            results.add(map("elevation", GROUND_ELEVATION, "location", map("lat", ll[0], "lng", ll[1]), "resolution", 4.77));
        }
        return map("results", results, "status", "OK");
    }

    // ---- static map: land colour, the path and the markers fitted into the picture
    static byte[] staticMap(Map<String, List<String>> q) throws Exception {
        String[] size = first(q, "size").split("x");
        int scale = q.containsKey("scale") ? Integer.parseInt(first(q, "scale")) : 1;
        int w = Math.max(1, Integer.parseInt(size[0]) * scale), h = Math.max(1, Integer.parseInt(size[1]) * scale);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xE8E4D8));
        g.fillRect(0, 0, w, h);
        List<double[]> path = new ArrayList<>(), markers = new ArrayList<>();
        for (String p : q.getOrDefault("path", List.of()))
            for (String part : p.split("\\|"))
                if (part.matches("-?[\\d.]+,-?[\\d.]+"))
                    path.add(point(part));
        for (String m : q.getOrDefault("markers", List.of()))
            for (String part : m.split("\\|"))
                if (part.matches("-?[\\d.]+,-?[\\d.]+"))
                    markers.add(point(part));
        List<double[]> all = new ArrayList<>(path);
        all.addAll(markers);
        // Unlike the Static Maps API, this ignores center, zoom, maptype and style; the points'
        // span fills at most 80% of width and height.
        if (!all.isEmpty()) {
            double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
            for (double[] p : all) {
                minLat = Math.min(minLat, p[0]); maxLat = Math.max(maxLat, p[0]);
                minLng = Math.min(minLng, p[1]); maxLng = Math.max(maxLng, p[1]);
            }
            double sx = (w * 0.8) / Math.max(maxLng - minLng, 1e-4), sy = (h * 0.8) / Math.max(maxLat - minLat, 1e-4), s = Math.min(sx, sy);
            double cLat = (minLat + maxLat) / 2, cLng = (minLng + maxLng) / 2;
            g.setColor(new Color(0x3366CC));
            g.setStroke(new BasicStroke(Math.max(1, 3 * scale)));
            for (int i = 1; i < path.size(); i++)
                g.drawLine(x(path.get(i - 1), cLng, s, w), y(path.get(i - 1), cLat, s, h), x(path.get(i), cLng, s, w), y(path.get(i), cLat, s, h));
            g.setColor(Color.RED);
            int r = Math.max(2, 5 * scale);
            for (double[] m : markers)
                g.fillOval(x(m, cLng, s, w) - r, y(m, cLat, s, h) - r, 2 * r, 2 * r);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int x(double[] p, double cLng, double s, int w) {
        return (int) Math.round(w / 2.0 + (p[1] - cLng) * s);
    }

    private static int y(double[] p, double cLat, double s, int h) {
        return (int) Math.round(h / 2.0 - (p[0] - cLat) * s);
    }

    // ---- helpers
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline format. */
    static String encode(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static double[] point(String s) {
        String[] p = s.trim().split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static String fmt(double[] p) {
        return String.format(Locale.ROOT, "%.5f,%.5f", p[0], p[1]);
    }

    private static String first(Map<String, List<String>> q, String k) {
        List<String> v = q.get(k);
        if (v == null || v.isEmpty())
            throw new IllegalArgumentException("missing " + k);
        return v.get(0);
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                q.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static byte[] json(Object o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }
}
