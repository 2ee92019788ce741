// Stands in for the portal endpoints that only PortalApiClient/RestClientCore calls (invitations, trial, units, shares,
// gamification, beacons, activities, places and rules, fuel, Restrata, avatar, BankID, image recognition, assistance,
// trip batches): each reads or changes the Store and answers from it.
package stubs.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.veldevan.mhub.proto.DriverBehaviourAccelerationProto.DriverBehaviourAcceleration;
import com.veldevan.mhub.proto.DriverBehaviourCorneringProto.DriverBehaviourCornering;
import com.veldevan.mhub.proto.DriverBehaviourExcessiveBrakingProto.DriverBehaviourExcessiveBraking;
import com.veldevan.mhub.proto.GeofenceEntryProto.GeofenceEntry;
import com.veldevan.mhub.proto.GeofenceExitProto.GeofenceExit;
import com.veldevan.mhub.proto.PeriodicPositionProto.PeriodicPosition;
import com.veldevan.mhub.proto.TachographDataProto.TachographData;
import com.veldevan.mhub.proto.TripShutdownProto.TripShutdown;
import com.veldevan.mhub.proto.TripStartupProto.TripStartup;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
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

import static stubs.portal.PortalRoutes.copy;
import static stubs.portal.PortalRoutes.str;

/**
 * The constructor binds each HTTP method and path pattern to a handler with the PortalStub, some
 * through open and the rest through on, and the handlers read regex groups from r.g or r.id.
 * Handlers find records in the shared Store and check access, either by the record's UserId
 * matching the caller or by asking PortalRoutes.vehicle for the vehicle id. Many handlers change
 * stored objects in place, so later calls see those changes, and several answer with deep copies
 * that have owner or internal fields removed. A missing or foreign record ends the request with a
 * Fail carrying a status such as 404 or 400.
 */
class ClientRoutes {
    private final Store s;
    private final PortalRoutes p;

