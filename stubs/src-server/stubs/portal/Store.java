// Stands in for the portal's database: collections of JSON objects (PascalCase keys, as the app's models read them),
// loaded from stubs/portal-data.json, kept in memory while the stub runs (the start command saves it between its runs).
package stubs.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
    private final File file;
    private JsonObject data;
    private long seq = 10000;

    Store(File file) throws Exception {
        this.file = file;
        reload();
    }

    /** Back to the data file's content (what the app sent is dropped). */
    synchronized void reload() throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        data.remove("_readme");
        resolveDates(data);
        seq = data.has("_seq") ? data.remove("_seq").getAsLong() : 10000;
    }

    /** What the store holds now, as a data file (with the last id given, so that a store loaded from it goes on from there). */
    synchronized void save(File to) throws Exception {
        JsonObject out = data.deepCopy();
        out.addProperty("_seq", seq);
        Files.write(to.toPath(), PortalStub.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** The lines of places.txt beside the data file (the geocoder stand-in's list): name, street, postal code, city, country, latitude, longitude. */
    List<String[]> places() throws Exception {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(file.getAbsoluteFile().getParentFile(), "places.txt").toPath()))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                out.add(Arrays.stream(line.split("\\|", -1)).map(String::trim).toArray(String[]::new));
        return out;
    }

    JsonArray all(String name) {
        if (!data.has(name))
            data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    List<JsonObject> where(String name, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all(name))
            if (p.test(e.getAsJsonObject()))
                out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject find(String name, String key, Object value) {
        for (JsonObject o : where(name, o -> eq(o, key, value)))
            return o;
        return null;
    }

    JsonObject add(String name, String idKey, JsonObject o) {
        if (idKey != null && (!o.has(idKey) || o.get(idKey).isJsonNull() || o.get(idKey).getAsString().equals("0")))
            o.addProperty(idKey, ++seq);
        all(name).add(o);
        return o;
    }

    boolean remove(String name, String key, Object value) {
        JsonObject o = find(name, key, value);
        return o != null && all(name).remove(o);
    }

    static boolean eq(JsonObject o, String key, Object value) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.isJsonPrimitive() && value != null && e.getAsString().equalsIgnoreCase(String.valueOf(value));
    }

    // ---- dates: ISO-8601 in UTC; the data file may write "now", "now-3d", "now-2d@08:15", "now+1d-2h" (recomputed at load)
    private static final Pattern REL = Pattern.compile("now((?:[+-]\\d+[dhm])*)(?:@(\\d\\d):(\\d\\d))?");
    private static final Pattern STEP = Pattern.compile("([+-]\\d+)([dhm])");

    private static void resolveDates(JsonElement e) {
        if (e.isJsonObject())
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                String s = rel(en.getValue());
                if (s != null) en.setValue(new JsonPrimitive(s)); else resolveDates(en.getValue());
            }
        else if (e.isJsonArray())
            for (int i = 0; i < e.getAsJsonArray().size(); i++) {
                String s = rel(e.getAsJsonArray().get(i));
                if (s != null) e.getAsJsonArray().set(i, new JsonPrimitive(s)); else resolveDates(e.getAsJsonArray().get(i));
            }
    }

    private static String rel(JsonElement v) {
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString())
            return null;
        Matcher m = REL.matcher(v.getAsString());
        if (!m.matches())
            return null;
        LocalDateTime t = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        Matcher s = STEP.matcher(m.group(1));
        while (s.find()) {
            long n = Long.parseLong(s.group(1));
            t = s.group(2).equals("d") ? t.plusDays(n) : s.group(2).equals("h") ? t.plusHours(n) : t.plusMinutes(n);
        }
        if (m.group(2) != null)
            t = t.with(LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        return iso(t.toInstant(ZoneOffset.UTC));
    }

    static String iso(Instant i) {
        return DateTimeFormatter.ISO_INSTANT.format(i.truncatedTo(ChronoUnit.SECONDS));
    }

    /** The portal's own form of a time, as the trial readers parse it: seven fraction digits and an offset, e.g. 2026-07-02T09:00:00.0000000+0000. */
    static String net(Instant i) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSxx").withZone(ZoneOffset.UTC).format(i.truncatedTo(ChronoUnit.SECONDS));
    }

    /** Reads the date forms the clients send: 2026-12-01T10:00:00+0100, ...+01:00, ...Z, with or without millis, or a bare date. */
    static Instant time(String s) {
        if (s == null || s.isEmpty())
            return null;
        s = s.trim().replace(' ', '+');
        if (s.matches(".*[+-]\\d{4}$"))
            s = s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (Exception e) {
            try {
                return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
            } catch (Exception e2) {
                return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).atStartOfDay().toInstant(ZoneOffset.UTC);
            }
        }
    }

    static Instant time(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : time(e.getAsString());
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }
}
