// Stands in for the portal server's endpoints (the paths PortalApi/RestClient and RestClientCore call): each handler
// reads or changes the Store and computes its answer from it (filters by vehicle and date, sums, scores, paging).
package stubs.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.portal.PortalStub.Fail;
import stubs.portal.PortalStub.Reply;
import stubs.portal.PortalStub.Req;

class PortalRoutes {
    private final Store s;

    PortalRoutes(PortalStub p, Store s) {
        this.s = s;
        // ---- sign-in and accounts
        p.open("POST", "token", this::token);
        p.open("POST", "api/YoungDriver/Login", r -> register(r.json()));
        p.open("POST", "api/account/RegisterWithDevice", this::registerWithDevice);
        p.open("POST", "api/Amaline/EnsureUser", this::ensureUser);
        p.open("GET", "api/Account/ReceiveTokenByEmail", this::receiveTokenByEmail);
        p.open("GET", "api/Password/SendReset", this::sendReset);
        p.on("POST", "api/account/ChangePassword", this::changePassword);
        p.on("GET", "api/InsuredPersons/self", r -> person(r.user));
        p.on("PUT", "api/MobileDevices/PushConfig", this::pushConfig);
        p.open("POST", "stub/push/([^/]+)", this::push); // the portal sends a push message (the start command's push)
        // ---- trips, events, statistics, scores
        p.on("GET", "api/Trips", this::trips);
        p.on("GET", "api/InsuredPersons/Events", this::events);
        p.on("GET", "api/InsuredPersons/Stats", r -> { Instant[] w = window(r); return summary(trips(vehicle(r), w[0], w[1]), w[0], w[1]); });
        p.on("GET", "api/InsuredPersons/Score", r -> { Instant[] w = range(r, "beginDate", "endDate"); return summary(trips(vehicle(r), w[0], w[1]), w[0], w[1]); });
        p.on("GET", "api/InsuredPersons/ScoreList", this::scoreList);
        p.on("GET", "api/InsuredPersons/Feedback", this::feedback);
        p.on("GET", "api/InsuredPersons/LastKnownPosition", r -> lastPosition(vehicle(r)));
        p.on("GET", "api/PolicyVehicleUnits/DashboardStatistics", this::dashboard);
        p.on("GET", "api/Odometer", r -> odometer(vehicle(r)));
        p.on("GET", "api/PolicyVehicleUnits/UserVehicle", r -> userVehicle(r.user, vehicle(r)));
        p.on("POST", "api/PolicyVehicleUnits/UserVehicle", this::updateUserVehicle);
        p.on("GET", "api/ExternalDiscount/AcommeAssure/(\\d+)", r -> cashbacks(r).stream().reduce((a, b) -> b).orElse(null));
        p.on("GET", "api/ExternalDiscount/AcommeAssure/(\\d+)/all", this::cashbacks);
        p.on("GET", "api/Subscriptions/(\\d+)/Heritage/Status", this::heritage);
        // ---- notifications and DTCs
        p.on("GET", "api/Notifications/(Last|Active|Important)", this::notifications);
        p.on("PUT", "api/Notifications/(\\d+)/SetActionPerformedAt", r -> { notification(r, r.id(1)).addProperty("ActionPerformedAt", Store.iso(Instant.now())); return null; });
        p.on("POST", "api/Notifications/MarkRead", r -> { for (JsonObject n : myNotifications(r.user)) n.addProperty("Read", true); return null; });
        p.on("GET", "odata/Notifications\\((\\d+)\\)", r -> details(notification(r, r.id(1))));
        p.on("GET", "api/Dtc", r -> dtcs(vehicle(r)).stream().findFirst().orElse(null));
        p.on("GET", "odata/DtcHistoryData", r -> dtcHistory(vehicle(r, filterId(r))));
        // ---- service jobs, quotes, bookings, attachments
        p.on("GET", "api/ServiceJobs/(\\d+)", r -> job(r, r.id(1)));
        p.on("GET", "api/ServiceJobs/GetByStatus", r -> jobs(r.user, j -> Store.eq(j, "Status", r.q("status"))));
        p.on("GET", "api/ServiceJobs/UpcomingServicesForUser", r -> upcoming(r.user, null));
        p.on("GET", "odata/ServiceJobsData", r -> { long v = vehicle(r, filterId(r)); return odata(jobs(r.user, j -> Store.eq(j, "PolicyVehicleUnitId", v))); });
        p.on("GET", "api/ServiceJobQuotes/(\\d+)", r -> quotes(job(r, r.id(1)), Double.parseDouble(r.q("latitude")), Double.parseDouble(r.q("longitude"))));
        p.on("GET", "api/ServiceJobs/Quote", r -> quoteDetails(job(r, Long.parseLong(r.q("serviceJobId"))), Long.parseLong(r.q("workshopId"))));
        p.on("POST", "api/ServiceJobs/Book", r -> { JsonObject b = r.json(); book(job(r, b.get("Id").getAsLong()), b); return null; });
        p.on("POST", "api/ServiceJobs/FinishService", r -> finish(job(r, Long.parseLong(r.q("id")))));
        p.on("POST", "api/ServiceJobs/CancelBooking", r -> cancelBooking(job(r, Long.parseLong(r.q("id")))));
        p.on("POST", "api/ServiceJobs/CancelUpcomingService", r -> { job(r, Long.parseLong(r.q("id"))).addProperty("Status", "Canceled"); return null; });
        p.on("POST", "api/ServiceJobs/UpdateActuals", r -> { JsonObject b = r.json(); actuals(job(r, b.get("Id").getAsLong()), b); return null; });
        p.on("POST", "api/ServiceJobs/Rate", r -> { rate(job(r, Long.parseLong(r.q("id"))), r.json()); return null; });
        p.on("GET", "api/ServiceJobs/(\\d+)/Attachment", r -> attachment(job(r, r.id(1)), false));
        p.on("GET", "api/ServiceJobs/(\\d+)/AttachmentDataUri", r -> attachment(job(r, r.id(1)), true));
        p.on("POST", "api/ServiceJobs/(\\d+)/RemoveAttachment", r -> { s.remove("Attachments", "ServiceJobId", job(r, r.id(1)).get("Id").getAsLong()); return null; });
        p.on("POST", "api/ServiceJobs/(\\d+)/UploadAttachment", this::uploadAttachment);
    }

    // =============== accounts
    static JsonObject userForToken(Store s, String token) {
        JsonObject t = s.find("Tokens", "Token", token);
        return t == null ? null : s.find("Users", "UserId", t.get("UserId").getAsLong());
    }

    private Object token(Req r) {
        String grant = r.q("grant_type");
        JsonObject user = null;
        if ("password".equals(grant)) {
            user = s.find("Users", "UserName", r.q("username"));
            if (user == null || !user.get("Password").getAsString().equals(r.q("password")))
                return oauthError("invalid_grant", "The user name or password is incorrect.");
        } else if ("token".equals(grant)) {
            user = r.q("token") == null ? null : userForToken(s, r.q("token"));
            if (user == null)
                return oauthError("invalid_grant", "The token is not valid.");
        } else
            return oauthError("unsupported_grant_type", null);
        return issueToken(user);
    }