    ClientRoutes(PortalStub stub, Store s, PortalRoutes p) {
        this.s = s;
        this.p = p;
        // ---- registration, trial, contact, units
        stub.open("GET", "api/Invitations/([^/]+)", r -> invitation(null, r.g[1]));
        stub.open("GET", "api/Invitations/([^/]+)/([^/]+)", r -> invitation(r.g[1], r.g[2]));
        stub.open("POST", "api/account/RegisterWithInvitation", this::registerWithInvitation);
        stub.open("POST", "api/Heritage/Register", this::heritageRegister);
        stub.on("GET", "api/Heritage/TrialStatus", this::trialStatus);
        stub.open("POST", "api/Password/ResetWithCode", this::resetWithCode);
        stub.on("PUT", "api/PolicyVehicleUnits/(\\d+)/Users/(\\d+)/Contact", this::updateContact);
        stub.on("POST", "api/PolicyVehicleUnits/(\\d+)/(RequestUnit|ReturnUnit)", this::unitRequest);
        stub.on("GET", "odata/PolicyVehicleUnits", this::deliveryAddresses);
        stub.on("GET", "api/TenantSettings/([^/]+)", r -> named("TenantSettings", r.g[1]));
        stub.on("GET", "api/Configuration/([^/]+)", r -> named("Configurations", r.g[1]).get("Value"));
        // ---- driving data only this client asks for
        stub.on("GET", "api/ServiceJobs/UpcomingServicesForVehicle", r -> p.upcoming(r.user, p.vehicle(r)));
        stub.on("GET", "api/InsuredPersons/Expressions", this::expressions);
        stub.on("GET", "odata/Notifications", this::pushNotifications);
        stub.on("PUT", "api/Trips/BusinessTrip", this::businessTrip);
        stub.on("POST", "api/MProfiler/Batch", this::batch);
        stub.on("GET", "api/Trips/Sent", this::sentTrip);
        // ---- sharing
        stub.on("GET", "api/Shares/(\\d+)/Users", this::vehicleUsers);
        stub.on("DELETE", "api/Shares/(\\d+)/Users", this::revoke);
        stub.on("GET", "odata/AcceptedShares", r -> PortalRoutes.odata(accepted(r, false)));
        stub.on("GET", "api/Shares/Accepted/Active", r -> accepted(r, true));
        stub.on("POST", "api/Shares/Code", this::sharingCode);
        stub.on("POST", "api/Shares/(\\d+)/Link", this::link);
        stub.on("DELETE", "api/Gamification/Subscriptions/(\\d+)", this::leaveShare);
        // ---- gamification
        stub.on("GET", "api/Gamification/Badges", r -> s.where("Badges", b -> mine(r, b) && Store.eq(b, "Status", "Awarded")));
        stub.on("GET", "api/Gamification/Badges/All", this::badgeRules);
        stub.on("GET", "api/Gamification/(\\d+)/Currency", r -> String.valueOf(awarded(r, "CurrencyAmountAwarded")));
        stub.on("GET", "api/Gamification/(\\d+)/Challenges", this::challenges);
        stub.on("POST", "api/Gamification/(\\d+)/Challenges/(\\d+)/Participation", r -> participate(r, true));
        stub.on("DELETE", "api/Gamification/(\\d+)/Challenges/(\\d+)/Participation", r -> participate(r, false));
        stub.on("GET", "api/Gamification/(\\d+)/Experience", this::experience);
        // ---- beacons and user activities
        stub.on("GET", "api/Beacons", r -> strip(s.where("Beacons", b -> mine(r, b)), "UserId", "RecordingVehicleId"));
        stub.on("POST", "api/Beacons", this::saveBeacon);
        stub.on("DELETE", "api/Beacons", r -> { s.all("Beacons").remove(beacon(r)); return null; });
        stub.on("PUT", "api/Beacons/BatteryStatus", r -> { JsonObject b = beacon(r); copy(r.json(), b, "UpdateTime", "BatteryState"); return null; });
        stub.on("GET", "api/Beacons/Recording/(\\d+)", this::recordingBeacon);
        stub.on("PUT", "api/Beacons/Recording/(\\d+)", r -> { long v = p.vehicle(r, r.id(1)); clearRecording(r, v); beacon(r).addProperty("RecordingVehicleId", v); subscribe(r, beacon(r), v); return null; });
        stub.on("DELETE", "api/Beacons/Recording/(\\d+)", r -> { beacon(r).remove("RecordingVehicleId"); return null; });
        stub.on("GET", "api/UserActivities", r -> strip(s.where("UserActivities", a -> mine(r, a)), "UserId"));
        stub.on("POST", "api/UserActivities", r -> { saveActivity(r, r.jsonAny(), null); return null; });
        stub.on("PUT", "api/UserActivities", this::renameActivity);
        stub.on("POST", "api/UserActivities/Remove", r -> { s.all("UserActivities").remove(activity(r, name(r.jsonAny()))); return null; });
        // ---- places and rules
        stub.on("POST", "api/UserPlaces", r -> own(r, s.add("Places", "Id", r.json())));
        stub.on("GET", "api/UserPlaces", r -> s.where("Places", pl -> mine(r, pl)));
        stub.on("GET", "api/UserPlaces/(\\d+)", r -> place(r, r.id(1)));
        stub.on("PUT", "api/UserPlaces/(\\d+)", r -> replace(place(r, r.id(1)), r.json()));
        stub.on("DELETE", "api/UserPlaces/(\\d+)", r -> { s.all("Places").remove(place(r, r.id(1))); return null; });
        stub.on("POST", "api/PlaceRules", r -> { JsonObject b = r.json(); p.vehicle(r, b.get("PolicyVehicleUnitId").getAsLong()); return own(r, s.add("PlaceRules", "Id", b)); });
        stub.on("GET", "api/PlaceRules", this::placeRules);
        stub.on("GET", "api/PlaceRules/(\\d+)", r -> rule(r, r.id(1)));
        stub.on("PUT", "api/PlaceRules/(\\d+)", r -> replace(rule(r, r.id(1)), r.json()));
        stub.on("DELETE", "api/PlaceRules/(\\d+)", r -> { s.all("PlaceRules").remove(rule(r, r.id(1))); return null; });
        stub.on("GET", "api/PlaceRules/(\\d+)/Activations", r -> s.where("RuleActivations", a -> Store.eq(a, "RuleInstanceId", rule(r, r.id(1)).get("Id").getAsLong())));
        stub.on("POST", "api/PlaceRules/(\\d+)/Activations", this::activate);
        // ---- agreements, avatar, feedback
        stub.on("GET", "api/Agreements", this::agreements);
        stub.on("GET", "api/Avatar/Exists", r -> s.find("Avatars", "UserId", uid(r)) != null);
        stub.on("GET", "api/Avatar", r -> { JsonObject a = found(s.find("Avatars", "UserId", uid(r)), "avatar"); return new Reply(200, Base64.getDecoder().decode(str(a, "Data")), str(a, "Type")); });
        stub.on("POST", "api/Avatar", this::uploadAvatar);
        stub.on("DELETE", "api/Avatar", r -> { s.remove("Avatars", "UserId", uid(r)); return null; });
        stub.on("POST", "api/UserFeedback", r -> { JsonObject f = own(r, s.add("UserFeedback", "Id", r.json())); f.addProperty("Received", Store.iso(Instant.now())); return f; });
        // ---- BankID
        stub.open("POST", "api/BankId/Orders", this::createOrder);
        stub.open("GET", "api/BankId/Orders/([^/]+)", r -> orderView(order(r.g[1])));
        stub.open("DELETE", "api/BankId/Orders/([^/]+)", r -> { JsonObject o = order(r.g[1]); o.addProperty("Status", "Cancelled"); return orderView(o); });
        // ---- Restrata and fuel
        stub.on("GET", "api/Restrata/(\\d+)/LeasingServices", r -> leasing(r));
        // the latest service done: its NextServiceDate is the upcoming one
        stub.on("GET", "api/Restrata/(\\d+)/LeasingServices/Upcoming", r -> leasing(r).stream().filter(l -> !Store.time(l, "ServiceDate").isAfter(Instant.now())).reduce((a, b) -> b).orElse(null));
        stub.on("GET", "api/Restrata/(\\d+)/Finance", this::finance);
        stub.on("GET", "api/Fuel/(\\d+)/Configuration", r -> found(s.find("FuelConfigs", "PolicyVehicleUnitId", p.vehicle(r, r.id(1))), "fuel configuration"));
        stub.on("POST", "api/Fuel/(\\d+)/Configuration", this::fuelConfig);
        stub.on("GET", "api/Fuel/(\\d+)/Entries", r -> fuelEntries(r));
        stub.on("POST", "api/Fuel/(\\d+)/Entries", r -> { JsonObject e = r.json(); e.addProperty("PolicyVehicleUnitId", p.vehicle(r, r.id(1))); return s.add("FuelEntries", "Id", e); });
        stub.on("PUT", "api/Fuel/Entries/(\\d+)", r -> { JsonObject e = fuelEntry(r); JsonObject b = r.json(); b.add("PolicyVehicleUnitId", e.get("PolicyVehicleUnitId")); return replace(e, b); });
        stub.on("DELETE", "api/Fuel/Entries/(\\d+)", r -> { JsonObject e = fuelEntry(r); s.all("FuelEntries").remove(e); return e; });
        stub.on("GET", "api/Fuel/(\\d+)/Summaries", this::fuelSummaries);
        // ---- image recognition, assistance
        stub.on("GET", "api/ImageRecognition/Account", r -> PortalStub.map("UserAccountGroupId", r.user.get("UserAccountGroupId"), "UserName", str(r.user, "UserName")));
        stub.on("GET", "api/ImageRecognition/Sessions", r -> PortalStub.map("Sessions", strip(s.where("ImageSessions", x -> mine(r, x)), "UserId", "Images")));
        stub.on("POST", "api/ImageRecognition/Sessions", this::createSession);
        stub.on("POST", "api/ImageRecognition/Sessions/([^/]+)/Process", r -> { session(r).addProperty("Status", "Processing"); return null; });
        stub.on("POST", "api/ImageRecognition/Sessions/([^/]+)/Images", this::sessionImage);
        stub.on("POST", "api/Assistance", this::requestAssistance);
        stub.on("GET", "api/Assistance/([^/]+)", r -> assistance(r));
        stub.on("POST", "api/Assistance/([^/]+)/Complete", this::completeAssistance);
    }

    // =============== helpers
    long uid(Req r) { return r.user.get("UserId").getAsLong(); }
    boolean mine(Req r, JsonObject o) { return Store.eq(o, "UserId", uid(r)); }
    JsonObject own(Req r, JsonObject o) { o.addProperty("UserId", uid(r)); return o; }

    static <T> T found(T o, String what) {
        if (o == null)
            throw new Fail(404, "No " + what + ".");
        return o;
    }

