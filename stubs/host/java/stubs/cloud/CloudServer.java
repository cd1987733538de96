// Stand-in for the cloud web API ("IJC platform") that the app talks to over HTTPS in production.
// It is a small plain-HTTP server on loopback with an in-memory store (CloudStore); the real service
// and the remote control of devices it performs are not rebuilt. Commands are only recorded.
//
// Start: CloudServer s = CloudServer.start(port, seedFile); ... s.stop();
//   port <= 0: system property stubs.cloud.port, else the port of solemwf.cloud, else 8480.
//   seedFile null: system property stubs.cloud.seed, else the class-path resource /cloud-seed.json.
//   Standalone: java -cp <classes>:<org.json> stubs.cloud.CloudServer [port] [seedFile]
//
// Seed file (JSON object, every key optional):
//   "client": {"id": "solemwf-app", "secret": "local-client-secret"}   Basic credentials accepted
//   "minimumAppVersion": "1.2.0"   token and /api calls from an older app (its User-agent "name/version ...")
//       answer {"err":{"code":"deprecated_application_version"}}
//   "users": [{"id"?, "email", "password", "firstName", "lastName", "addressLine1", "city", "postalCode"}]
//   "modules": [{module JSON as the app sends it ("serialNumber", "manufacturerType" as 2 hex digits,
//       "numberOfOutputs", "numberOfInputs", "name", "inputs": [{"index", "id"?, "type", "expression"}], ...),
//       "id"?, "owner": user id or email, "users": [ids or emails], "isOnline", "disabled",
//       "parent": serial number of the gateway (inventory), "programs": [...], "backups": [...],
//       "locationHistory": [{"latitude", "longitude", "date"}], "relay": Wi-Fi module stand-in base URL}]
//   "banishedSerialNumbers": ["..."]
//   "sensorsConfigurationPresets": [{"name", "type", "unit", "interval", "expression", "expressionInverse", "probeId"}]
//   "alerts": [{"module": id or serial, "input"? (0-based, absent = output anomaly), "output", "type", "acknowledged"}]
//   "inputValues": {"<input id>": [{"date": "2024-01-01T00:00:00.000Z", "value": raw}]}
//   "sensorModuleGroups" / "agriculturalModuleGroups": [{"id"?, "owner", "name", "type", "modules": [ids or serials]}]
// Dates are "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (UTC). Ids not given are generated.
package stubs.cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.cloud.CloudStore.Module;

import static stubs.cloud.CloudStore.copy;
import static stubs.cloud.CloudStore.now;
import static stubs.cloud.CloudStore.objects;
import static stubs.cloud.CloudStore.str;

/**
 * Loopback HTTP stand-in of the cloud web API: OAuth tokens, users, modules, programs, backups,
 * sensors, alerts, module groups, access requests, push tokens, recorded commands, and a relay of
 * /api/module/{id}/... to the Wi-Fi module stand-in registered for that module.
 */
public class CloudServer {

    public static final int DEFAULT_PORT = 8480;

    /** Calls that answer unknown_module unless they name a module of the user. */
    private static final Set<String> MODULE_CALLS = Set.of("updateModule", "reportModuleDatasSent", "getPrograms",
            "updatePrograms", "reportProgramsDatasSent", "getModuleBackups", "addBackupToModule", "getModuleInventory",
            "sendSMS", "setManualCommandToSend", "setStatusCommandToSend", "getComputedChartData",
            "getModuleLocationHistory", "acknowledgeAlerts", "removeModuleFromAgriculturalModuleGroup");
    /** Calls allowed with the app token (client credentials) as well as a user token. */
    private static final Set<String> APP_TOKEN_CALLS = Set.of("createCustomer", "requestNewPassword",
            "getAllBanishedSerialNumbers", "getSensorsConfigurationPresets", "getDocument");
    /** Module fields that are state or place, not configuration: they leave realyUpdatedAt alone. */
    private static final Set<String> STATE_FIELDS = Set.of("rssi", "cellularSignalQuality", "batteryVoltage",
            "powerState", "lastRadioCommunication", "softwareVersion", "powerSourceType", "address", "latitude",
            "longitude", "automaticWaterBudget", "usesAntiTheft", "seenAt");
    /** Module fields only the server sets. */
    private static final Set<String> SERVER_FIELDS = Set.of("id", "owner", "realyUpdatedAt", "sentAt",
            "programmingUpdatedAt", "programmingSentAt", "disabled", "disabledDetails", "isOnline", "alerts");