    JsonObject issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JsonObject t = new JsonObject();
        t.addProperty("Token", token);
        t.addProperty("UserId", user.get("UserId").getAsLong());
        t.addProperty("Issued", Store.iso(Instant.now()));
        s.all("Tokens").add(t);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("token_type", "bearer");
        out.addProperty("expires_in", 1209599);
        out.addProperty("userName", user.get("UserName").getAsString());
        out.addProperty(".issued", Store.iso(Instant.now()));
        out.addProperty(".expires", Store.iso(Instant.now().plus(14, ChronoUnit.DAYS)));
        return out;
    }

    static Reply oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        if (description != null)
            o.addProperty("error_description", description);
        return Reply.json(400, o);
    }

    /** Creates a user from a User/RegistrationBody-like JSON (UserName/username, Password/password, ContactPerson...). */
    JsonObject createUser(String name, String password, JsonObject contact) {
        if (name == null || name.isEmpty() || password == null || password.isEmpty())
            throw new Fail(400, "The user name and password are required.");
        if (s.find("Users", "UserName", name) != null)
            throw new Fail(400, "The user name " + name + " is already taken.");
        JsonObject u = new JsonObject();
        u.addProperty("UserName", name);
        u.addProperty("Password", password);
        JsonObject defaults = s.all("Settings").size() > 0 ? s.all("Settings").get(0).getAsJsonObject().getAsJsonObject("NewUser") : null;
        if (defaults != null)
            for (Map.Entry<String, JsonElement> e : defaults.entrySet())
                u.add(e.getKey(), e.getValue().deepCopy());
        u.add("ContactPerson", contact == null ? new JsonObject() : contact);
        u.add("FirstName", contact == null ? null : contact.get("FirstName"));
        u.add("LastName", contact == null ? null : contact.get("Name"));
        u.add("VehicleIds", new JsonArray());
        return s.add("Users", "UserId", u);
    }

    /** A new user (its vehicles: those whose policy number is the user name), or an existing one with its password; the phone
     *  (DeviceId) becomes the user's SmartDrive unit unless the user has one. */
    private Object register(JsonObject b) {
        JsonObject u = s.find("Users", "UserName", str(b, "UserName"));
        if (u == null) {
            u = createUser(str(b, "UserName"), str(b, "Password"), b.has("ContactPerson") && b.get("ContactPerson").isJsonObject() ? b.getAsJsonObject("ContactPerson") : null);
            for (JsonObject v : s.where("Vehicles", v -> Store.eq(v, "PolicyNumber", str(b, "UserName")))) // the user name is the policy number
                u.getAsJsonArray("VehicleIds").add(v.get("PolicyVehicleUnitId"));
        } else if (!str(u, "Password").equals(str(b, "Password")))
            throw new Fail(401, "The user name or password is incorrect.");
        copy(b, u, "DeviceId", "TermsAndConditionsAcceptance", "SpamAcceptance");
        JsonArray own = u.getAsJsonArray("VehicleIds");
        if (str(b, "DeviceId") != null && s.where("Vehicles", v -> own.contains(v.get("PolicyVehicleUnitId")) && Store.eq(v, "UnitType", "Soft")).isEmpty())
            smartDriveUnit(u, str(b, "DeviceId"), "My car");
        return person(u);
    }

    private Object registerWithDevice(Req r) {
        JsonObject b = r.json();
        String device = str(b, "DeviceId");
        JsonObject u = s.find("Users", "UserName", device);
        if (u == null) {
            u = createUser(device, setting("DeviceAccountPassword"), null);
            smartDriveUnit(u, device, "My car");
        }
        copy(b, u, "DeviceId", "TermsAndConditionsAcceptedOn", "SpamAcceptedOn");
        return person(u);
    }

    /** A new phone unit (SmartDrive, "Soft"; serial: the phone's device id if given) for a signed-up user, with a loyalty
     *  subscription; its trial runs from now. */
    JsonObject smartDriveUnit(JsonObject u, String serial, String name) {
        JsonObject v = s.add("Vehicles", "PolicyVehicleUnitId", new JsonObject());
        long pvu = v.get("PolicyVehicleUnitId").getAsLong();
        String now = Store.iso(Instant.now());
        JsonObject c = u.getAsJsonObject("ContactPerson"), customer = new JsonObject(), car = new JsonObject();
        v.addProperty("FriendlyName", name);
        v.addProperty("FullFriendlyName", name);
        v.addProperty("UnitType", "Soft");
        v.addProperty("UnitSerialNumber", serial != null ? serial : "PHONE-" + pvu);
        v.addProperty("PolicyNumber", "POL-" + pvu);
        v.addProperty("PolicyId", pvu);
        v.addProperty("PolicyStartDate", now);
        v.addProperty("UnitActivationDate", now);
        v.addProperty("Permissions", 255);
        v.addProperty("SubscriptionId", pvu);
        customer.add("FirstName", c.get("FirstName"));
        customer.add("LastName", c.get("Name"));
        customer.add("ContactPerson", c);
        v.add("PolicyCustomer", customer);
        car.addProperty("Id", pvu);
        car.addProperty("PolicyVehicleUnitId", pvu);
        car.addProperty("FriendlyName", name);
        for (String k : new String[]{"Make", "Model", "Trim", "VIN", "LicensePlate"})
            car.addProperty(k, "");
        car.addProperty("OdometerUnit", 1);
        car.addProperty("OdometerUnitText", "km");
        car.addProperty("Odometer", 0);
        car.addProperty("OdometerDate", now);
        v.add("Vehicle", car);
        JsonObject sub = new JsonObject();
        sub.addProperty("Id", pvu);
        sub.addProperty("PolicyVehicleUnitId", pvu);
        sub.addProperty("PointsPerKm", Double.parseDouble(setting("PointsPerKm")));
        s.all("Subscriptions").add(sub);
        u.getAsJsonArray("VehicleIds").add(pvu);
        return v;
    }

    private Object ensureUser(Req r) {
        JsonObject b = r.json();
        JsonObject u = s.find("Users", "UserName", str(b, "UserName"));
        if (u == null)
            createUser(str(b, "UserName"), str(b, "Password"), null);
        else if (!str(u, "Password").equals(str(b, "Password")))
            throw new Fail(401, "The user name or password is incorrect.");
        return null;
    }

    private Object receiveTokenByEmail(Req r) {
        JsonObject u = userByNameOrEmail(r.q("email"));
        String to = str(u.getAsJsonObject("ContactPerson"), "Email");
        // the link opens the app (its aca scheme) with the token in the extra LoginActivity reads
        String link = "intent://signin#Intent;scheme=aca;S.com.veldevan.aca.access_token=" + issueToken(u).get("access_token").getAsString() + ";end";
        JsonObject mail = new JsonObject();
        mail.addProperty("To", to != null ? to : r.q("email"));
        mail.addProperty("Subject", "Your sign-in link");
        mail.addProperty("Body", "Open this link on your phone to sign in to the app:\n" + link);
        mail.addProperty("Sent", Store.iso(Instant.now()));
        s.all("Outbox").add(mail);
        return null;
    }

    private Object sendReset(Req r) {
        JsonObject u;
        try {
            u = userByNameOrEmail(r.q("username"));
        } catch (Fail f) { // the clients compare the whole body with this text
            return Reply.text(404, "User not found!");
        }
        JsonObject reset = new JsonObject();
        reset.addProperty("UserId", u.get("UserId").getAsLong());
        reset.addProperty("ResetCode", String.valueOf(100000 + (long) (Math.random() * 900000)));
        reset.addProperty("Sent", Store.iso(Instant.now()));
        s.all("PasswordResets").add(reset);
        return null;
    }

    JsonObject userByNameOrEmail(String name) {
        for (JsonObject u : s.where("Users", u -> true))
            if (name != null && (name.equalsIgnoreCase(str(u, "UserName")) || name.equalsIgnoreCase(str(u.getAsJsonObject("ContactPerson"), "Email"))))
                return u;
        throw new Fail(404, "No user " + name + ".");
    }

    private Object changePassword(Req r) {
        JsonObject b = r.json();
        changePassword(r.user, str(b, "OldPassword"), str(b, "NewPassword"), str(b, "ConfirmPassword"));
        return null;
    }

    /** A wrong current password is refused as wrong credentials; a new password the portal's rules refuse, with the rule's
     *  message as plain text (ChangePasswordActivity translates these texts). The old password joins the user's history. */
    void changePassword(JsonObject user, String oldPass, String newPass, String confirm) {
        if (!str(user, "Password").equals(oldPass))
            throw new Fail(403, "Incorrect password.");
        String refusal = newPass == null || !newPass.equals(confirm) ? "The new password and confirmation password do not match." : passwordRule(user, newPass);
        if (refusal != null)
            throw new Fail(Reply.text(400, refusal));
        if (!user.has("PasswordHistory"))
            user.add("PasswordHistory", new JsonArray());
        user.getAsJsonArray("PasswordHistory").add(oldPass);
        user.addProperty("Password", newPass);
    }

    /** The first rule a new password breaks, as the portal words it; null if it keeps them all. */
    static String passwordRule(JsonObject user, String pass) {
        if (pass.equalsIgnoreCase(str(user, "UserName")))
            return "Password equals to username";
        if (pass.length() < 8)
            return "The New password must be at least 8 characters long.";
        if (!pass.matches("[\\x21-\\x7E]+"))
            return "English characters, Numbers, and Symbols only";
        if (!pass.matches(".*[a-z].*"))
            return "Password should contain at least 1 small letter.";
        if (!pass.matches(".*[^A-Za-z].*"))
            return "Password should contain at least 1 digit or special symbol";
        if (pass.chars().distinct().count() < 5)
            return "Password is too weak";
        JsonArray used = user.has("PasswordHistory") ? user.getAsJsonArray("PasswordHistory") : new JsonArray();
        if (pass.equals(str(user, "Password")) || used.contains(new JsonPrimitive(pass)))
            return "Password was already used previously";
        return null;
    }

    private Object pushConfig(Req r) {
        JsonObject d = s.find("MobileDevices", "Device", r.q("device"));
        if (d == null)
            d = s.add("MobileDevices", "Id", new JsonObject());
        d.addProperty("Device", r.q("device"));
        d.addProperty("UserId", r.user.get("UserId").getAsLong());
        d.add("Config", r.jsonAny());
        // a registration token names one app on one phone: the portal keeps one registration per token, the latest
        JsonElement token = d.get("Config").isJsonObject() ? d.getAsJsonObject("Config").get("PushToken") : null;
        JsonObject latest = d;
        for (JsonObject o : s.where("MobileDevices", o -> o != latest && token != null && o.get("Config").isJsonObject()
                && token.equals(o.getAsJsonObject("Config").get("PushToken"))))
            s.all("MobileDevices").remove(o);
        return null;
    }

    private static final Map<String, Integer> PUSH_TYPES = Map.of("GroupMessage", 32, "TrialFinished", 33);
    private static final Map<String, String> PUSH_TITLES = Map.of("GroupMessage", "Group message", "TrialFinished", "Trial finished",
            "GET_POI", "Places updated");

    /**
     * The portal sends a push message of this type to every phone that registered its token (PushConfig), through the
     * push service (FCM; here stubs.host.PushHost, to which the start command hands what this answers:
     * [{"Token": ..., "Data": {...}}]). Data as the app reads them: id, type, title, body (the text sent, else the
     * title); a message is kept with the user's notifications. "GET_POI" is the command that makes the app load its
     * places and rules again (Commands), with its own notification.
     */
    private Object push(Req r) {
        String type = r.g[1], title = PUSH_TITLES.getOrDefault(type, type), body = r.body().isEmpty() ? title : r.body();
        JsonArray sent = new JsonArray();
        for (JsonObject device : s.where("MobileDevices", d -> d.has("Config") && d.get("Config").isJsonObject())) {
            JsonObject data = new JsonObject();
            if (type.equals("GET_POI")) {
                data.addProperty("id", 0);
                data.addProperty("Commands", "[{\"id\":\"GET_POI\"}]");
            } else {
                JsonObject n = new JsonObject();
                n.add("UserId", device.get("UserId"));
                n.addProperty("NotificationType", PUSH_TYPES.getOrDefault(type, 0));
                n.addProperty("NotificationTypeName", type);
                n.addProperty("NotificationDate", Store.iso(Instant.now()));
                n.addProperty("TranslatedNotificationType", title);
                n.addProperty("FormattedNotificationTypeDescription", body);
                data.add("id", s.add("Notifications", "NotificationId", n).get("NotificationId"));
            }
            data.addProperty("type", type);
            data.addProperty("title", title);
            data.addProperty("body", body);
            JsonObject message = new JsonObject();
            message.add("Token", device.getAsJsonObject("Config").get("PushToken"));
            message.add("Data", data);
            message.addProperty("Sent", Store.iso(Instant.now()));
            s.all("PushMessages").add(message);
            sent.add(message);
        }
        return sent;
    }

    /** InsuredPerson: the user without the password, with the vehicles it may see. */
    JsonObject person(JsonObject u) {
        JsonObject p = u.deepCopy();
        p.remove("Password");
        for (String k : new String[]{"VehicleIds", "PersonalNumber", "Registration", "PasswordHistory"})
            p.remove(k);
        JsonArray vs = new JsonArray();
        for (JsonObject v : vehiclesOf(u))
            vs.add(v);
        p.add("InsuredVehicles", vs);
        return p;
    }

    /** The user's own vehicles, then the ones shared with the user (Permissions as the share grants). */
    List<JsonObject> vehiclesOf(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : u.getAsJsonArray("VehicleIds")) {
            JsonObject v = s.find("Vehicles", "PolicyVehicleUnitId", id.getAsLong());
            if (v != null)
                out.add(v);
        }
        for (JsonObject sh : s.where("Shares", sh -> Store.eq(sh, "UserId", u.get("UserId").getAsLong()) && Store.eq(sh, "Status", "Accepted"))) {
            JsonObject v = s.find("Vehicles", "PolicyVehicleUnitId", sh.get("PolicyVehicleUnitId").getAsLong());
            if (v != null) {
                v = v.deepCopy();
                v.add("Permissions", sh.get("Permissions"));
                out.add(v);
            }
        }
        return out;
    }

    /** The vehicle the request names (pvu, policyVehicleUnitId, vehicleId or unitId), else the user's first; 404 if not the user's. */
    long vehicle(Req r) {
        String id = first(r.q("pvu"), r.q("policyVehicleUnitId"), r.q("vehicleId"), r.q("pvuId"));
        if (id == null && r.q("unitId") != null) {
            JsonObject v = s.find("Vehicles", "UnitSerialNumber", r.q("unitId"));
            id = v == null ? "-1" : v.get("PolicyVehicleUnitId").getAsString();
        }
        return vehicle(r, id == null ? null : Long.parseLong(id));
    }

    long vehicle(Req r, Long id) {
        List<JsonObject> vs = vehiclesOf(r.user);
        if (id == null && !vs.isEmpty())
            return vs.get(0).get("PolicyVehicleUnitId").getAsLong();
        for (JsonObject v : vs)
            if (id != null && v.get("PolicyVehicleUnitId").getAsLong() == id)
                return id;
        throw new Fail(404, "Vehicle " + id + " not found.");
    }

    JsonObject vehicleObj(long pvu) {
        return s.find("Vehicles", "PolicyVehicleUnitId", pvu);
    }

    // =============== trips, events, statistics
    List<JsonObject> trips(long pvu, Instant from, Instant to) {
        List<JsonObject> out = s.where("Trips", t -> Store.eq(t, "PolicyVehicleUnitId", pvu) && in(Store.time(t, "StartLocalTimestamp"), from, to));
        out.sort(Comparator.comparing((JsonObject t) -> Store.time(t, "StartLocalTimestamp")).reversed());
        return out;
    }

    static boolean in(Instant t, Instant from, Instant to) {
        return t != null && (from == null || !t.isBefore(from)) && (to == null || t.isBefore(to));
    }

    private Object trips(Req r) {
        Instant[] w = range(r, "beginDate", "endDate");
        List<JsonObject> all = trips(vehicle(r), w[0], w[1]);
        boolean route = "true".equalsIgnoreCase(r.q("route"));
        List<JsonObject> evs = all.isEmpty() ? all : events(all.get(0).get("PolicyVehicleUnitId").getAsLong(), null, null);
        JsonArray data = new JsonArray();
        for (JsonObject t : page(all, r)) {
            JsonObject c = t.deepCopy();
            if (!route) {
                c.remove("TotalPositions");
                c.remove("ShortenedPositions");
            }
            c.add("UnitId", vehicleObj(t.get("PolicyVehicleUnitId").getAsLong()).get("UnitSerialNumber"));
            JsonArray events = new JsonArray();
            for (JsonObject e : evs)
                if (e.get("TripId").getAsLong() == t.get("Id").getAsLong())
                    events.add(e);
            c.add("Events", events);
            data.add(c);
        }
        return entityList(all.size(), data);
    }

    static <T> List<T> page(List<T> all, Req r) {
        int size = r.q("pageSize") == null ? 0 : Integer.parseInt(r.q("pageSize"));
        int index = r.q("pageIndex") == null ? 0 : Integer.parseInt(r.q("pageIndex"));
        if (size <= 0)
            return all;
        return all.subList(Math.min(all.size(), index * size), Math.min(all.size(), (index + 1) * size));
    }

    static JsonObject entityList(int count, JsonArray data) {
        JsonObject o = new JsonObject();
        o.addProperty("Count", count);
        o.add("Data", data);
        return o;
    }

    /** The events of the trips in the range, oldest first, as Event objects (from each trip's TripEvent list: E type, P position, T time). */
    List<JsonObject> events(long pvu, Instant from, Instant to) {
        JsonObject v = vehicleObj(pvu);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : trips(pvu, null, null)) {
            JsonArray tes = t.getAsJsonArray("TripEvent");
            for (int i = 0; tes != null && i < tes.size(); i++) {
                JsonObject te = tes.get(i).getAsJsonObject();
                if (!in(Store.time(te, "T"), from, to))
                    continue;
                JsonObject e = new JsonObject();
                e.addProperty("Id", t.get("Id").getAsLong() * 100 + i);
                e.addProperty("TripId", t.get("Id").getAsLong());
                e.addProperty("PolicyVehicleUnitId", pvu);
                e.add("Position", te.get("P"));
                e.add("Speed", te.has("S") ? te.get("S") : new JsonPrimitive(0));
                e.add("LocalTimestamp", te.get("T"));
                e.add("LocalDateTime", te.get("T"));
                e.add("EventTypeId", te.get("E"));
                e.addProperty("EventTypeDescription", eventName(te.get("E").getAsInt()));
                e.add("UnitId", v.get("UnitSerialNumber"));
                e.add("Odometer", JsonNull.INSTANCE);
                out.add(e);
            }
        }
        out.sort(Comparator.comparing((JsonObject e) -> Store.time(e, "LocalTimestamp"))); // oldest first
        return out;
    }

    String eventName(int type) {
        for (JsonObject f : s.where("FeedbackTypes", f -> true))
            for (JsonElement id : f.getAsJsonArray("EventTypeIds"))
                if (id.getAsInt() == type)
                    return str(f, "Title");
        return "Event " + type;
    }

    private Object events(Req r) {
        Instant[] w = range(r, "beginDate", "endDate");
        List<JsonObject> all = events(vehicle(r), w[0], w[1]);
        JsonArray data = new JsonArray();
        page(all, r).forEach(data::add);
        return entityList(all.size(), data);
    }

    Instant[] range(Req r, String fromKey, String toKey) {
        return new Instant[]{Store.time(r.q(fromKey)), Store.time(r.q(toKey))};
    }

    /** The window of a span (Day, Week, Month, Quarter, HalfYear, Year, LastDays, Custom) ending at clientDateTime. */
    Instant[] window(Req r) {
        String span = r.q("span") == null ? "Custom" : r.q("span");
        Instant ref = r.q("clientDateTime") == null ? Instant.now() : Store.time(r.q("clientDateTime"));
        if (span.equalsIgnoreCase("Custom"))
            return new Instant[]{Store.time(first(r.q("start"), r.q("startDate"), r.q("from"))), Store.time(first(r.q("end"), r.q("endDate"), r.q("to")))};
        ZonedDateTime end = ref.atZone(ZoneOffset.UTC), day = end.truncatedTo(ChronoUnit.DAYS);
        ZonedDateTime start;
        switch (span.toLowerCase()) {
            case "day": start = day; break;
            case "week": start = day.with(DayOfWeek.MONDAY); break;
            case "month": start = day.withDayOfMonth(1); break;
            case "quarter": start = day.withDayOfMonth(1).minusMonths((day.getMonthValue() - 1) % 3); break;
            case "halfyear": start = day.withDayOfMonth(1).minusMonths((day.getMonthValue() - 1) % 6); break;
            case "year": start = day.withDayOfYear(1); break;
            default: start = day.minusDays(30);
        }
        return new Instant[]{start.toInstant(), end.toInstant().plusSeconds(1)};
    }

    /** DrivingSummary of the trips: distance and time (seconds) summed, score weighted by distance. */
    JsonObject summary(List<JsonObject> trips, Instant from, Instant to) {
        double dist = 0, weighted = 0, maxSpeed = 0;
        int seconds = 0, exceptions = 0;
        for (JsonObject t : trips) {
            double d = Store.num(t, "Distance");
            dist += d;
            weighted += d * tripScore(t);
            maxSpeed = Math.max(maxSpeed, Store.num(t, "MaxSpeed"));
            seconds += (int) (Store.num(t, "DurationMinutes") * 60 + Store.num(t, "DurationSeconds"));
            exceptions += t.has("TripEvent") ? t.getAsJsonArray("TripEvent").size() : 0;
        }
        JsonObject o = new JsonObject();
        o.add("FilterBegin", from == null ? JsonNull.INSTANCE : new JsonPrimitive(Store.iso(from)));
        o.add("FilterEnd", to == null ? JsonNull.INSTANCE : new JsonPrimitive(Store.iso(to)));
        o.addProperty("MaxScore", 100);
        o.addProperty("MinScore", 0);
        o.addProperty("Score", dist > 0 ? Math.round(weighted / dist * 10) / 10.0 : 0);
        o.addProperty("MaxSpeed", maxSpeed);
        o.addProperty("DrivingDistance", Math.round(dist * 100) / 100.0);
        o.addProperty("DrivingTime", seconds);
        o.addProperty("NumberOfExceptions", exceptions);
        o.addProperty("TripCount", trips.size());
        return o;
    }

    static double tripScore(JsonObject t) {
        JsonElement sc = t.get("Score");
        return sc == null || sc.isJsonNull() ? 0 : sc.isJsonObject() ? Store.num(sc.getAsJsonObject(), "Score") : sc.getAsDouble();
    }

    /** ScoreList: one item per day/week/month of the window that has trips, with the average and the window's summary. */
    JsonObject scoreList(Req r, long pvu, Instant[] w, String interval, boolean avg) {
        TreeMap<LocalDate, List<JsonObject>> buckets = new TreeMap<>();
        List<JsonObject> trips = trips(pvu, w[0], w[1]);
        for (JsonObject t : trips) {
            LocalDate d = Store.time(t, "StartLocalTimestamp").atZone(ZoneOffset.UTC).toLocalDate();
            if ("Weekly".equalsIgnoreCase(interval)) d = d.with(DayOfWeek.MONDAY);
            else if ("Monthly".equalsIgnoreCase(interval)) d = d.withDayOfMonth(1);
            else if ("None".equalsIgnoreCase(interval)) d = w[0] == null ? LocalDate.EPOCH : w[0].atZone(ZoneOffset.UTC).toLocalDate();
            buckets.computeIfAbsent(d, k -> new ArrayList<>()).add(t);
        }
        JsonArray items = new JsonArray();
        for (Map.Entry<LocalDate, List<JsonObject>> b : buckets.entrySet()) {
            JsonObject i = new JsonObject();
            i.addProperty("Score", summary(b.getValue(), null, null).get("Score").getAsDouble());
            i.addProperty("StartDate", Store.iso(b.getKey().atStartOfDay().toInstant(ZoneOffset.UTC)));
            items.add(i);
        }
        JsonObject stats = summary(trips, w[0], w[1]);
        JsonObject o = new JsonObject();
        o.add("ErrorCode", JsonNull.INSTANCE);
        o.add("ErrorMessage", JsonNull.INSTANCE);
        o.add("Items", items);
        o.addProperty("Average", avg ? stats.get("Score").getAsDouble() : 0);
        o.add("Statistics", stats);
        return o;
    }

    private Object scoreList(Req r) {
        return scoreList(r, vehicle(r), window(r), r.q("interval"), "true".equalsIgnoreCase(r.q("includeAvg")));
    }

    /** DrivingFeedback per FeedbackType of the data file: Value = its events per 100 km in the window, Key = the gauge image
     *  for where Value lies in RangeMin..RangeMax; then the ratings the ACA score screen reads (Key Name_N). */
    JsonObject feedback(long pvu, Instant[] w) {
        List<JsonObject> trips = trips(pvu, w[0], w[1]);
        JsonObject sum = summary(trips, null, null);
        double km = sum.get("DrivingDistance").getAsDouble();
        List<JsonObject> events = events(pvu, w[0], w[1]);
        JsonArray items = new JsonArray();
        for (JsonObject f : s.where("FeedbackTypes", f -> true)) {
            int n = 0;
            for (JsonObject e : events)
                for (JsonElement id : f.getAsJsonArray("EventTypeIds"))
                    if (id.getAsInt() == e.get("EventTypeId").getAsInt())
                        n++;
            JsonObject i = f.deepCopy();
            i.remove("EventTypeIds");
            double value = km > 0 ? Math.round(n * 100 / km * 100) / 100.0 : 0;
            double third = (Store.num(f, "RangeMax") - Store.num(f, "RangeMin")) / 3, low = Store.num(f, "RangeMin") + third;
            i.addProperty("Key", value <= low ? "GaugeLow_Green.png" : value <= low + third ? "GaugeMedium_Yellow.png" : "GaugeHigh_Red.png");
            i.addProperty("Value", value);
            i.addProperty("Count", n);
            items.add(i);
        }
        // distance per period of the day: 0 off-peak, 1 peak (weekdays 7-9 h, 16-19 h), 2 night (22-6 h)
        double[] period = new double[3];
        for (JsonObject t : trips) {
            ZonedDateTime start = Store.time(t, "StartLocalTimestamp").atZone(ZoneOffset.UTC);
            int h = start.getHour();
            boolean weekday = start.getDayOfWeek().getValue() <= 5;
            period[h >= 22 || h < 6 ? 2 : weekday && (h >= 7 && h < 9 || h >= 16 && h < 19) ? 1 : 0] += Store.num(t, "Distance");
        }
        int main = period[1] > period[0] && period[1] >= period[2] ? 1 : period[2] > period[0] ? 2 : 0;
        int peak = km > 0 ? (int) Math.round(period[1] * 100 / km) : 0;
        long days = w[0] == null ? 30 : Math.max(1, ChronoUnit.DAYS.between(w[0], w[1] == null ? Instant.now() : w[1]));
        double score = sum.get("Score").getAsDouble(), daily = km / days;
        String[] periods = {"off-peak", "at peak hours (weekdays 7-9 h and 16-19 h)", "at night (22-6 h)"};
        items.add(rating("DrivingStyle_" + Math.round(score / 20), "Driving style", trips.isEmpty() ? "No trips in this period."
                : String.format("Your trips score %.0f of 100 on average.", score)));
        items.add(rating("VehicleUsage_" + Math.max(1, 5 - (int) (daily / 10)), "Vehicle usage", // 5 stars under 10 km a day
                String.format("%.1f km a day over %d days.", daily, days)));
        items.add(rating("DrivingTime_" + main, "Main driving period", trips.isEmpty() ? "No trips in this period."
                : "Most of your distance is driven " + periods[main] + "."));
        items.add(rating("Vusage_" + peak, "Driving feedback", String.format("%d trips, %.0f km, %d %% of it at peak hours.", trips.size(), km, peak)));
        JsonObject o = new JsonObject();
        o.add("ErrorCode", JsonNull.INSTANCE);
        o.add("ErrorMessage", JsonNull.INSTANCE);
        o.add("Items", items);
        return o;
    }

    static JsonObject rating(String key, String title, String description) {
        JsonObject i = new JsonObject();
        i.addProperty("Key", key);
        i.addProperty("Title", title);
        i.addProperty("Description", description);
        return i;
    }

    private Object feedback(Req r) {
        return feedback(vehicle(r), window(r));
    }

    /** UnitLocation: where the vehicle's latest trip ended. */
    Object lastPosition(long pvu) {
        List<JsonObject> ts = trips(pvu, null, null);
        if (ts.isEmpty())
            throw new Fail(404, "No position for vehicle " + pvu + ".");
        JsonObject t = ts.get(0);
        JsonObject o = new JsonObject();
        o.addProperty("Id", UUID.nameUUIDFromBytes(("pos" + t.get("Id")).getBytes()).toString());
        o.add("UnitId", vehicleObj(pvu).get("UnitSerialNumber"));
        o.add("LocalTimestamp", t.get("EndLocalTimestamp"));
        o.add("Position", t.get("EndPosition"));
        o.add("Location", t.get("EndLocation"));
        o.add("Description", t.get("EndLocation"));
        o.add("LastReportDateTime", t.get("EndLocalTimestamp"));
        copy(vehicleObj(pvu), o, "BatteryVoltage");
        return o;
    }

    /** Odometer now: the vehicle's odometer at its OdometerDate plus the distance of the trips since then. */
    int currentOdometer(long pvu) {
        JsonObject v = vehicleObj(pvu).getAsJsonObject("Vehicle");
        double km = Store.num(v, "Odometer");
        for (JsonObject t : trips(pvu, Store.time(v, "OdometerDate"), null))
            km += Store.num(t, "Distance");
        return (int) Math.round(km);
    }

    Object odometer(long pvu) {
        JsonObject v = vehicleObj(pvu);
        JsonObject o = new JsonObject();
        o.addProperty("VehicleOdometer", currentOdometer(pvu));
        o.add("AdjustmentOdometer", v.has("AdjustmentOdometer") ? v.get("AdjustmentOdometer") : JsonNull.INSTANCE);
        o.add("OdometerUnit", v.getAsJsonObject("Vehicle").get("OdometerUnit"));
        return o;
    }

    JsonObject dashboard(long pvu, Instant from, Instant to) {
        List<JsonObject> ts = trips(pvu, from, to);
        double km = 0;
        int seconds = 0;
        for (JsonObject t : ts) {
            km += Store.num(t, "Distance");
            seconds += (int) (Store.num(t, "DurationMinutes") * 60 + Store.num(t, "DurationSeconds"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("NumberOfTrips", ts.size());
        o.addProperty("TotalDistance", (int) Math.round(km));
        o.addProperty("TotalDuration", String.format("%02d:%02d", seconds / 3600, seconds / 60 % 60));
        o.addProperty("TotalDurationSeconds", seconds);
        o.addProperty("CurrentOdometer", currentOdometer(pvu));
        return o;
    }

    private Object dashboard(Req r) {
        Instant[] w = range(r, "startDate", "endDate");
        return dashboard(vehicle(r), w[0], w[1]);
    }

    /** PolicyVehicleUnitUser: the vehicle as its user sees and edits it. */
    JsonObject userVehicle(JsonObject user, long pvu) {
        JsonObject pv = vehicleObj(pvu), v = pv.getAsJsonObject("Vehicle");
        JsonObject o = new JsonObject();
        o.add("Id", v.get("Id"));
        o.addProperty("PolicyVehicleUnitId", pvu);
        o.add("UserId", user.get("UserId"));
        copy(v, o, "LicensePlate", "Make", "Model", "Trim", "OdometerUnit", "VIN");
        o.add("FriendlyName", pv.get("FriendlyName"));
        o.add("PolicyNumber", pv.get("PolicyNumber"));
        o.add("UnitSerialNumber", pv.get("UnitSerialNumber"));
        o.add("UnitType", pv.get("UnitType"));
        o.addProperty("CurrentOdometer", currentOdometer(pvu));
        o.addProperty("CurrentOdometerDate", Store.iso(Instant.now()));
        return o;
    }

    private Object updateUserVehicle(Req r) {
        JsonObject b = r.json();
        updateVehicle(vehicle(r, b.get("PolicyVehicleUnitId").getAsLong()), b);
        return null;
    }

    void updateVehicle(long pvu, JsonObject b) {
        JsonObject pv = vehicleObj(pvu), v = pv.getAsJsonObject("Vehicle");
        copy(b, v, "LicensePlate", "Make", "Model", "Trim", "OdometerUnit", "VIN", "FriendlyName");
        if (b.has("FriendlyName") && !b.get("FriendlyName").isJsonNull()) {
            pv.add("FriendlyName", b.get("FriendlyName"));
            pv.addProperty("FullFriendlyName", b.get("FriendlyName").getAsString() + " (" + str(v, "LicensePlate") + ")");
        }
        if (b.has("CurrentOdometer") && !b.get("CurrentOdometer").isJsonNull() && b.get("CurrentOdometer").getAsInt() != currentOdometer(pvu)) {
            v.add("Odometer", b.get("CurrentOdometer"));
            v.addProperty("OdometerDate", Store.iso(Instant.now()));
        }
    }

    private List<JsonObject> cashbacks(Req r) {
        long pvu = vehicle(r, r.id(1));
        Instant ref = r.q("clientDateTime") == null ? Instant.now() : Store.time(r.q("clientDateTime"));
        List<JsonObject> out = s.where("Cashbacks", c -> Store.eq(c, "PolicyVehicleUnitId", pvu) && !Store.time(c, "StartDate").isAfter(ref));
        out.sort(Comparator.comparing(c -> Store.time(c, "StartDate")));
        return out;
    }

    /** The loyalty status of the subscription of the vehicle whose id the app sends. */
    private Object heritage(Req r) {
        long pvu = vehicle(r, r.id(1));
        JsonObject sub = s.find("Subscriptions", "PolicyVehicleUnitId", pvu);
        if (sub == null)
            throw new Fail(404, "Subscription not found.");
        JsonObject o = new JsonObject();
        double km = summary(trips(pvu, null, null), null, null).get("DrivingDistance").getAsDouble();
        o.addProperty("pointsBalance", (float) Math.floor(km * Store.num(sub, "PointsPerKm")));
        o.addProperty("score", (float) summary(trips(pvu, Instant.now().minus(30, ChronoUnit.DAYS), null), null, null).get("Score").getAsDouble());
        o.addProperty("dateValue", LocalDate.now(ZoneOffset.UTC).toString());
        return o;
    }

    // =============== notifications, DTCs
    List<JsonObject> myNotifications(JsonObject user) {
        List<Long> ids = new ArrayList<>();
        for (JsonObject v : vehiclesOf(user))
            ids.add(v.get("PolicyVehicleUnitId").getAsLong());
        List<JsonObject> out = s.where("Notifications", n -> Store.eq(n, "UserId", user.get("UserId").getAsLong())
                || n.has("PolicyVehicleUnitId") && ids.contains(n.get("PolicyVehicleUnitId").getAsLong()));
        out.sort(Comparator.comparing((JsonObject n) -> Store.time(n, "NotificationDate")).reversed());
        return out;
    }

    private Object notifications(Req r) {
        String kind = r.g[1].toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : myNotifications(r.user))
            if (kind.equals("last") || !n.has("ActionPerformedAt") && (kind.equals("active") || n.has("Important") && n.get("Important").getAsBoolean()))
                out.add(n);
        return out.subList(0, Math.min(out.size(), 50));
    }

    JsonObject notification(Req r, long id) {
        for (JsonObject n : myNotifications(r.user))
            if (n.get("NotificationId").getAsLong() == id)
                return n;
        throw new Fail(404, "Notification " + id + " not found.");
    }

    /** NotificationDetails: the notification under the names the details screen reads (NotificationType: its name if it has one). */
    static JsonObject details(JsonObject n) {
        JsonObject d = n.deepCopy();
        d.add("Id", n.get("NotificationId"));
        d.add("DateTimeCreated", n.get("NotificationDate"));
        d.add("DateTimeField", n.get("NotificationDate"));
        d.addProperty("NotificationType", str(n, n.has("NotificationTypeName") ? "NotificationTypeName" : "NotificationType"));
        return d;
    }

    List<JsonObject> dtcs(long pvu) {
        List<JsonObject> out = s.where("Dtcs", d -> Store.eq(d, "PolicyVehicleUnitId", pvu) && (!d.has("Active") || d.get("Active").getAsBoolean()));
        out.sort(Comparator.comparing((JsonObject d) -> Store.time(d, "DateCreated")).reversed());
        return out;
    }

    /** The DTC list as DtcFragment reads it: an array of codes, DateCreated with milliseconds (the ISO form Dtc parses). */
    List<JsonObject> dtcHistory(long pvu) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : dtcs(pvu)) {
            JsonObject c = d.deepCopy();
            c.addProperty("DateCreated", ISO_MILLIS.format(Store.time(d, "DateCreated")));
            out.add(c);
        }
        return out;
    }

    private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    static JsonObject odata(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        JsonObject o = new JsonObject();
        o.add("value", a);
        return o;
    }

    private static final Pattern FILTER_ID = Pattern.compile("PolicyVehicleUnitId\\s+eq\\s+(\\d+)", Pattern.CASE_INSENSITIVE);

    static Long filterId(Req r) {
        Matcher m = FILTER_ID.matcher(String.valueOf(r.q("$filter")));
        return m.find() ? Long.parseLong(m.group(1)) : null;
    }

    // =============== service jobs
    List<JsonObject> jobs(JsonObject user, java.util.function.Predicate<JsonObject> p) {
        List<Long> ids = new ArrayList<>();
        for (JsonObject v : vehiclesOf(user))
            ids.add(v.get("PolicyVehicleUnitId").getAsLong());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject j : s.where("ServiceJobs", j -> ids.contains(j.get("PolicyVehicleUnitId").getAsLong()) && p.test(j)))
            out.add(withRefs(j));
        out.sort(Comparator.comparing((JsonObject j) -> Store.time(j, "Date")));
        return out;
    }

    List<JsonObject> upcoming(JsonObject user, Long pvu) {
        return jobs(user, j -> (Store.eq(j, "Status", "New") || Store.eq(j, "Status", "Booked")) && (pvu == null || Store.eq(j, "PolicyVehicleUnitId", pvu)));
    }

    /** The job with its Vehicle and Workshop filled in from the store. */
    JsonObject withRefs(JsonObject j) {
        JsonObject pv = vehicleObj(j.get("PolicyVehicleUnitId").getAsLong());
        if (pv != null) {
            JsonObject v = pv.getAsJsonObject("Vehicle").deepCopy();
            v.addProperty("PolicyVehicleUnitId", pv.get("PolicyVehicleUnitId").getAsLong());
            v.add("FriendlyName", pv.get("FriendlyName"));
            j.add("Vehicle", v);
        }
        JsonObject w = j.has("WorkshopId") && !j.get("WorkshopId").isJsonNull() ? s.find("Workshops", "Id", j.get("WorkshopId").getAsLong()) : null;
        j.add("Workshop", w == null ? JsonNull.INSTANCE : w);
        j.addProperty("AttachmentExists", s.find("Attachments", "ServiceJobId", j.get("Id").getAsLong()) != null);
        return j;
    }

    JsonObject job(Req r, long id) {
        for (JsonObject j : jobs(r.user, j -> true))
            if (j.get("Id").getAsLong() == id)
                return j;
        throw new Fail(404, "Service job " + id + " not found.");
    }

    List<JsonObject> quotes(JsonObject job, double lat, double lon) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject q : s.where("Quotes", q -> Store.eq(q, "ServiceJobId", job.get("Id").getAsLong()))) {
            JsonObject w = s.find("Workshops", "Id", q.get("WorkshopId").getAsLong());
            JsonObject o = new JsonObject();
            o.add("Id", w.get("Id"));
            o.add("Name", w.get("Name"));
            o.add("Rating", w.get("Rating"));
            o.addProperty("DistanceMeters", (int) distance(lat, lon, Store.num(w, "Latitude"), Store.num(w, "Longitude")));
            o.add("Quote", q.get("Quote"));
            o.add("Currency", q.get("Currency"));
            o.add("AddressDescription", w.get("FullAddress"));
            o.add("Latitude", w.get("Latitude"));
            o.add("Longitude", w.get("Longitude"));
            out.add(o);
        }
        out.sort(Comparator.comparing(o -> o.get("DistanceMeters").getAsInt()));
        return out;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    JsonObject quote(JsonObject job, long workshopId) {
        JsonObject q = null;
        for (JsonObject c : s.where("Quotes", c -> Store.eq(c, "ServiceJobId", job.get("Id").getAsLong()) && Store.eq(c, "WorkshopId", workshopId)))
            q = c;
        if (q == null)
            throw new Fail(404, "No quote of workshop " + workshopId + " for job " + job.get("Id") + ".");
        return q;
    }

    /** QuoteDetails: the job priced by the workshop, bookable from two days on, on weekdays of the next four weeks. */
    Object quoteDetails(JsonObject stored, long workshopId) {
        JsonObject q = quote(stored, workshopId), job = stored.deepCopy();
        job.addProperty("WorkshopId", workshopId);
        job.add("Workshop", s.find("Workshops", "Id", workshopId));
        job.add("Price", q.get("Quote"));
        job.add("Currency", q.get("Currency"));
        LocalDate min = LocalDate.now(ZoneOffset.UTC).plusDays(2);
        JsonArray days = new JsonArray();
        for (int i = 0; i < 28; i++)
            if (min.plusDays(i).getDayOfWeek().getValue() <= 5)
                days.add(i);
        JsonObject o = new JsonObject();
        o.add("ServiceJob", job);
        o.addProperty("MinimumBookingDate", Store.iso(min.atStartOfDay().toInstant(ZoneOffset.UTC)));
        o.add("AvailableDatesSinceMinimum", days);
        return o;
    }

    void book(JsonObject j, JsonObject b) {
        long workshopId = b.get("WorkshopId").getAsLong();
        JsonObject q = quote(j, workshopId);
        j.addProperty("Status", "Booked");
        j.addProperty("WorkshopId", workshopId);
        j.add("BookedDate", b.get("BookedDate"));
        j.add("Date", b.get("BookedDate"));
        j.add("Notes", b.get("Notes"));
        j.add("Price", q.get("Quote"));
        j.add("Currency", q.get("Currency"));
    }

    Object finish(JsonObject j) {
        j.addProperty("Status", "Finished");
        if (!j.has("ActualDate") || j.get("ActualDate").isJsonNull())
            j.addProperty("ActualDate", Store.iso(Instant.now()));
        return null;
    }

    Object cancelBooking(JsonObject j) {
        j.addProperty("Status", "New");
        j.add("WorkshopId", JsonNull.INSTANCE);
        j.add("BookedDate", JsonNull.INSTANCE);
        return null;
    }

    void actuals(JsonObject j, JsonObject b) {
        for (String k : new String[]{"Price", "ActualOdometer", "ActualDate", "Notes"})
            if (b.has(k) && !b.get(k).isJsonNull())
                j.add(k, b.get(k));
    }

    /**
     * The job's Rating is the rating as sent (Rating, RatingPrice, RatingService, ..., RatingDate); sent without the
     * overall Rating (the legacy client sends only the four), that is the mean of the four sent.
     */
    void rate(JsonObject j, JsonObject b) {
        JsonObject rating = j.has("Rating") && j.get("Rating").isJsonObject() ? j.getAsJsonObject("Rating") : new JsonObject();
        double sum = 0;
        int parts = 0;
        for (Map.Entry<String, JsonElement> e : b.entrySet())
            if (e.getKey().startsWith("Rating") && !e.getValue().isJsonNull()) {
                rating.add(e.getKey(), e.getValue());
                if (e.getKey().matches("Rating(Price|Service|Timeliness|Friendliness)")) { sum += e.getValue().getAsDouble(); parts++; }
            }
        if ((!b.has("Rating") || b.get("Rating").isJsonNull()) && parts > 0)
            rating.addProperty("Rating", sum / parts);
        if (!rating.has("RatingDate"))
            rating.addProperty("RatingDate", Store.iso(Instant.now()));
        j.add("Rating", rating);
    }

    private Object attachment(JsonObject j, boolean dataUri) {
        JsonObject a = s.find("Attachments", "ServiceJobId", j.get("Id").getAsLong());
        if (a == null)
            throw new Fail(404, "The job has no attachment.");
        if (dataUri)
            return "data:" + str(a, "Type") + ";base64," + str(a, "Data");
        return new Reply(200, Base64.getDecoder().decode(str(a, "Data")), str(a, "Type"));
    }

    private Object uploadAttachment(Req r) {
        long id = job(r, r.id(1)).get("Id").getAsLong();
        byte[][] part = firstPart(r);
        s.remove("Attachments", "ServiceJobId", id);
        JsonObject a = new JsonObject();
        a.addProperty("ServiceJobId", id);
        a.addProperty("Type", new String(part[0], StandardCharsets.ISO_8859_1));
        a.addProperty("Data", Base64.getEncoder().encodeToString(part[1]));
        s.all("Attachments").add(a);
        return null;
    }

    /** The first part of a multipart/form-data body: {content type, bytes}. */
    static byte[][] firstPart(Req r) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.contentType));
        String body = new String(r.bytes, StandardCharsets.ISO_8859_1);
        if (!m.find())
            return new byte[][]{"application/octet-stream".getBytes(), r.bytes};
        String sep = "--" + m.group(1);
        int start = body.indexOf(sep), headEnd = body.indexOf("\r\n\r\n", start), end = body.indexOf("\r\n" + sep, headEnd);
        if (start < 0 || headEnd < 0 || end < 0)
            throw new Fail(400, "Malformed multipart body.");
        Matcher ct = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(body.substring(start, headEnd));
        return new byte[][]{(ct.find() ? ct.group(1).trim() : "application/octet-stream").getBytes(StandardCharsets.ISO_8859_1),
                body.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1)};
    }

    // =============== small helpers
    String setting(String key) {
        JsonArray st = s.all("Settings");
        return st.size() > 0 ? str(st.get(0).getAsJsonObject(), key) : null;
    }

    static String str(JsonObject o, String key) {
        if (o == null)
            return null;
        JsonElement e = o.get(key);
        if (e == null) // the clients write both PascalCase and camelCase bodies
            for (Map.Entry<String, JsonElement> en : o.entrySet())
                if (en.getKey().equalsIgnoreCase(key))
                    e = en.getValue();
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys)
            if (from.has(k) && !from.get(k).isJsonNull())
                to.add(k, from.get(k));
    }

    static String first(String... vs) {
        for (String v : vs)
            if (v != null && !v.isEmpty())
                return v;
        return null;
    }
}