    static List<JsonObject> strip(List<JsonObject> list, String... keys) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            JsonObject c = o.deepCopy();
            for (String k : keys)
                c.remove(k);
            out.add(c);
        }
        return out;
    }

    /** Replaces the stored object's fields by the body's, keeping its Id and owner. */
    static JsonObject replace(JsonObject stored, JsonObject body) {
        for (String k : new ArrayList<>(stored.keySet()))
            if (!k.equals("Id") && !k.equals("UserId") && !k.equals("PolicyVehicleUnitId"))
                stored.remove(k);
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            if (!e.getKey().equals("Id") && !e.getKey().equals("UserId") && !stored.has(e.getKey()))
                stored.add(e.getKey(), e.getValue());
        return stored;
    }

    JsonObject named(String coll, String name) {
        return found(s.find(coll, "Name", name), coll + " " + name);
    }

    // =============== registration, trial, units
    private Object invitation(String fleet, String code) {
        JsonObject i = found(s.find("Invitations", "InvitationCode", code), "invitation " + code);
        if (fleet != null && !Store.eq(i, "FleetName", fleet) || i.has("UsedBy"))
            throw new Fail(404, "No invitation " + code + ".");
        JsonObject o = i.deepCopy();
        o.remove("PolicyVehicleUnitId");
        return o;
    }

    private Object registerWithInvitation(Req r) {
        JsonObject b = r.json();
        String name = str(b, "UserName");
        JsonObject inv = null;
        for (JsonObject i : s.where("Invitations", i -> !i.has("UsedBy")))
            if (name != null && name.equalsIgnoreCase(str(i.getAsJsonObject("ContactPerson"), "Email")))
                inv = i;
        if (inv == null)
            throw new Fail(400, "No open invitation for " + name + ".");
        JsonObject u = p.createUser(name, str(b, "Secret"), inv.getAsJsonObject("ContactPerson").deepCopy());
        copy(b, u, "TermsAndConditionsAcceptedOn", "SpamAcceptedOn");
        u.getAsJsonArray("VehicleIds").add(inv.get("PolicyVehicleUnitId"));
        inv.add("UsedBy", u.get("UserId"));
        return p.person(u);
    }

    /** A trial sign-up: the user and a SmartDrive unit whose trial runs Settings.TrialDays from now. */
    private Object heritageRegister(Req r) {
        JsonObject b = r.json();
        JsonObject contact = new JsonObject();
        contact.add("Email", b.get("Email"));
        contact.add("FirstName", b.get("FirstName"));
        contact.add("Name", b.get("Surname"));
        contact.add("Phone", b.get("Phone"));
        JsonObject u = p.createUser(str(b, "UserName"), str(b, "Password"), contact);
        b.remove("Password");
        u.add("Registration", b);
        u.add("FirstName", b.get("FirstName"));
        u.add("LastName", b.get("Surname"));
        p.smartDriveUnit(u, str(b, "DeviceId"), "My car");
        return p.person(u);
    }

    private Object trialStatus(Req r) {
        long pvu = p.vehicle(r);
        JsonObject v = p.vehicleObj(pvu);
        String days = p.setting("TrialDays");
        Instant end = Store.time(v, "UnitActivationDate").plus(days == null ? 30 : Long.parseLong(days), ChronoUnit.DAYS);
        if ("true".equals(r.q("isEmailSent")))
            r.user.addProperty("TrialEmailSent", Store.iso(Instant.now()));
        JsonObject flow = new JsonObject();
        flow.addProperty("TrialEndDate", Store.net(end));
        flow.addProperty("IsFinished", Instant.now().isAfter(end));
        JsonObject sum = p.summary(p.trips(pvu, null, null), null, null);
        JsonObject driving = new JsonObject();
        driving.add("TotalDistance", sum.get("DrivingDistance"));
        driving.add("TripCount", sum.get("TripCount"));
        driving.add("Score", sum.get("Score"));
        driving.add("Feedback", p.feedback(pvu, new Instant[]{null, null}));
        JsonObject o = new JsonObject();
        o.add("TrialFlow", flow);
        o.add("Registration", r.user.has("Registration") ? r.user.get("Registration") : JsonNull.INSTANCE);
        o.add("DrivingData", driving);
        return o;
    }

    private Object resetWithCode(Req r) {
        JsonObject b = r.json();
        JsonObject reset = found(s.find("PasswordResets", "ResetCode", str(b, "ResetCode")), "reset code");
        JsonObject u = s.find("Users", "UserId", reset.get("UserId").getAsLong());
        p.changePassword(u, str(u, "Password"), str(b, "NewPassword"), str(b, "ConfirmPassword"));
        s.all("PasswordResets").remove(reset);
        return null;
    }

    private Object updateContact(Req r) {
        p.vehicle(r, r.id(1));
        if (r.id(2) != uid(r))
            throw new Fail(403, "Not your account.");
        JsonObject b = r.json(), c = r.user.getAsJsonObject("ContactPerson");
        c.add("FirstName", b.get("Name"));
        c.add("Name", b.get("Surname"));
        copy(b, c, "Phone", "Address", "Email");
        r.user.add("FirstName", b.get("Name"));
        r.user.add("LastName", b.get("Surname"));
        return null;
    }

    private Object unitRequest(Req r) {
        JsonObject b = r.json();
        b.addProperty("PolicyVehicleUnitId", p.vehicle(r, r.id(1)));
        b.addProperty("Kind", r.g[2]);
        b.addProperty("Status", r.g[2].equals("RequestUnit") ? "Requested" : "ReturnRequested");
        b.addProperty("Date", Store.iso(Instant.now()));
        own(r, s.add("UnitRequests", "Id", b));
        return r.g[2].equals("RequestUnit") ? PortalStub.map("Id", b.get("Id"), "Status", b.get("Status")) : null;
    }

    /** Each vehicle with the address its unit goes to: the latest unit request's contact, else the user's. */
    private Object deliveryAddresses(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : p.vehiclesOf(r.user)) {
            long pvu = v.get("PolicyVehicleUnitId").getAsLong();
            JsonElement contact = r.user.get("ContactPerson");
            for (JsonObject q : s.where("UnitRequests", q -> Store.eq(q, "PolicyVehicleUnitId", pvu) && q.has("ContactPerson")))
                contact = q.get("ContactPerson");
            JsonObject o = new JsonObject();
            o.addProperty("Id", pvu);
            o.add("FriendlyName", v.get("FriendlyName"));
            o.add("ContactPerson", contact);
            out.add(o);
        }
        return PortalRoutes.odata(out);
    }

    // =============== driving data
    private Object expressions(Req r) {
        long pvu = p.vehicle(r);
        Instant from = Store.time(r.q("start")), to = Store.time(r.q("end"));
        JsonObject sum = p.summary(p.trips(pvu, from, to), from, to);
        JsonArray items = new JsonArray();
        String[][] keys = {{"DrivingDistance", "Distance"}, {"TripCount", "Trips"}, {"DrivingTime", "Driving time"}, {"Score", "Score"}, {"MaxSpeed", "Top speed"}, {"NumberOfExceptions", "Events"}};
        for (String[] k : keys) {
            JsonObject i = new JsonObject();
            i.addProperty("Key", k[0]);
            i.addProperty("Title", k[1]);
            i.add("Value", sum.get(k[0]));
            items.add(i);
        }
        return PortalStub.map("ErrorCode", null, "ErrorMessage", null, "Items", items);
    }

    private static final Pattern POLICY = Pattern.compile("PolicyId eq (\\d+)"), TYPE = Pattern.compile("NotificationTypeId eq (\\d+)");

    /** Notifications of the policy's vehicles, of the listed types, newest first, paged by $skip/$top. */
    private Object pushNotifications(Req r) {
        String filter = String.valueOf(r.q("$filter"));
        Matcher pm = POLICY.matcher(filter), tm = TYPE.matcher(filter);
        List<String> types = new ArrayList<>();
        while (tm.find())
            types.add(tm.group(1));
        List<Long> ids = new ArrayList<>();
        for (JsonObject v : p.vehiclesOf(r.user))
            if (!pm.find(0) || Store.eq(v, "PolicyId", pm.group(1)))
                ids.add(v.get("PolicyVehicleUnitId").getAsLong());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : p.myNotifications(r.user))
            if ((!n.has("PolicyVehicleUnitId") || ids.contains(n.get("PolicyVehicleUnitId").getAsLong())) && (types.isEmpty() || types.contains(n.get("NotificationType").getAsString())))
                out.add(PortalRoutes.details(n));
        int skip = r.q("$skip") == null ? 0 : Integer.parseInt(r.q("$skip")), top = r.q("$top") == null ? out.size() : Integer.parseInt(r.q("$top"));
        return PortalRoutes.odata(out.subList(Math.min(skip, out.size()), Math.min(out.size(), skip + top)));
    }

    /** Marks the trip that started at the given odometer reading (its odometer computed from the vehicle's) as business or private. */
    private Object businessTrip(Req r) {
        long pvu = p.vehicle(r);
        int start = Integer.parseInt(r.q("startOdometer"));
        List<JsonObject> trips = p.trips(pvu, null, null);
        double km = p.currentOdometer(pvu);
        for (JsonObject t : trips) { // newest first: walk back from the current reading
            km -= Store.num(t, "Distance");
            if (Math.round(km) == start) {
                t.addProperty("IsBusiness", Boolean.parseBoolean(r.q("isBusinessTrip")));
                return null;
            }
        }
        throw new Fail(404, "No trip starting at " + start + ".");
    }

    /** Keeps the trip batch as sent, with its Events decoded ("Decoded"), adds them to their trip and answers the BatchResult:
     *  its batch_id, and whether it is whole (every Body parses as its EventId's message). */
    private Object batch(Req r) throws Exception {
        JsonObject b = new JsonObject();
        b.addProperty("OrderReference", UUID.randomUUID().toString());
        b.addProperty("Received", Store.iso(Instant.now()));
        b.addProperty("Body", r.body());
        JsonObject sent;
        try {
            sent = JsonParser.parseString(r.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            sent = new JsonObject();
        }
        boolean valid = str(sent, "batch_id") != null && sent.has("Events") && sent.get("Events").isJsonArray()
                && (str(sent, "Username") == null || str(sent, "Username").equalsIgnoreCase(str(r.user, "UserName")));
        JsonArray decoded = valid ? decode(sent.getAsJsonArray("Events")) : null;
        valid &= decoded != null;
        b.add("BatchId", sent.get("batch_id"));
        b.addProperty("IsValid", valid);
        if (valid) {
            b.add("Decoded", decoded);
            addToTrip(r, sent, decoded);
        }
        own(r, s.add("TripBatches", "Id", b));
        return PortalStub.map("BatchId", str(sent, "batch_id"), "IsValid", valid, "OrderReference", b.get("OrderReference"));
    }

    /** The proto message (src/main/proto) of each EventId in a batch. */
    private static final Map<Integer, Parser<? extends Message>> EVENTS = Map.of(0x7A, TripStartup.parser(), 0x7B, TripShutdown.parser(),
            0x01, PeriodicPosition.parser(), 0x09, TachographData.parser(), 0x36, DriverBehaviourAcceleration.parser(),
            0x37, DriverBehaviourExcessiveBraking.parser(), 0x38, DriverBehaviourCornering.parser(), 0x6C, GeofenceEntry.parser(), 0x6D, GeofenceExit.parser());

    /** Each Message's Body (Base64 protobuf) as JSON: the proto's fields by name, plus Id, EventId and Type; null if one does not parse. */
    private static JsonArray decode(JsonArray events) {
        JsonArray out = new JsonArray();
        for (JsonElement e : events) {
            JsonObject m = e.getAsJsonObject();
            try {
                Message msg = EVENTS.get(m.get("EventId").getAsInt()).parseFrom(Base64.getDecoder().decode(str(m, "Body")));
                JsonObject d = proto(msg);
                d.add("Id", m.get("Id"));
                d.add("EventId", m.get("EventId"));
                d.addProperty("Type", msg.getDescriptorForType().getName());
                out.add(d);
            } catch (RuntimeException | InvalidProtocolBufferException x) {
                return null;
            }
        }
        return out;
    }

    static JsonObject proto(Message m) {
        JsonObject o = new JsonObject();
        m.getAllFields().forEach((f, v) -> o.add(f.getName(), v instanceof Message ? proto((Message) v)
                : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v))));
        return o;
    }

    /** Adds the decoded events to the Trip of the batch's TripId, on the user's vehicle whose unit is the batch's DeviceId: times and
     *  route from the headers, behaviour events (54-56) as TripEvent, distance from the positions' (and shutdown's) trip_distance_meters. */
    private void addToTrip(Req r, JsonObject sent, JsonArray decoded) throws Exception {
        JsonObject v = s.find("Vehicles", "UnitSerialNumber", str(sent, "DeviceId"));
        if (v == null || decoded.isEmpty() || !r.user.getAsJsonArray("VehicleIds").contains(v.get("PolicyVehicleUnitId")))
            return;
        JsonObject t = s.find("Trips", "PortalTripId", str(sent, "TripId"));
        if (t == null) {
            t = new JsonObject();
            t.addProperty("PortalTripId", str(sent, "TripId"));
            t.add("PolicyVehicleUnitId", v.get("PolicyVehicleUnitId"));
            t.addProperty("IsBusiness", false);
            t.add("TripEvent", new JsonArray());
            t.add("TotalPositions", new JsonArray());
            s.add("Trips", "Id", t);
        }
        for (JsonElement e : decoded) {
            JsonObject d = e.getAsJsonObject(), h = d.getAsJsonObject("header");
            if (h == null)
                continue;
            Instant at = Instant.ofEpochSecond(h.get("utc_timestamp_seconds").getAsLong());
            JsonArray pos = new JsonArray();
            pos.add(Store.num(h, "longitude"));
            pos.add(Store.num(h, "latitude"));
            if (!t.has("StartLocalTimestamp") || at.isBefore(Store.time(t, "StartLocalTimestamp"))) {
                t.addProperty("StartLocalTimestamp", Store.iso(at));
                t.add("StartPosition", pos);
            }
            if (!t.has("EndLocalTimestamp") || !at.isBefore(Store.time(t, "EndLocalTimestamp"))) {
                t.addProperty("EndLocalTimestamp", Store.iso(at));
                t.add("EndPosition", pos);
            }
            t.getAsJsonArray("TotalPositions").add(pos);
            int type = d.get("EventId").getAsInt();
            if (type >= 0x36 && type <= 0x38) {
                JsonObject te = new JsonObject();
                te.addProperty("E", type);
                te.add("P", pos);
                te.addProperty("T", Store.iso(at));
                te.addProperty("S", Store.num(h, "speed"));
                t.getAsJsonArray("TripEvent").add(te);
            }
            t.addProperty("MaxSpeed", Math.max(Store.num(t, "MaxSpeed"), Store.num(h, "speed")));
            t.addProperty("Distance", Math.max(Store.num(t, "Distance"), Store.num(d, "trip_distance_meters") / 1000));
        }
        long secs = ChronoUnit.SECONDS.between(Store.time(t, "StartLocalTimestamp"), Store.time(t, "EndLocalTimestamp"));
        t.addProperty("DurationMinutes", secs / 60);
        t.addProperty("DurationInMinutes", secs / 60);
        t.addProperty("DurationSeconds", secs % 60);
        t.addProperty("NumberOfExceptions", t.getAsJsonArray("TripEvent").size());
        JsonArray route = t.getAsJsonArray("TotalPositions"), shortened = new JsonArray();
        shortened.add(route.get(0));
        shortened.add(route.get(route.size() - 1));
        t.add("ShortenedPositions", shortened);
        t.addProperty("StartLocation", address(t.getAsJsonArray("StartPosition")));
        t.addProperty("EndLocation", address(t.getAsJsonArray("EndPosition")));
    }

    /** "street, city" of the place nearest to a [longitude, latitude] that has a street, within 5 km; null if none. */
    private String address(JsonArray pos) throws Exception {
        String[] nearest = null;
        double best = 5000;
        for (String[] pl : s.places()) {
            double d = PortalRoutes.distance(pos.get(1).getAsDouble(), pos.get(0).getAsDouble(), Double.parseDouble(pl[5]), Double.parseDouble(pl[6]));
            if (!pl[1].isEmpty() && d <= best) {
                best = d;
                nearest = pl;
            }
        }
        return nearest == null ? null : nearest[1] + ", " + nearest[3];
    }

    private Object sentTrip(Req r) {
        JsonObject b = found(s.find("TripBatches", "OrderReference", r.q("orderReference")), "batch " + r.q("orderReference"));
        if (!mine(r, b))
            throw new Fail(404, "No batch.");
        return b.get("Body").getAsString();
    }

    // =============== sharing: the app names a share's subscription by the shared vehicle's id
    private Object vehicleUsers(Req r) {
        long pvu = p.vehicle(r, r.id(1));
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject sh : s.where("Shares", sh -> Store.eq(sh, "PolicyVehicleUnitId", pvu) && Store.eq(sh, "Status", "Accepted")))
            out.add(PortalStub.map("UserName", str(sh, "UserName"), "SubscriptionId", pvu));
        return out;
    }

    private Object revoke(Req r) {
        long pvu = p.vehicle(r, r.id(1));
        for (JsonObject sh : s.where("Shares", sh -> Store.eq(sh, "PolicyVehicleUnitId", pvu) && Store.eq(sh, "DonorUserId", uid(r)))) {
            JsonObject u = sh.has("UserId") ? s.find("Users", "UserId", sh.get("UserId").getAsLong()) : null;
            String email = r.q("email");
            if (email != null && (email.equalsIgnoreCase(str(sh, "Email")) || email.equalsIgnoreCase(str(sh, "UserName"))
                    || u != null && email.equalsIgnoreCase(str(u.getAsJsonObject("ContactPerson"), "Email")))) {
                sh.addProperty("Status", "Revoked");
                return null;
            }
        }
        throw new Fail(404, "No share with " + r.q("email") + ".");
    }

    private List<JsonObject> accepted(Req r, boolean activeOnly) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sh : s.where("Shares", sh -> mine(r, sh) && !Store.eq(sh, "Status", "Offered"))) {
            boolean active = Store.eq(sh, "Status", "Accepted") && (!sh.has("ValidUntil") || Store.time(sh, "ValidUntil").isAfter(Instant.now()));
            if (activeOnly && !active)
                continue;
            JsonObject o = new JsonObject();
            o.add("SubscriptionId", sh.get("PolicyVehicleUnitId"));
            o.add("DonorName", sh.get("DonorName"));
            o.add("PolicyVehicleUnitId", sh.get("PolicyVehicleUnitId"));
            o.addProperty("IsActive", active);
            out.add(o);
        }
        return out;
    }

    private Object sharingCode(Req r) {
        JsonObject b = r.json();
        long pvu = p.vehicle(r, b.get("PolicyVehicleUnitId").getAsLong());
        JsonObject sh = new JsonObject();
        sh.addProperty("PolicyVehicleUnitId", pvu);
        sh.add("DonorUserId", r.user.get("UserId"));
        JsonObject c = r.user.getAsJsonObject("ContactPerson");
        sh.addProperty("DonorName", (str(c, "FirstName") + " " + str(c, "Name")).trim());
        sh.add("Email", b.get("Email"));
        sh.addProperty("Status", "Offered");
        sh.addProperty("Permissions", 7);
        sh.addProperty("ValidUntil", Store.iso(Store.time(str(b, "ValidTo"))));
        sh.addProperty("SharingCode", String.format("%s-%04d", str(p.vehicleObj(pvu).getAsJsonObject("Vehicle"), "Model").toUpperCase(), (int) (Math.random() * 10000)));
        s.all("Shares").add(sh);
        return PortalStub.map("SharingCode", sh.get("SharingCode"), "ValidTo", sh.get("ValidUntil"), "SubscriptionId", pvu);
    }

    /** The code identifies the share; the path carries the linking user's id. */
    private Object link(Req r) {
        JsonObject sh = s.find("Shares", "SharingCode", r.q("key"));
        if (sh == null || !Store.eq(sh, "Status", "Offered") || Store.time(sh, "ValidUntil").isBefore(Instant.now()))
            throw new Fail(400, "The sharing code is not valid.");
        sh.addProperty("Status", "Accepted");
        sh.add("UserId", r.user.get("UserId"));
        sh.add("UserName", r.user.get("UserName"));
        return null;
    }

    private Object leaveShare(Req r) {
        for (JsonObject sh : s.where("Shares", sh -> Store.eq(sh, "PolicyVehicleUnitId", r.id(1)) && Store.eq(sh, "Status", "Accepted") && mine(r, sh))) {
            sh.addProperty("Status", "Removed");
            return null;
        }
        throw new Fail(404, "No subscription " + r.g[1] + ".");
    }

    // =============== gamification
    private Object badgeRules(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject b : s.where("Badges", b -> mine(r, b)))
            out.add(PortalStub.map("Id", b.get("Id"), "Name", str(b, "BadgeName"), "Description", str(b, "DescriptionFull"), "BadgeImageUrl", str(b, "BadgeImageUrl")));
        return out;
    }

    int awarded(Req r, String key) {
        p.vehicle(r, r.id(1));
        int sum = 0;
        for (JsonObject b : s.where("Badges", b -> mine(r, b) && Store.eq(b, "Status", "Awarded")))
            sum += (int) Store.num(b, key);
        for (JsonObject c : s.where("Challenges", c -> Store.eq(c, "Status", "Completed") && mine(r, c)))
            sum += key.startsWith("Experience") ? (int) Store.num(c, "ExperiencePointAmount") : 0;
        return sum;
    }

    private Object challenges(Req r) {
        JsonObject v = p.vehicleObj(p.vehicle(r, r.id(1)));
        return strip(s.where("Challenges", c -> Store.eq(c, "SubscriptionId", v.get("SubscriptionId").getAsLong())), "SubscriptionId", "UserId");
    }

    private Object participate(Req r, boolean join) {
        JsonObject v = p.vehicleObj(p.vehicle(r, r.id(1)));
        JsonObject c = found(s.find("Challenges", "Id", r.id(2)), "challenge " + r.g[2]);
        if (!Store.eq(c, "SubscriptionId", v.get("SubscriptionId").getAsLong()))
            throw new Fail(404, "No challenge " + r.g[2] + " for this vehicle.");
        c.addProperty("Status", join ? "Participating" : "Available");
        if (join) own(r, c); else c.remove("UserId");
        return null;
    }

    private Object experience(Req r) {
        JsonArray levels = new JsonArray();
        s.where("ExperienceLevels", l -> true).forEach(levels::add);
        return PortalStub.map("Balance", awarded(r, "ExperiencePointAmountAwarded"), "ExperienceLevels", levels);
    }

    // =============== beacons, activities
    JsonObject beacon(Req r) {
        for (JsonObject b : s.where("Beacons", b -> mine(r, b)))
            if (str(b, "UUId").equalsIgnoreCase(r.q("uuid")) && Store.eq(b, "MajorId", r.q("major")) && Store.eq(b, "MinorId", r.q("minor")))
                return b;
        throw new Fail(404, "No beacon " + r.q("uuid") + "/" + r.q("major") + "/" + r.q("minor") + ".");
    }

    private Object saveBeacon(Req r) {
        JsonObject b;
        try {
            b = beacon(r);
        } catch (Fail f) {
            b = own(r, new JsonObject());
            s.all("Beacons").add(b);
        }
        JsonElement body = r.jsonAny();
        if (body != null && body.isJsonObject())
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet())
                b.add(e.getKey(), e.getValue());
        b.addProperty("UUId", r.q("uuid"));
        b.addProperty("MajorId", Integer.parseInt(r.q("major")));
        b.addProperty("MinorId", Integer.parseInt(r.q("minor")));
        if (str(b, "Name") == null)
            b.addProperty("Name", "Beacon " + r.q("major") + "/" + r.q("minor"));
        if (b.has("PersonalActivityNames") || !b.has("PersonalActivities")) { // the app sends the names of the user's activities
            JsonArray activities = new JsonArray();
            for (JsonElement n : b.has("PersonalActivityNames") ? b.remove("PersonalActivityNames").getAsJsonArray() : new JsonArray())
                for (JsonObject a : s.where("UserActivities", a -> mine(r, a) && n.getAsString().equalsIgnoreCase(str(a, "Name"))))
                    activities.add(strip(List.of(a), "UserId").get(0));
            b.add("PersonalActivities", activities);
        }
        subscribe(r, b, b.has("SubscriptionId") ? b.get("SubscriptionId").getAsLong() : 0);
        return null;
    }

    /** The beacon belongs to the subscription of the user's vehicle pvu: its unit's serial is stored with it (none for 0). */
    void subscribe(Req r, JsonObject b, long pvu) {
        b.remove("SubscriptionUnitSerialNumber");
        if (pvu > 0)
            b.add("SubscriptionUnitSerialNumber", p.vehicleObj(p.vehicle(r, pvu)).get("UnitSerialNumber"));
        b.addProperty("SubscriptionId", pvu);
    }

    private Object recordingBeacon(Req r) {
        long pvu = p.vehicle(r, r.id(1));
        for (JsonObject b : s.where("Beacons", b -> Store.eq(b, "RecordingVehicleId", pvu)))
            return strip(List.of(b), "UserId", "RecordingVehicleId").get(0);
        throw new Fail(404, "No recording beacon for vehicle " + pvu + ".");
    }

    void clearRecording(Req r, long pvu) {
        for (JsonObject b : s.where("Beacons", b -> Store.eq(b, "RecordingVehicleId", pvu)))
            b.remove("RecordingVehicleId");
    }

    static String name(JsonElement e) {
        if (e == null)
            return null;
        if (e.isJsonPrimitive())
            return e.getAsString();
        return e.isJsonObject() ? str(e.getAsJsonObject(), "Name") : null;
    }

    JsonObject activity(Req r, String name) {
        for (JsonObject a : s.where("UserActivities", a -> mine(r, a)))
            if (name != null && name.equalsIgnoreCase(str(a, "Name")))
                return a;
        throw new Fail(404, "No activity " + name + ".");
    }

    void saveActivity(Req r, JsonElement body, JsonObject stored) {
        JsonObject a = body != null && body.isJsonObject() ? body.getAsJsonObject().deepCopy() : new JsonObject();
        if (body != null && body.isJsonPrimitive())
            a.addProperty("Name", body.getAsString());
        if (str(a, "Name") == null)
            throw new Fail(400, "An activity needs a Name.");
        for (JsonObject o : s.where("UserActivities", o -> mine(r, o) && o != stored))
            if (str(a, "Name").equalsIgnoreCase(str(o, "Name")))
                throw new Fail(400, "The activity " + str(a, "Name") + " exists.");
        if (stored != null)
            s.all("UserActivities").remove(stored);
        a.remove("OldName");
        s.all("UserActivities").add(own(r, a));
    }

    /** Body {OldName, Name, ...} or [old, new] renames; a body with a known Name replaces that activity. */
    private Object renameActivity(Req r) {
        JsonElement b = r.jsonAny();
        if (b != null && b.isJsonArray() && b.getAsJsonArray().size() == 2)
            saveActivity(r, b.getAsJsonArray().get(1), activity(r, name(b.getAsJsonArray().get(0))));
        else if (b != null && b.isJsonObject() && str(b.getAsJsonObject(), "OldName") != null)
            saveActivity(r, b, activity(r, str(b.getAsJsonObject(), "OldName")));
        else
            saveActivity(r, b, activity(r, name(b)));
        return null;
    }

    // =============== places and rules
    JsonObject place(Req r, long id) {
        JsonObject pl = s.find("Places", "Id", id);
        if (pl == null || !mine(r, pl))
            throw new Fail(404, "No place " + id + ".");
        return pl;
    }

    JsonObject rule(Req r, long id) {
        JsonObject ru = s.find("PlaceRules", "Id", id);
        if (ru == null)
            throw new Fail(404, "No rule " + id + ".");
        p.vehicle(r, ru.get("PolicyVehicleUnitId").getAsLong());
        return ru;
    }

    private Object placeRules(Req r) {
        List<Long> mineV = new ArrayList<>();
        for (JsonObject v : p.vehiclesOf(r.user))
            mineV.add(v.get("PolicyVehicleUnitId").getAsLong());
        String place = r.q("placeId"), pvu = r.q("pvu");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ru : s.where("PlaceRules", ru -> mineV.contains(ru.get("PolicyVehicleUnitId").getAsLong()))) {
            JsonObject prm = ru.has("Params") && ru.get("Params").isJsonObject() ? ru.getAsJsonObject("Params") : new JsonObject();
            boolean placeOk = place == null || Store.eq(prm, "PlaceId", place) || Store.eq(prm, "DeparturePlaceId", place) || Store.eq(prm, "DestinationPlaceId", place);
            if (placeOk && (pvu == null || Store.eq(ru, "PolicyVehicleUnitId", pvu)))
                out.add(ru);
        }
        return out;
    }

    private Object activate(Req r) {
        JsonObject ru = rule(r, r.id(1));
        JsonObject a = new JsonObject();
        a.add("RuleInstanceId", ru.get("Id"));
        a.add("PolicyVehicleUnitId", ru.get("PolicyVehicleUnitId"));
        a.addProperty("DeviceId", r.q("deviceId"));
        a.addProperty("ActivatedOn", Store.iso(Instant.now()));
        s.all("RuleActivations").add(a);
        return a;
    }

    // =============== agreements, avatar
    private Object agreements(Req r) {
        long pvu = p.vehicle(r);
        JsonObject a = found(s.find("Agreements", "PolicyVehicleUnitId", pvu), "agreement for vehicle " + pvu);
        JsonObject o = a.deepCopy();
        o.addProperty("PolicyId", r.q("policyId") != null ? r.q("policyId") : str(p.vehicleObj(pvu), "PolicyId"));
        return o;
    }

    private Object uploadAvatar(Req r) {
        byte[][] part = PortalRoutes.firstPart(r);
        s.remove("Avatars", "UserId", uid(r));
        JsonObject a = own(r, new JsonObject());
        a.addProperty("Type", new String(part[0], StandardCharsets.ISO_8859_1));
        a.addProperty("Data", Base64.getEncoder().encodeToString(part[1]));
        s.all("Avatars").add(a);
        return null;
    }

    // =============== BankID: an order completes once the BankID app has signed it (POST stub/bankid/{token}/sign), for the user with that PersonalNumber;
    // the app checks and cancels it by its Number
    private Object createOrder(Req r) {
        found(s.find("Users", "PersonalNumber", r.q("personalNumber")), "account with personal number " + r.q("personalNumber")); // the app's "not found" text
        JsonObject o = new JsonObject();
        o.addProperty("Number", UUID.randomUUID().toString());
        o.addProperty("PersonalNumber", r.q("personalNumber"));
        o.addProperty("AutoStartToken", UUID.randomUUID().toString());
        o.addProperty("Status", "Pending");
        o.addProperty("Created", Store.iso(Instant.now()));
        s.all("BankIdOrders").add(o);
        return orderView(o);
    }

    JsonObject order(String ref) {
        JsonObject o = found(s.find("BankIdOrders", "Number", ref), "order " + ref);
        if (Store.eq(o, "Status", "Pending") && o.has("Signed")) {
            JsonObject u = s.find("Users", "PersonalNumber", str(o, "PersonalNumber"));
            o.addProperty("Status", u == null ? "Failed" : "Completed");
            if (u == null)
                o.addProperty("ErrorCode", "bank_id_error_unknown");
            else {
                o.add("UserName", u.get("UserName"));
                o.add("Password", u.get("Password"));
            }
        }
        return o;
    }

    static JsonObject orderView(JsonObject o) {
        JsonObject v = o.deepCopy();
        v.remove("Created");
        v.remove("Signed");
        v.remove("PersonalNumber");
        return v;
    }

    // =============== Restrata, fuel
    private List<JsonObject> leasing(Req r) {
        long pvu = p.vehicle(r, r.id(1));
        List<JsonObject> out = strip(s.where("RestrataServices", l -> Store.eq(l, "PolicyVehicleUnitId", pvu)), "PolicyVehicleUnitId");
        out.sort(Comparator.comparing(l -> Store.time(l, "ServiceDate")));
        return out;
    }

    /** The leasing payments and their sums: paid up to now, the balance, the next payment. */
    private Object finance(Req r) {
        long pvu = p.vehicle(r, r.id(1));
        List<JsonObject> items = strip(s.where("RestrataPayments", i -> Store.eq(i, "PolicyVehicleUnitId", pvu)), "PolicyVehicleUnitId");
        items.sort(Comparator.comparing(i -> Store.time(i, "PaymentDateTime")));
        double full = 0, paid = 0;
        JsonObject next = null;
        for (JsonObject i : items) {
            full += Store.num(i, "PaymentAmount");
            if (Store.time(i, "PaymentDateTime").isBefore(Instant.now())) paid += Store.num(i, "PaymentAmount");
            else if (next == null) next = i;
        }
        JsonObject sum = new JsonObject();
        sum.add("NextPaymentDateTime", next == null ? JsonNull.INSTANCE : next.get("PaymentDateTime"));
        sum.add("NextPaymentAmount", next == null ? JsonNull.INSTANCE : next.get("PaymentAmount"));
        sum.addProperty("FullAmount", full);
        sum.addProperty("PaidAmount", paid);
        sum.addProperty("Balance", full - paid);
        return PortalStub.map("Summary", sum, "Items", items);
    }

    private Object fuelConfig(Req r) {
        long pvu = p.vehicle(r, r.id(1));
        JsonObject b = r.json();
        b.addProperty("PolicyVehicleUnitId", pvu);
        if (!b.has("Unit"))
            b.addProperty("Unit", "Liter");
        s.remove("FuelConfigs", "PolicyVehicleUnitId", pvu);
        s.all("FuelConfigs").add(b);
        return b;
    }

    private List<JsonObject> fuelEntries(Req r) {
        long pvu = p.vehicle(r, r.id(1));
        Instant from = Store.time(r.q("startDate")), to = Store.time(r.q("endDate"));
        List<JsonObject> out = s.where("FuelEntries", e -> Store.eq(e, "PolicyVehicleUnitId", pvu) && PortalRoutes.in(Store.time(e, "FillDate"), from, to));
        out.sort(Comparator.comparing(e -> Store.time(e, "FillDate")));
        return out;
    }

    JsonObject fuelEntry(Req r) {
        JsonObject e = found(s.find("FuelEntries", "Id", r.id(1)), "fuel entry " + r.g[1]);
        p.vehicle(r, e.get("PolicyVehicleUnitId").getAsLong());
        return e;
    }

    /** Per month: fuel bought, distance between the first and last odometer readings, litres per 100 km. */
    private Object fuelSummaries(Req r) {
        TreeMap<String, List<JsonObject>> months = new TreeMap<>();
        for (JsonObject e : fuelEntries(r))
            months.computeIfAbsent(Store.time(e, "FillDate").atZone(ZoneOffset.UTC).toLocalDate().withDayOfMonth(1).toString(), k -> new ArrayList<>()).add(e);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> m : months.entrySet()) {
            double amount = 0, lo = Double.MAX_VALUE, hi = 0;
            for (JsonObject e : m.getValue()) {
                amount += Store.num(e, "Amount");
                lo = Math.min(lo, Store.num(e, "Odometer"));
                hi = Math.max(hi, Store.num(e, "Odometer"));
            }
            double dist = hi - lo, burnt = amount - Store.num(m.getValue().get(0), "Amount"); // the first fill of the month is burnt after it
            out.add(PortalStub.map("Month", m.getKey() + "T00:00:00Z", "Amount", amount, "Distance", dist, "Consumption", dist > 0 ? Math.round(burnt / dist * 1000) / 10.0 : 0));
        }
        return out;
    }

    // =============== image recognition, assistance
    private Object createSession(Req r) {
        JsonObject o = own(r, new JsonObject());
        o.addProperty("OrderReference", UUID.randomUUID().toString());
        o.add("AccessGroupId", r.json().get("AccessGroupId"));
        o.addProperty("Status", "Created");
        o.addProperty("Created", Store.iso(Instant.now()));
        o.add("Images", new JsonArray());
        s.all("ImageSessions").add(o);
        return strip(List.of(o), "UserId", "Images").get(0);
    }

    JsonObject session(Req r) {
        JsonObject o = s.find("ImageSessions", "OrderReference", r.g[1]);
        if (o == null || !mine(r, o))
            throw new Fail(404, "No session " + r.g[1] + ".");
        return o;
    }

    private Object sessionImage(Req r) {
        JsonObject o = session(r);
        byte[][] part = PortalRoutes.firstPart(r);
        JsonObject img = new JsonObject();
        img.addProperty("Type", new String(part[0], StandardCharsets.ISO_8859_1));
        img.addProperty("Size", part[1].length);
        img.addProperty("Received", Store.iso(Instant.now()));
        o.getAsJsonArray("Images").add(img);
        o.addProperty("ImageCount", o.getAsJsonArray("Images").size());
        return null;
    }

    private Object requestAssistance(Req r) {
        JsonObject b = r.json();
        JsonObject a = own(r, s.add("Assistance", "id", b));
        String token = UUID.randomUUID().toString();
        a.addProperty("initiatedOn", Store.iso(Instant.now()));
        a.addProperty("token", token);
        a.addProperty("responseCode", "OK");
        a.addProperty("responseReceivedOn", Store.iso(Instant.now()));
        a.addProperty("webViewUrl", "https://portal.example/assistance/" + token);
        return strip(List.of(a), "UserId").get(0);
    }

    /** The session the token (or id) names. */
    JsonObject assistance(Req r) {
        JsonObject a = s.find("Assistance", "token", r.g[1]);
        if (a == null)
            a = s.find("Assistance", "id", r.g[1]);
        if (a == null || !mine(r, a))
            throw new Fail(404, "No assistance " + r.g[1] + ".");
        return strip(List.of(a), "UserId").get(0);
    }

    private Object completeAssistance(Req r) {
        JsonObject a = assistance(r);
        a = s.find("Assistance", "token", str(a, "token"));
        boolean was = a.has("completionReportedOn");
        if (!was)
            a.addProperty("completionReportedOn", Store.iso(Instant.now()));
        return PortalStub.map("token", str(a, "token"), "completionReportedOn", str(a, "completionReportedOn"), "wasAlredyCompleted", was, "isNowCompleted", true, "tokenAvailable", true);
    }
}