    private final HttpServer http;
    private final ExecutorService pool;
    private final CloudStore store = new CloudStore();
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10)).build();

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 (see the header comment for the port and seed defaults). */
    public static CloudServer start(int port, String seedFile) throws IOException {
        CloudServer server = new CloudServer(port > 0 ? port : defaultPort());
        server.loadSeed(seedFile);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The data; lock it (synchronized (server.store())) while changing it from a test. */
    public CloudStore store() {
        return store;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Sends /api/module/{id}/... for this module id or serial number to the Wi-Fi module stand-in
     * at baseUrl: to baseUrl/v1|v2/module/{id}/..., or to baseUrl/... when baseUrl already holds
     * a /module/ path. A null baseUrl removes the relay.
     */
    public void setModuleRelay(String moduleId, String baseUrl) {
        if (baseUrl == null) store.relays.remove(moduleId);
        else store.relays.put(moduleId, baseUrl.replaceAll("/+$", ""));
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println("cloud stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    private static int defaultPort() {
        Integer port = Integer.getInteger("stubs.cloud.port");
        if (port != null) return port;
        String url = System.getProperty("solemwf.cloud");
        if (url != null) {
            try {
                int p = URI.create(url.trim()).getPort();
                if (p > 0) return p;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return DEFAULT_PORT;
    }

    private void loadSeed(String seedFile) throws IOException {
        if (seedFile == null || seedFile.isEmpty()) seedFile = System.getProperty("stubs.cloud.seed");
        String text = null;
        if (seedFile != null && !seedFile.isEmpty()) {
            text = Files.readString(Path.of(seedFile));
        } else {
            try (InputStream in = CloudServer.class.getResourceAsStream("/cloud-seed.json")) {
                if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (text == null) return;
        try {
            store.load(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad cloud seed: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ transport

    /** One HTTP answer. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object body) {
        return json(200, body);
    }

    private static Reply err(String code) throws JSONException {
        return err(code, null);
    }

    private static Reply err(String code, Object values) throws JSONException {
        JSONObject e = new JSONObject().put("code", code);
        if (values != null) e.put("values", values);
        return ok(new JSONObject().put("err", e));
    }

    private static Reply error(int status, String code) throws JSONException {
        return json(status, new JSONObject().put("err", new JSONObject().put("code", code)));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Headers headers = ex.getRequestHeaders();
            String method = ex.getRequestMethod().toUpperCase();
            String override = headers.getFirst("X-HTTP-Method-Override");
            if (override != null && !override.isBlank()) method = override.trim().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply;
            if (path.startsWith("/api/module/")) {
                reply = relay(method, path.substring("/api/module/".length()), query, body, headers);
            } else {
                synchronized (store) {
                    reply = route(method, path, params(query, body), headers);
                }
            }
            send(ex, reply);
        } catch (Exception e) {
            try {
                send(ex, json(500, new JSONObject().put("err", new JSONObject().put("code", "server_error").put("message", String.valueOf(e)))));
            } catch (JSONException | IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
    }

    /** Query-string parameters, overlaid by a JSON (or form) body; JSON texts become objects/arrays. */
    private static JSONObject params(String rawQuery, byte[] body) throws JSONException {
        JSONObject params = new JSONObject();
        addForm(params, rawQuery);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, json.get(key));
            }
        } else if (text.contains("=")) {
            addForm(params, text);
        }
        return params;
    }

    private static void addForm(JSONObject params, String form) throws JSONException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            Object v = value;
            try {
                if (value.startsWith("{")) v = new JSONObject(value);
                else if (value.startsWith("[")) v = new JSONArray(value);
                else if (value.equals("null")) v = JSONObject.NULL;
            } catch (JSONException ignored) {
            }
            params.put(key, v);
        }
    }

    private static JSONObject obj(JSONObject params, String key) {
        Object v = params.opt(key);
        if (v instanceof JSONObject) return (JSONObject) v;
        try {
            return v instanceof String && ((String) v).trim().startsWith("{") ? new JSONObject((String) v) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONArray arr(JSONObject params, String key) {
        Object v = params.opt(key);
        if (v instanceof JSONArray) return (JSONArray) v;
        try {
            return v instanceof String && ((String) v).trim().startsWith("[") ? new JSONArray((String) v) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String bearer(Headers headers) {
        String auth = headers.getFirst("Authorization");
        if (auth == null) return "";
        auth = auth.trim();
        return auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : auth;
    }

    // ------------------------------------------------------------------ routing

    private Reply route(String method, String path, JSONObject p, Headers headers) throws Exception {
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        if ((path.equals("/oauth2/token") || path.startsWith("/api/")) && deprecated(headers.getFirst("User-agent"))) {
            return err("deprecated_application_version");
        }
        if (path.equals("/oauth2/token")) return token(p, headers);
        if (seg.size() == 3 && seg.get(0).equals("user") && seg.get(1).equals("avatar")) {
            JSONObject user = store.users.get(seg.get(2));
            return user == null ? error(404, "unknown_user") : new Reply(200, "image/png", AVATAR);
        }
        if (path.equals("/privacy-policy") || (!seg.isEmpty() && seg.get(0).equals("documents"))) {
            String title = seg.isEmpty() ? "" : String.join(" / ", seg);
            return new Reply(200, "text/html; charset=utf-8",
                    ("<html><body><h1>" + title.replace("<", "&lt;") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        if (seg.size() == 2 && seg.get(0).equals("module-access-requests")) return answerRequest(seg.get(1), str(p, "answer"));
        if (seg.size() < 2 || !seg.get(0).equals("api")) return error(404, "not_found");

        String[] token = store.tokens.get(bearer(headers));
        if (token == null) return error(401, "invalid_token");
        JSONObject me = token[0].equals("user") ? store.users.get(token[1]) : null;
        if (me == null && !(seg.size() == 2 && APP_TOKEN_CALLS.contains(seg.get(1)))) return error(401, "invalid_token");
        String uid = me == null ? "" : str(me, "id");
        String name = seg.get(1);
        String id = seg.size() > 2 ? seg.get(2) : "";
        String sub = seg.size() > 3 ? String.join("/", seg.subList(3, seg.size())) : "";

        switch (name) {
            case "modules":
                return modules(method, id, sub, p, uid);
            case "users":
                if (!id.equals(uid)) return error(403, "forbidden");
                if (sub.equals("module-access-requests")) return accessRequests(uid);
                if (sub.equals("sensorModuleGroups")) {
                    JSONArray groups = new JSONArray();
                    for (JSONObject g : store.sensorModuleGroups.values()) {
                        if (str(g, "owner").equals(uid)) groups.put(store.groupView(g));
                    }
                    return ok(groups);
                }
                return error(404, "not_found");
            case "sensorModuleGroups":
                return sensorGroups(method, id, sub, p, uid);
            case "getSensorModuleGroupStatus": {
                JSONObject g = store.sensorModuleGroups.get(id);
                if (g == null) return err("unknown_sensor_module_group");
                return ok(new JSONObject().put("modules", store.groupView(g).getJSONArray("modules")));
            }
            case "updateAgriculturalProgramPluviometry":
                for (Module m : store.modules.values()) {
                    JSONObject program = m.users.contains(uid) ? CloudStore.program(m, id) : null;
                    if (program == null) continue;
                    merge(program, p);
                    program.put("updatedAt", now());
                    return ok(program);
                }
                return err("unknown_program");
            default:
                return seg.size() == 2 ? call(name, p, me, uid, headers) : error(404, "not_found");
        }
    }

    /** True when the app version of this User-agent ("name/1.2.3 ...") is below the minimum served. */
    private boolean deprecated(String userAgent) {
        if (store.minimumAppVersion.isEmpty() || userAgent == null || !userAgent.contains("/")) return false;
        String version = userAgent.substring(userAgent.indexOf('/') + 1).split(" ")[0];
        String[] have = version.split("\\."), least = store.minimumAppVersion.split("\\.");
        try {
            for (int i = 0; i < Math.max(have.length, least.length); i++) {
                int a = i < have.length ? Integer.parseInt(have[i]) : 0, b = i < least.length ? Integer.parseInt(least[i]) : 0;
                if (a != b) return a < b;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    // ------------------------------------------------------------------ tokens and users

    private Reply token(JSONObject p, Headers headers) throws JSONException {
        String auth = headers.getFirst("Authorization");
        String credentials = "";
        if (auth != null && auth.trim().regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                credentials = new String(Base64.getMimeDecoder().decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!credentials.equals(store.clientId + ":" + store.clientSecret)) {
            return json(401, new JSONObject().put("error", "invalid_client"));
        }
        String grant = str(p, "grant_type");
        String[] owner;
        if (grant.equals("password")) {
            JSONObject user = store.userByEmail(str(p, "username"));
            // The app reads HTTP 500 as "wrong login or password".
            if (user == null || !str(user, "password").equals(str(p, "password"))) {
                return json(500, new JSONObject().put("error", "invalid_grant"));
            }
            owner = new String[]{"user", str(user, "id")};
        } else if (grant.equals("client_credentials")) {
            owner = new String[]{"app", ""};
        } else {
            return json(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        String token = store.newToken();
        store.tokens.put(token, owner);
        return ok(new JSONObject().put("token_type", "Bearer").put("access_token", token).put("expires_in", 31536000));
    }

    /** The calls named /api/{name} (one path segment). */
    private Reply call(String name, JSONObject p, JSONObject me, String uid, Headers headers) throws Exception {
        Object ref = p.opt("module");
        String moduleRef = ref instanceof JSONObject ? str((JSONObject) ref, "id") : str(p, "module");
        Module mod = mine(moduleRef.isEmpty() ? str(p, str(p, "moduleId").isEmpty() ? "id" : "moduleId") : moduleRef, uid);
        if (mod == null && MODULE_CALLS.contains(name)) return err("unknown_module");
        switch (name) {
            case "createCustomer": {
                JSONObject c = obj(p, "customer");
                if (c == null || str(c, "email").isEmpty() || str(c, "password").isEmpty()
                        || store.userByEmail(str(c, "email")) != null) return err("model_validation_error");
                JSONObject user = copy(c);
                user.put("id", store.newId());
                store.users.put(str(user, "id"), user);
                return ok(store.userView(user));
            }
            case "requestNewPassword": {
                JSONObject user = store.userByEmail(str(p, "email"));
                if (user == null) return err("unknown_user_email");
                store.passwordRequests.add(new JSONObject().put("user", str(user, "id")).put("email", str(user, "email")).put("date", now()));
                return ok(new JSONObject());
            }
            case "getUser":
                return ok(store.userView(me));
            case "updateUser": {
                JSONObject u = obj(p, "user");
                if (u == null) return err("model_validation_error");
                JSONObject other = str(u, "email").isEmpty() ? null : store.userByEmail(str(u, "email"));
                if (other != null && other != me) return err("model_validation_error");
                u.remove("id");
                merge(me, u);
                return ok(store.userView(me));
            }
            case "getUserWithHisModules": {
                JSONObject v = store.userView(me);
                JSONArray mods = new JSONArray();
                for (Module m : store.modules.values()) {
                    if (m.users.contains(uid)) mods.put(store.moduleView(m));
                }
                return ok(v.put("modules", mods));
            }
            case "addModuleToUser":
                return addModule(obj(p, "module"), uid);
            case "removeModulesFromUser": {
                JSONArray removed = new JSONArray();
                for (String id : CloudStore.strings(arr(p, "modules"))) {
                    Module m = store.module(id);
                    if (m == null || !m.users.remove(uid)) continue;
                    if (str(m.data, "owner").equals(uid)) m.data.put("owner", m.users.isEmpty() ? "" : m.users.get(0));
                    for (JSONObject g : store.sensorModuleGroups.values()) {
                        if (str(g, "owner").equals(uid)) g.put("modules", without(g.optJSONArray("modules"), Set.of(m.id())));
                    }
                    removed.put(new JSONObject().put("id", m.id()).put("serialNumber", m.sn()));
                }
                return ok(removed);
            }
            case "updateModule": {
                updateModule(mod, obj(p, "module"));
                return ok(store.moduleView(mod));
            }
            case "reportModuleDatasSent": {
                mod.data.put("sentAt", now());
                return ok(new JSONObject().put("id", mod.id()).put("sentAt", str(mod.data, "sentAt")));
            }
            case "getPrograms": {
                return ok(new JSONObject().put("programs", mod.programs)
                        .put("programmingUpdatedAt", str(mod.data, "programmingUpdatedAt"))
                        .put("programmingSentAt", str(mod.data, "programmingSentAt"))
                        .put("programmationType", mod.data.opt("programmationType")));
            }
            case "updatePrograms":
                return updatePrograms(mod, p);
            case "reportProgramsDatasSent": {
                String date = now();
                Set<String> ids = CloudStore.strings(arr(p, "programs"));
                for (JSONObject program : objects(mod.programs)) {
                    if (ids.contains(str(program, "id"))) program.put("sentAt", date);
                }
                mod.data.put("programmingSentAt", date);
                return ok(new JSONObject().put("programmingSentAt", date));
            }
            case "getModuleWithHisUsers": {
                Module m = store.module(str(p, "module"));
                if (m == null) return err("unknown_module");
                JSONArray users = new JSONArray();
                for (String u : m.users) {
                    if (store.users.containsKey(u)) users.put(CloudStore.publicUser(store.users.get(u)));
                }
                return ok(store.moduleView(m).put("users", users));
            }
            case "getModuleBackups": {
                return ok(new JSONArray(mod.backups));
            }
            case "addBackupToModule": {
                String date = now();
                JSONObject backup = new JSONObject().put("id", store.newId()).put("module", mod.id())
                        .put("name", str(p, "name").isEmpty() ? date : str(p, "name")).put("createdAt", date)
                        .put("backup", store.moduleView(mod).put("programs", new JSONArray(mod.programs.toString())));
                mod.backups.add(backup);
                return ok(backup);
            }
            case "removeModuleBackup": {
                String backupId = str(p, "moduleBackup").isEmpty() ? str(p, "id") : str(p, "moduleBackup");
                for (Module m : store.modules.values()) {
                    if (m.users.contains(uid) && m.backups.removeIf(b -> str(b, "id").equals(backupId))) {
                        return ok(new JSONObject().put("id", backupId));
                    }
                }
                return err("unknown_backup");
            }
            case "getModuleInventory": {
                JSONArray children = new JSONArray();
                for (Module c : store.modules.values()) {
                    String parent = str(c.data, "parent");
                    if (c != mod && !parent.isEmpty() && (parent.equalsIgnoreCase(mod.sn()) || parent.equals(mod.id()))) {
                        children.put(store.moduleView(c));
                    }
                }
                JSONObject v = new JSONObject().put("id", mod.id()).put("children", children);
                for (String key : new String[]{"batteryVoltage", "powerState", "seenAt", "cellularSignalQuality"}) {
                    if (mod.data.has(key)) v.put(key, mod.data.get(key));
                }
                return ok(v);
            }
            case "addGcmTokenToUser":
                store.pushTokens.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(str(p, "token"));
                return ok(new JSONObject().put("token", str(p, "token")).put("topic", str(p, "topic")));
            case "removeGcmToken": {
                Set<String> tokens = store.pushTokens.get(uid);
                if (tokens == null || !tokens.remove(str(p, "token"))) return err("unknown_token");
                return ok(new JSONObject());
            }
            case "sendSMS":
                return command(mod, "sms", p, uid, null);
            case "setManualCommandToSend":
                return command(mod, "manual", p, uid, "manualCommandToSend");
            case "setStatusCommandToSend":
                return command(mod, "status", p, uid, "statusToSend");
            case "getSensorsConfigurationPresets":
                return ok(new JSONArray(store.sensorPresets));
            case "getAllBanishedSerialNumbers":
                return ok(new JSONArray(store.banishedSerialNumbers));
            case "getDocument": {
                String type = str(p, "documentType");
                if (type.isEmpty()) return err("model_validation_error");
                String host = headers.getFirst("Host");
                String base = host == null ? baseUrl() : "http://" + host;
                return ok(new JSONObject().put("url", base + "/documents/" + enc(type) + "/" + enc(str(p, "product-type"))));
            }
            case "getComputedChartData": {
                long start = CloudStore.millis(str(p, "startDate")), end = CloudStore.millis(str(p, "endDate"));
                JSONArray values = new JSONArray();
                for (JSONObject in : objects(mod.data.optJSONArray("inputs"))) {
                    values.put(store.chartInput(in, start, end, p.optInt("numberOfBar", 0)));
                }
                return ok(values);
            }
            case "getInputComputedValue":
            case "getInputRawValue":
            case "updateInput":
            case "resetSensorData":
                return input(name, p, uid);
            case "getModuleLocationHistory": {
                long start = CloudStore.millis(str(p, "startDate"));
                long end = str(p, "endDate").isEmpty() ? Long.MAX_VALUE : CloudStore.millis(str(p, "endDate"));
                JSONArray values = new JSONArray();
                for (JSONObject l : mod.locations) {
                    long date = CloudStore.millis(str(l, "date"));
                    if (date >= start && date <= end) values.put(l);
                }
                return ok(values);
            }
            case "acknowledgeAlerts":
                return acknowledge(mod, p);
            case "getUserAgriculturalModuleGroups": {
                JSONArray groups = new JSONArray();
                for (JSONObject g : store.agriculturalModuleGroups.values()) {
                    boolean mine = str(g, "owner").equals(uid);
                    for (String mid : CloudStore.strings(g.optJSONArray("modules"))) {
                        Module m = store.modules.get(mid);
                        mine |= m != null && m.users.contains(uid);
                    }
                    if (mine) groups.put(store.groupView(g));
                }
                return ok(new JSONObject().put("agriculturalModuleGroups", groups));
            }
            case "removeModuleFromAgriculturalModuleGroup": {
                JSONObject g = store.agriculturalModuleGroups.get(str(p, "agriculturalModuleGroup"));
                if (g == null) return err("unknown_agricultural_module_group");
                g.put("modules", without(g.optJSONArray("modules"), Set.of(mod.id())));
                return ok(store.groupView(g));
            }
            default:
                return error(404, "not_found");
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private Module mine(String ref, String uid) {
        Module m = store.module(ref);
        return m != null && m.users.contains(uid) ? m : null;
    }

    private static void merge(JSONObject target, JSONObject changes) throws JSONException {
        for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, changes.get(key));
        }
    }

    private static JSONArray without(JSONArray ids, Set<String> removed) {
        JSONArray left = new JSONArray();
        for (String id : CloudStore.strings(ids)) {
            if (!removed.contains(id)) left.put(id);
        }
        return left;
    }

    // ------------------------------------------------------------------ modules

    private Reply addModule(JSONObject in, String uid) throws JSONException {
        if (in == null || str(in, "serialNumber").isEmpty()) return err("model_validation_error");
        Module m = null;
        for (Module mod : store.modules.values()) {
            if (mod.sn().equalsIgnoreCase(str(in, "serialNumber"))) m = mod;
        }
        if (m != null) {
            if (m.data.optBoolean("disabled", false)) return err("module_disabled", store.moduleView(m));
            if (m.users.contains(uid)) return err("module_already_in_user_modules", store.moduleView(m));
            JSONObject owner = store.users.get(str(m.data, "owner"));
            if (owner != null) {
                return err("module_already_owned", new JSONObject().put("id", str(owner, "id"))
                        .put("obfuscatedEmail", CloudStore.obfuscate(str(owner, "email"))));
            }
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!m.data.has(key) && !SERVER_FIELDS.contains(key)) m.data.put(key, in.get(key));
            }
        } else {
            m = new Module();
            m.data = copy(in);
            for (String key : SERVER_FIELDS) m.data.remove(key);
            m.data.put("id", store.newId()).put("isOnline", false).put("createdAt", now());
            for (String key : new String[]{"realyUpdatedAt", "sentAt", "programmingUpdatedAt", "programmingSentAt"}) m.data.put(key, "");
            store.modules.put(m.id(), m);
        }
        m.data.put("owner", uid);
        m.users.add(uid);
        store.assignInputIds(m.data);
        store.createDefaultPrograms(m);
        return ok(store.moduleView(m));
    }

    /** Merges an updateModule payload; configuration changes move realyUpdatedAt, places go to the history. */
    private void updateModule(Module m, JSONObject in) throws JSONException {
        boolean config = false;
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            if (SERVER_FIELDS.contains(key)) continue;
            Object value = in.get(key);
            if (key.equals("inputs") && value instanceof JSONArray) value = mergeInputs(m, (JSONArray) value);
            Object old = m.data.opt(key);
            if (old == null || !String.valueOf(old).equals(String.valueOf(value))) config |= !STATE_FIELDS.contains(key);
            m.data.put(key, value);
        }
        String date = now();
        if (config) m.data.put("realyUpdatedAt", date);
        if (in.has("rssi") || in.has("batteryVoltage") || in.has("powerState")) m.data.put("seenAt", date);
        double lat = in.optDouble("latitude", Double.MAX_VALUE), lon = in.optDouble("longitude", Double.MAX_VALUE);
        if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
            m.locations.add(new JSONObject().put("latitude", lat).put("longitude", lon)
                    .put("address", str(in, "address")).put("date", date));
        }
    }

    /** New inputs keep the ids of the stored inputs with the same index; the others get new ids. */
    private JSONArray mergeInputs(Module m, JSONArray inputs) throws JSONException {
        JSONArray merged = new JSONArray();
        List<JSONObject> stored = objects(m.data.optJSONArray("inputs"));
        for (JSONObject in : objects(inputs)) {
            JSONObject result = null;
            for (JSONObject old : stored) {
                boolean same = str(in, "id").isEmpty() ? old.optInt("index", -1) == in.optInt("index", -2)
                        : str(old, "id").equals(str(in, "id"));
                if (same) result = copy(old);
            }
            if (result == null) result = new JSONObject();
            merge(result, in);
            if (str(result, "id").isEmpty()) result.put("id", store.newId());
            merged.put(result);
        }
        return merged;
    }

    private Reply updatePrograms(Module m, JSONObject p) throws JSONException {
        String date = now();
        // With a programmation type (watering) the list sent is the whole programming.
        boolean whole = p.has("programmationType");
        JSONArray updated = new JSONArray();
        for (JSONObject in : objects(arr(p, "programs"))) {
            JSONObject stored = str(in, "id").isEmpty() ? null : CloudStore.program(m, str(in, "id"));
            JSONObject program = stored == null ? new JSONObject() : copy(stored);
            merge(program, in);
            if (str(program, "id").isEmpty()) program.put("id", store.newId());
            program.put("updatedAt", date);
            updated.put(program);
            if (!whole) {
                if (stored != null) merge(stored, program);
                else m.programs.put(program);
            }
        }
        if (whole) {
            m.programs = new JSONArray(updated.toString());
            m.data.put("programmationType", p.get("programmationType"));
        }
        m.data.put("programmingUpdatedAt", date);
        return ok(new JSONObject().put("updatedPrograms", updated).put("programmingUpdatedAt", date)
                .put("agriculturalModuleGroupMasterValveControllerFull", masterValveFull(m)));
    }

    /** True when m is in an agricultural group whose master valve has fewer outputs than the group has other modules. */
    private boolean masterValveFull(Module m) {
        for (JSONObject g : store.agriculturalModuleGroups.values()) {
            Set<String> ids = CloudStore.strings(g.optJSONArray("modules"));
            if (!ids.contains(m.id())) continue;
            for (String id : ids) {
                Module valve = store.modules.get(id);
                if (valve != null && valve.data.optBoolean("masterValve", false)
                        && ids.size() - 1 > valve.data.optInt("numberOfOutputs", 0)) return true;
            }
        }
        return false;
    }

    private Reply command(Module m, String type, JSONObject p, String uid, String pendingKey) throws JSONException {
        JSONObject command = copy(p).put("type", type).put("user", uid).put("date", now());
        m.commands.add(command);
        if (pendingKey != null) m.data.put(pendingKey, obj(p, "command") == null ? new JSONObject() : obj(p, "command"));
        return ok(new JSONObject().put("id", m.id()).put("commands", m.commands.size()));
    }

    private Reply input(String name, JSONObject p, String uid) throws JSONException {
        JSONObject body = name.equals("updateInput") ? obj(p, "input") : p;
        String inputId = body == null ? "" : str(body, name.startsWith("getInput") ? "inputId" : "id");
        Module m = store.moduleOfInput(inputId);
        if (m == null || !m.users.contains(uid)) return err("unknown_input");
        JSONObject in = CloudStore.input(m, inputId);
        switch (name) {
            case "getInputComputedValue":
                return ok(new JSONObject().put("computedValue", CloudStore.computed(in, p.optDouble("rawValue", 0))));
            case "getInputRawValue":
                return ok(new JSONObject().put("rawValue", Math.round(CloudStore.raw(in, p.optDouble("value", 0)))));
            case "resetSensorData":
                store.inputValues.remove(inputId);
                return ok(new JSONObject().put("id", inputId));
            default:
                merge(in, body);
                for (String side : new String[]{"low", "high"}) {
                    Object threshold = in.opt(side + "Threshold");
                    in.put(side + "ThresholdRawValue", threshold instanceof Number
                            ? (Object) Math.round(CloudStore.raw(in, ((Number) threshold).doubleValue())) : JSONObject.NULL);
                }
                in.put("realyUpdatedAt", now());
                return ok(new JSONObject().put("input", in));
        }
    }

    private Reply acknowledge(Module m, JSONObject p) throws JSONException {
        int count = 0;
        List<JSONObject> inputs = objects(arr(p, "inputsAlerts"));
        Set<String> outputs = CloudStore.strings(arr(p, "outputsDefaults"));
        for (JSONObject a : store.alerts) {
            if (!str(a, "module").equals(m.id()) || a.optBoolean("acknowledged", false)) continue;
            boolean match = a.optInt("input", -1) < 0 && outputs.contains(String.valueOf(a.optInt("output", -1)));
            for (JSONObject in : inputs) {
                match |= a.optInt("input", -1) == in.optInt("input", -2) && a.optInt("output", -1) == in.optInt("output", -2)
                        && a.optInt("type", -1) == in.optInt("type", -2);
            }
            if (match) {
                a.put("acknowledged", true).put("acknowledgedAt", now());
                count++;
            }
        }
        return ok(new JSONObject().put("acknowledged", count));
    }

    /** /api/modules/{id}[/sub]: owner transfer, alerts, enable/disable, access requests. */
    private Reply modules(String method, String ref, String sub, JSONObject p, String uid) throws JSONException {
        if (sub.equals("module-access-requests/add")) {
            Module m = store.module(ref);
            if (m == null) return err("unknown_module");
            if (m.users.contains(uid)) return err("module_already_in_user_modules");
            if (!store.users.containsKey(str(m.data, "owner"))) return err("unknown_user_email");
            return newRequest(m, "request", uid, str(m.data, "owner"));
        }
        Module m = mine(ref, uid);
        if (m == null) return err("unknown_module");
        switch (sub) {
            case "module-access-requests/share": {
                if (!str(m.data, "owner").equals(uid)) return err("share_unauthorized");
                JSONObject target = store.userByEmail(str(p, "targetEmail"));
                if (target == null) return err("unknown_user_email");
                if (m.users.contains(str(target, "id"))) return err("module_already_in_user_modules");
                return newRequest(m, "share", uid, str(target, "id"));
            }
            case "alerts": {
                JSONArray values = new JSONArray();
                for (JSONObject a : store.alerts) {
                    if (str(a, "module").equals(m.id()) && (!p.has("acknowledged")
                            || a.optBoolean("acknowledged", false) == p.optBoolean("acknowledged", false))) {
                        values.put(CloudStore.alertView(a));
                    }
                }
                return ok(values);
            }
            case "enable":
                m.data.put("disabled", false).remove("disabledDetails");
                return ok(store.moduleView(m));
            case "disable":
                m.data.put("disabled", true).put("disabledDetails", new JSONObject()
                        .put("type", str(p, "type")).put("user", uid).put("date", now()));
                return ok(store.moduleView(m));
            case "":
                if (method.equals("PUT") && p.has("owner")) {
                    if (!str(m.data, "owner").equals(uid)) return err("share_unauthorized");
                    String owner = store.userRef(str(p, "owner"));
                    if (!m.users.contains(owner)) return err("unknown_user_email");
                    m.data.put("owner", owner);
                }
                return ok(store.moduleView(m));
            default:
                return error(404, "not_found");
        }
    }

    // ------------------------------------------------------------------ access requests

    private Reply newRequest(Module m, String type, String requester, String responder) throws JSONException {
        long week = 7L * 24 * 3600 * 1000;
        for (JSONObject r : store.accessRequests.values()) {
            if (str(r, "status").equals("pending") && str(r, "module").equals(m.id()) && str(r, "type").equals(type)
                    && str(r, "requester").equals(requester) && str(r, "responder").equals(responder)) {
                r.put("expiresAt", CloudStore.iso(System.currentTimeMillis() + week));
                return err("module_access_request_extended", requestView(r));
            }
        }
        JSONObject r = new JSONObject().put("token", store.newToken()).put("type", type).put("module", m.id())
                .put("requester", requester).put("responder", responder).put("status", "pending")
                .put("createdAt", now()).put("expiresAt", CloudStore.iso(System.currentTimeMillis() + week));
        store.accessRequests.put(str(r, "token"), r);
        return ok(requestView(r));
    }

    private JSONObject requestView(JSONObject r) throws JSONException {
        JSONObject v = copy(r);
        Module m = store.modules.get(str(r, "module"));
        if (m != null) {
            v.put("module", new JSONObject().put("id", m.id()).put("name", str(m.data, "name"))
                    .put("serialNumber", m.sn()).put("manufacturerType", str(m.data, "manufacturerType")));
        }
        JSONObject requester = store.users.get(str(r, "requester"));
        JSONObject responder = store.users.get(str(r, "responder"));
        v.put("requester", requester == null ? JSONObject.NULL : CloudStore.publicUser(requester));
        v.put("responder", str(r, "responder"));
        v.put("responderObfuscatedEmail", responder == null ? "" : CloudStore.obfuscate(str(responder, "email")));
        return v;
    }

    private Reply accessRequests(String uid) throws JSONException {
        JSONArray responder = new JSONArray(), requester = new JSONArray();
        for (JSONObject r : store.accessRequests.values()) {
            if (!str(r, "status").equals("pending")) continue;
            if (str(r, "responder").equals(uid)) responder.put(requestView(r));
            if (str(r, "requester").equals(uid)) requester.put(requestView(r));
        }
        return ok(new JSONObject().put("responder", responder).put("requester", requester));
    }

    /** GET /module-access-requests/{token}?answer=approve|deny (the token is the credential). */
    private Reply answerRequest(String token, String answer) throws JSONException {
        JSONObject r = store.accessRequests.get(token);
        if (r == null || !str(r, "status").equals("pending")) return error(404, "unknown_module_access_request");
        if (!answer.equals("approve") && !answer.equals("deny")) return err("model_validation_error");
        Module m = store.modules.get(str(r, "module"));
        if (answer.equals("approve") && m != null) {
            String user = str(r, str(r, "type").equals("share") ? "responder" : "requester");
            if (!m.users.contains(user)) m.users.add(user);
        }
        r.put("status", answer.equals("approve") ? "approved" : "denied").put("answeredAt", now());
        return ok(requestView(r));
    }

    // ------------------------------------------------------------------ sensor module groups

    private Reply sensorGroups(String method, String id, String sub, JSONObject p, String uid) throws JSONException {
        if (id.isEmpty()) {
            if (!method.equals("POST")) return error(404, "not_found");
            JSONObject g = new JSONObject().put("id", store.newId()).put("owner", uid).put("name", str(p, "name"))
                    .put("type", p.opt("type")).put("modules", myIds(arr(p, "moduleIds"), uid, new JSONArray()));
            store.sensorModuleGroups.put(str(g, "id"), g);
            return ok(store.groupView(g));
        }
        JSONObject g = store.sensorModuleGroups.get(id);
        if (g == null) return err("unknown_sensor_module_group");
        if (!str(g, "owner").equals(uid)) return err("share_unauthorized");
        switch (sub) {
            case "addModules":
                g.put("modules", myIds(arr(p, "moduleIds"), uid, g.optJSONArray("modules")));
                return ok(store.groupView(g));
            case "removeModules":
                g.put("modules", without(g.optJSONArray("modules"), CloudStore.strings(arr(p, "moduleIds"))));
                return ok(store.groupView(g));
            case "":
                if (method.equals("DELETE")) {
                    store.sensorModuleGroups.remove(id);
                    return ok(new JSONObject().put("id", id));
                }
                if (method.equals("PUT")) {
                    for (String key : new String[]{"name", "type", "address", "latitude", "longitude"}) {
                        if (p.has(key)) g.put(key, p.get(key));
                    }
                    JSONArray ids = arr(p, "moduleIds") != null ? arr(p, "moduleIds") : arr(p, "modules");
                    if (ids != null) g.put("modules", myIds(ids, uid, new JSONArray()));
                }
                return ok(store.groupView(g));
            default:
                return error(404, "not_found");
        }
    }

    /** The ids already in base plus those refs that name modules of the user. */
    private JSONArray myIds(JSONArray refs, String uid, JSONArray base) {
        Set<String> ids = CloudStore.strings(base);
        for (String ref : CloudStore.strings(refs)) {
            Module m = mine(ref, uid);
            if (m != null) ids.add(m.id());
        }
        return new JSONArray(ids);
    }

    // ------------------------------------------------------------------ relay

    /** Forwards /api/module/{id}/{rest} (method, query, body) to the Wi-Fi module stand-in of that module. */
    private Reply relay(String method, String rest, String query, byte[] body, Headers headers) throws JSONException {
        String[] token = store.tokens.get(bearer(headers));
        if (token == null || !token[0].equals("user")) return error(401, "invalid_token");
        int slash = rest.indexOf('/');
        String id = URLDecoder.decode(slash < 0 ? rest : rest.substring(0, slash), StandardCharsets.UTF_8);
        String tail = slash < 0 ? "" : rest.substring(slash + 1);
        String base;
        synchronized (store) {
            base = store.relays.get(id);
            Module m = base == null ? store.module(id) : null;
            if (m != null) base = store.relays.containsKey(m.id()) ? store.relays.get(m.id()) : store.relays.get(m.sn());
        }
        if (base == null) return error(404, "module_not_reachable");
        String accept = headers.getFirst("Accept");
        boolean v2 = accept != null && accept.contains("version=2");
        String target = base.contains("/module/") ? base + "/" + tail : base + (v2 ? "/v2/module/" : "/v1/module/") + enc(id) + "/" + tail;
        if (query != null) target += "?" + query;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofSeconds(30))
                .method(method, body.length > 0 ? HttpRequest.BodyPublishers.ofByteArray(body) : HttpRequest.BodyPublishers.noBody());
        for (String name : new String[]{"Content-Type", "Accept", "msn", "Date"}) {
            String value = headers.getFirst(name);
            try {
                if (value != null) request.header(name, value);
            } catch (IllegalArgumentException ignored) {
            }
        }
        try {
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new Reply(response.statusCode(), response.headers().firstValue("Content-Type").orElse("application/json"), response.body());
        } catch (IOException | InterruptedException e) {
            return error(502, "module_not_reachable");
        }
    }

    // ------------------------------------------------------------------ avatar

    /** A 1x1 PNG (one green pixel) served as every user's avatar. */
    static final byte[] AVATAR = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOI6rEBAAJmASNey/6AAAAAAElFTkSuQmCC");
}
