// Stand-in for the cloud web API used by the app: the in-memory data behind CloudServer.
// It is not the real service; it only keeps what the app sends and computes answers from it.
package stubs.cloud;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory store of the cloud stand-in: users, tokens, modules with their programs, backups,
 * locations and recorded commands, input values, alerts, module groups, access requests, push
 * tokens, banished serial numbers and sensor presets. Loaded from a seed (format in CloudServer).
 * Every method is called under the store's lock by CloudServer; tests may call them the same way.
 */
public class CloudStore {

    /** One module: its JSON as the app sent it (plus id, owner, timestamps) and its side data. */
    public static class Module {
        public JSONObject data = new JSONObject();
        public final List<String> users = new ArrayList<>();
        public JSONArray programs = new JSONArray();
        public final List<JSONObject> backups = new ArrayList<>();
        public final List<JSONObject> locations = new ArrayList<>();
        public final List<JSONObject> commands = new ArrayList<>();

        public String id() {
            return data.optString("id");
        }

        public String sn() {
            return str(data, "serialNumber");
        }
    }

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public String clientId = "solemwf-app";
    public String clientSecret = "local-client-secret";
    /** Lowest app version served; older apps (User-agent "name/version ...") get deprecated_application_version. "" serves all. */
    public String minimumAppVersion = "";
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** access token -> {"user" or "app", user id or ""} */
    public final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> pushTokens = new LinkedHashMap<>();
    public final Map<String, Module> modules = new LinkedHashMap<>();
    public final List<String> banishedSerialNumbers = new ArrayList<>();
    public final List<JSONObject> sensorPresets = new ArrayList<>();
    public final List<JSONObject> alerts = new ArrayList<>();
    /** input id -> list of {date (ms), raw value} */
    public final Map<String, List<double[]>> inputValues = new LinkedHashMap<>();
    public final Map<String, JSONObject> sensorModuleGroups = new LinkedHashMap<>();
    public final Map<String, JSONObject> agriculturalModuleGroups = new LinkedHashMap<>();
    public final Map<String, JSONObject> accessRequests = new LinkedHashMap<>();
    public final List<JSONObject> passwordRequests = new ArrayList<>();
    /** module id or serial number -> base URL of the Wi-Fi module stand-in */
    public final Map<String, String> relays = new ConcurrentHashMap<>();
    private long counter;

    // ------------------------------------------------------------------ seed

    /** Loads a seed document (see the format at the top of CloudServer). */
    public void load(JSONObject seed) throws JSONException {
        JSONObject client = seed.optJSONObject("client");
        if (client != null) {
            clientId = client.optString("id", clientId);
            clientSecret = client.optString("secret", clientSecret);
        }
        minimumAppVersion = seed.optString("minimumAppVersion", minimumAppVersion);
        for (JSONObject u : objects(seed.optJSONArray("users"))) {
            JSONObject user = copy(u);
            if (str(user, "id").isEmpty()) user.put("id", newId());
            users.put(user.getString("id"), user);
        }
        for (JSONObject m : objects(seed.optJSONArray("modules"))) {
            Module mod = new Module();
            mod.data = copy(m);
            for (String key : new String[]{"users", "programs", "backups", "locationHistory", "relay"}) mod.data.remove(key);
            if (mod.id().isEmpty()) mod.data.put("id", newId());
            String owner = userRef(str(m, "owner"));
            mod.data.put("owner", owner);
            if (!owner.isEmpty()) mod.users.add(owner);
            JSONArray us = m.optJSONArray("users");
            for (int i = 0; us != null && i < us.length(); i++) {
                String uid = userRef(us.optString(i));
                if (!uid.isEmpty() && !mod.users.contains(uid)) mod.users.add(uid);
            }
            JSONArray programs = m.optJSONArray("programs");
            if (programs != null) setPrograms(mod, programs);
            else createDefaultPrograms(mod);
            assignInputIds(mod.data);
            for (JSONObject b : objects(m.optJSONArray("backups"))) {
                JSONObject backup = copy(b);
                if (str(backup, "id").isEmpty()) backup.put("id", newId());
                backup.put("module", mod.id());
                mod.backups.add(backup);
            }
            mod.locations.addAll(objects(m.optJSONArray("locationHistory")));
            if (!str(m, "relay").isEmpty()) relays.put(mod.id(), str(m, "relay"));
            modules.put(mod.id(), mod);
        }
        JSONArray banished = seed.optJSONArray("banishedSerialNumbers");
        for (int i = 0; banished != null && i < banished.length(); i++) banishedSerialNumbers.add(banished.optString(i));
        sensorPresets.addAll(objects(seed.optJSONArray("sensorsConfigurationPresets")));
        for (JSONObject a : objects(seed.optJSONArray("alerts"))) {
            JSONObject alert = copy(a);
            Module mod = module(str(alert, "module"));
            if (mod != null) alert.put("module", mod.id());
            if (str(alert, "id").isEmpty()) alert.put("id", newId());
            if (str(alert, "date").isEmpty()) alert.put("date", now());
            alerts.add(alert);
        }
        JSONObject values = seed.optJSONObject("inputValues");
        if (values != null) {
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String inputId = it.next();
                for (JSONObject v : objects(values.optJSONArray(inputId))) {
                    addInputValue(inputId, v.optDouble("value", 0), millis(str(v, "date")));
                }
            }
        }
        loadGroups(seed.optJSONArray("sensorModuleGroups"), sensorModuleGroups);
        loadGroups(seed.optJSONArray("agriculturalModuleGroups"), agriculturalModuleGroups);
    }

    private void loadGroups(JSONArray array, Map<String, JSONObject> target) throws JSONException {
        for (JSONObject g : objects(array)) {
            JSONObject group = copy(g);
            if (str(group, "id").isEmpty()) group.put("id", newId());
            group.put("owner", userRef(str(group, "owner")));
            JSONArray ids = new JSONArray();
            JSONArray mods = g.optJSONArray("modules");
            for (int i = 0; mods != null && i < mods.length(); i++) {
                Module mod = module(mods.optString(i));
                if (mod != null) ids.put(mod.id());
            }
            group.put("modules", ids);
            target.put(group.getString("id"), group);
        }
    }

    // ------------------------------------------------------------------ lookups

    public String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    public String newToken() {
        return java.util.UUID.randomUUID().toString().replace("-", "") + Long.toHexString(++counter);
    }

    public static String now() {
        return ISO.format(Instant.now());
    }

    public static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    /** Parses the app's date forms; 0 when empty or unreadable. */
    public static long millis(String date) {
        if (date == null || date.isEmpty()) return 0;
        try {
            return Instant.parse(date).toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A user id from an id or an email; "" when unknown. */
    public String userRef(String ref) {
        if (ref == null || ref.isEmpty()) return "";
        if (users.containsKey(ref)) return ref;
        JSONObject u = userByEmail(ref);
        return u == null ? "" : str(u, "id");
    }

    public JSONObject userByEmail(String email) {
        for (JSONObject u : users.values()) {
            if (str(u, "email").equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /** A module by platform id or serial number (any case); null when unknown. */
    public Module module(String ref) {
        if (ref == null || ref.isEmpty()) return null;
        Module m = modules.get(ref);
        if (m != null) return m;
        for (Module mod : modules.values()) {
            if (mod.sn().equalsIgnoreCase(ref)) return mod;
        }
        return null;
    }

    /** The module holding the input with this id, or null. */
    public Module moduleOfInput(String inputId) {
        for (Module m : modules.values()) {
            if (input(m, inputId) != null) return m;
        }
        return null;
    }

    public static JSONObject input(Module m, String inputId) {
        for (JSONObject in : objects(m.data.optJSONArray("inputs"))) {
            if (!inputId.isEmpty() && str(in, "id").equals(inputId)) return in;
        }
        return null;
    }

    public static String obfuscate(String email) {
        int at = email.indexOf('@');
        if (at <= 0) return "***";
        return email.charAt(0) + "***" + email.substring(at);
    }

    // ------------------------------------------------------------------ module changes

    /** Gives an id to each input that has none. */
    public void assignInputIds(JSONObject moduleData) throws JSONException {
        for (JSONObject in : objects(moduleData.optJSONArray("inputs"))) {
            if (str(in, "id").isEmpty()) in.put("id", newId());
        }
    }

    /** Creates one empty program slot per output (4 at least, 12 at most) for a module with outputs. */
    public void createDefaultPrograms(Module mod) throws JSONException {
        int outputs = mod.data.optInt("numberOfOutputs", 0);
        if (outputs <= 0 || mod.programs.length() > 0) return;
        int count = Math.min(12, Math.max(4, outputs));
        for (int i = 0; i < count; i++) mod.programs.put(new JSONObject().put("id", newId()));
    }

    /** Replaces the program list; entries without an id get one. */
    public void setPrograms(Module mod, JSONArray programs) throws JSONException {
        mod.programs = new JSONArray();
        for (JSONObject p : objects(programs)) {
            JSONObject program = copy(p);
            if (str(program, "id").isEmpty()) program.put("id", newId());
            mod.programs.put(program);
        }
    }

    public static JSONObject program(Module mod, String id) {
        for (JSONObject p : objects(mod.programs)) {
            if (str(p, "id").equals(id)) return p;
        }
        return null;
    }

    public void addInputValue(String inputId, double raw, long millis) {
        inputValues.computeIfAbsent(inputId, k -> new ArrayList<>()).add(new double[]{millis, raw});
    }

    public boolean isOnline(Module m) {
        return m.data.optBoolean("isOnline", false) || relays.containsKey(m.id()) || relays.containsKey(m.sn());
    }

    // ------------------------------------------------------------------ views

    public JSONObject userView(JSONObject user) throws JSONException {
        JSONObject v = copy(user);
        v.remove("password");
        return v;
    }

    public static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject v = new JSONObject();
        for (String key : new String[]{"id", "firstName", "lastName", "email"}) v.put(key, user.opt(key));
        return v;
    }

    /** The module as the app reads it: stored fields, isOnline, active alerts, last measures. */
    public JSONObject moduleView(Module m) throws JSONException {
        JSONObject v = copy(m.data);
        v.put("isOnline", isOnline(m));
        JSONArray active = new JSONArray();
        for (JSONObject a : alerts) {
            if (str(a, "module").equals(m.id()) && !a.optBoolean("acknowledged", false)) active.put(alertView(a));
        }
        v.put("alerts", active);
        JSONArray inputs = v.optJSONArray("inputs");
        for (JSONObject in : objects(inputs)) {
            List<double[]> values = inputValues.get(str(in, "id"));
            if (values != null && !values.isEmpty()) {
                double[] last = values.get(values.size() - 1);
                in.put("lastComputedMeasure", new JSONObject().put("value", computed(in, last[1])).put("date", iso((long) last[0])));
            }
        }
        return v;
    }

    public static JSONObject alertView(JSONObject alert) throws JSONException {
        JSONObject v = copy(alert);
        if (v.optInt("input", -1) < 0) v.remove("input");
        return v;
    }

    /** A module group with its modules expanded to module objects. */
    public JSONObject groupView(JSONObject group) throws JSONException {
        JSONObject v = copy(group);
        JSONArray mods = new JSONArray();
        JSONArray ids = group.optJSONArray("modules");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Module m = modules.get(ids.optString(i));
            if (m != null) mods.put(moduleView(m));
        }
        v.put("modules", mods);
        return v;
    }

    /** An input of a module with its stored values reduced to bars between start and end. */
    public JSONObject chartInput(JSONObject in, long start, long end, int bars) throws JSONException {
        JSONObject v = copy(in);
        int type = in.optInt("type", 0);
        boolean cumulative = type == 1 || type == 14;
        double[] sum = new double[Math.max(bars, 0)];
        int[] count = new int[sum.length];
        List<double[]> values = inputValues.get(str(in, "id"));
        if (values != null && bars > 0 && end > start) {
            for (double[] value : values) {
                if (value[0] < start || value[0] >= end) continue;
                int bar = (int) ((value[0] - start) * bars / (end - start));
                sum[bar] += computed(in, value[1]);
                count[bar]++;
            }
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < sum.length; i++) {
            JSONObject bar = new JSONObject().put("date", iso(start + (end - start) * i / bars));
            if (count[i] > 0) bar.put("value", cumulative ? sum[i] : sum[i] / count[i]);
            else bar.put("value", cumulative ? (Object) 0 : JSONObject.NULL);
            data.put(bar);
        }
        v.put("computedSensorData", data);
        return v;
    }

    // ------------------------------------------------------------------ input expressions

    /** The input's expression applied to a raw value ("x" when none). */
    public static double computed(JSONObject in, double raw) {
        String expr = str(in, "expression");
        if (expr.isEmpty()) return raw;
        try {
            return new Expr(expr, raw).parse();
        } catch (RuntimeException e) {
            return raw;
        }
    }

    /**
     * The raw value giving this computed value: solved exactly when the expression is affine in x,
     * otherwise the stored inverse expression, otherwise the value itself.
     */
    public static double raw(JSONObject in, double value) {
        double f0 = computed(in, 0), f1 = computed(in, 1), f2 = computed(in, 2);
        double a = f1 - f0;
        if (a != 0 && Math.abs((f2 - f1) - a) <= 1e-9 * Math.max(1, Math.abs(a))) return (value - f0) / a;
        String inverse = str(in, "expressionInverse");
        if (!inverse.isEmpty()) {
            try {
                return new Expr(inverse, value).parse();
            } catch (RuntimeException ignored) {
            }
        }
        return value;
    }

    /** Arithmetic over x: + - * / ^, parentheses, numbers and sqrt/abs/ln/log/exp. */
    private static class Expr {
        private final String s;
        private final double x;
        private int p;

        Expr(String s, double x) {
            this.s = s.replace(" ", "").toLowerCase();
            this.x = x;
        }

        double parse() {
            double v = sum();
            if (p != s.length()) throw new IllegalArgumentException("unexpected " + s.substring(p));
            return v;
        }

        private boolean eat(char c) {
            if (p < s.length() && s.charAt(p) == c) {
                p++;
                return true;
            }
            return false;
        }

        private double sum() {
            double v = product();
            while (true) {
                if (eat('+')) v += product();
                else if (eat('-')) v -= product();
                else return v;
            }
        }

        private double product() {
            double v = unary();
            while (true) {
                if (eat('*')) v *= unary();
                else if (eat('/')) v /= unary();
                else return v;
            }
        }

        private double unary() {
            if (eat('-')) return -unary();
            if (eat('+')) return unary();
            double v = atom();
            return eat('^') ? Math.pow(v, unary()) : v;
        }

        private double atom() {
            if (eat('(')) {
                double v = sum();
                if (!eat(')')) throw new IllegalArgumentException("missing )");
                return v;
            }
            int start = p;
            while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.' || s.charAt(p) == ',')) p++;
            if (p > start) return Double.parseDouble(s.substring(start, p).replace(',', '.'));
            while (p < s.length() && Character.isLetter(s.charAt(p))) p++;
            String name = s.substring(start, p);
            if (name.equals("x")) return x;
            if (!eat('(')) throw new IllegalArgumentException("unknown " + name);
            double a = sum();
            if (!eat(')')) throw new IllegalArgumentException("missing )");
            switch (name) {
                case "sqrt": return Math.sqrt(a);
                case "abs": return Math.abs(a);
                case "ln": return Math.log(a);
                case "log": return Math.log10(a);
                case "exp": return Math.exp(a);
                default: throw new IllegalArgumentException("unknown " + name);
            }
        }
    }

    // ------------------------------------------------------------------ JSON helpers

    /** The string at key; "" when missing or JSON null (org.json flavours differ there). */
    public static String str(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    public static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) list.add(o);
        }
        return list;
    }

    public static Set<String> strings(JSONArray a) {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            Object o = a.opt(i);
            if (o instanceof JSONObject) set.add(str((JSONObject) o, "id"));
            else if (o != null && o != JSONObject.NULL) set.add(String.valueOf(o));
        }
        return set;
    }
}
