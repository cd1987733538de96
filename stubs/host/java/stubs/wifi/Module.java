// Stand-in for one Wi-Fi module (WF-IS / WF-IP, SMART-IS, the WF-MB relay base, the WF-OL lighting controller) on
// the phone's Wi-Fi network, or for a WF-IP radio module behind a relay base: its identity, Wi-Fi set-up, programs,
// stations and watering state, a relay base's radio modules, a lighting controller's lines, and the answers of its
// three protocols computed from that state, which the app's requests change: XML over TCP (software below 4), HTTP
// v1 (4 and up) and HTTP v2 (SMART-IS, type A2, software 6 and up), plus the firmware upload (OTAFU). WifiModules
// puts it on the network. A running station counts down against Android's SystemClock (Robolectric's clock).
package stubs.wifi;

import android.os.SystemClock;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** One module: settings from a properties block, state changed by the requests it receives. */
public final class Module {

    /** Error codes of the answers ({"error":"n"} or an XML erreur). */
    static final int ERROR_REQUEST = 2;
    static final int ERROR_JOIN = 3;
    private static final String[] CYCLES = {"perso", "pairs", "impairs", "impairs 31", "periodique"};
    private static final String[] DAYS = {"Lu", "Ma", "Me", "Je", "Ve", "Sa", "Di"};

    public final String id;
    public final String serial;
    public final int type;
    public final int stations;
    /** XML modules: the loopback address of their port 8255. */
    public final String address;
    public final String mid;
    final String mac;
    final String hardware;
    final int rssi;
    /** Networks the module sees: ssid, security, channel, rssi, password. */
    final List<String[]> hotspots = new ArrayList<>();

    public String software;
    public String name;
    /** True while the module is its own set-up access point, false once installed. */
    public boolean setup;
    /** Network joined (client mode) or own access point's name (access-point mode). */
    public String ssid;
    public boolean accessPoint;
    public String apSecurity = "";
    public int apChannel;
    public int web;
    public String webUrl = "";
    public final List<Integer> faults = new ArrayList<>();

    /** Programs A, B, C (XML and v1): water budget %, cycle, week days (bit 0 Monday), period, start minutes. */
    public final int[] wb = {100, 100, 100};
    public final int[] cycle = new int[3];
    public final int[] days = {0x7F, 0x7F, 0x7F};
    public final int[] period = {1, 1, 1};
    public final int[] synchro = new int[3];
    public final int[][] starts = new int[3][8];
    /** Stations (XML and v1): name, program index, duration in seconds. */
    public final String[] stationNames;
    public final int[] stationProgram;
    public final int[] stationSeconds;
    /** HTTP v2: the configuration and the twelve programs, as the app sends them. */
    public final JSONObject config = new JSONObject();
    public final JSONObject[] programs = new JSONObject[12];

    /** Irrigation switched on; when off, the rain delay in days (1..15, else off until switched on). */
    public boolean on = true;
    public int rainDelay;
    /** What runs: stations (1-based) and their seconds in order, from runStart; the program (1-based) or 0. */
    private int[][] run = new int[0][];
    private long runStart;
    public int runProgram;
    public boolean runManual;
    /** Set by the firmware upload: the parts received. */
    public final List<String> uploaded = new ArrayList<>();

    /** A radio module: the id of its relay base, and whether the base has it associated (else only in range). */
    public final String parent;
    public boolean associated;
    /** A relay base: the radio modules in its range, and whether a detection runs. */
    final List<Module> radio = new ArrayList<>();
    public boolean detecting;
    /** A lighting controller's four lines: name, random flag, slots ("start|end|days"), state (0 off, 1 on, 2 auto), origin (1 a command), minutes on. */
    public final String[] lineNames = {"", "", "", ""};
    public final boolean[] lineRandom = new boolean[4];
    public final JSONArray[] lineSlots = {new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray()};
    public final int[] lineState = {2, 2, 2, 2};
    public final int[] lineOrigin = new int[4];
    public final int[] lineMinutes = new int[4];

    Module(String id, Properties p, int index) throws JSONException {
        this.id = id;
        serial = p.getProperty(id + ".serial");
        type = Integer.parseInt(serial.substring(0, 2), 16);
        stations = Integer.parseInt(serial.substring(2, 4), 16);
        mid = p.getProperty(id + ".mid", "0000000000000000000000000000" + serial.substring(serial.length() - 4));
        mac = p.getProperty(id + ".mac", "58B961" + serial.substring(serial.length() - 6));
        name = p.getProperty(id + ".name", id);
        software = p.getProperty(id + ".software", "4.2.5");
        hardware = p.getProperty(id + ".hardware", "3");
        setup = "I".equals(p.getProperty(id + ".mode", "N"));
        ssid = p.getProperty(id + ".ssid", "");
        rssi = Integer.parseInt(p.getProperty(id + ".rssi", "3"));
        address = p.getProperty(id + ".address", "127.0.0." + (10 + index));
        parent = p.getProperty(id + ".parent");
        associated = Boolean.parseBoolean(p.getProperty(id + ".associated", "true"));
        for (String h : p.getProperty(id + ".hotspots", "").split(",")) {
            if (!h.trim().isEmpty()) hotspots.add((h.trim() + "////").split("/", -1));
        }
        for (String f : p.getProperty(id + ".faults", "").split(",")) {
            if (!f.trim().isEmpty()) faults.add(Integer.parseInt(f.trim()));
        }
        stationNames = new String[stations];
        stationProgram = new int[stations];
        stationSeconds = new int[stations];
        JSONArray list = new JSONArray();
        for (int i = 0; i < stations; i++) {
            stationNames[i] = "";
            stationSeconds[i] = 600;
            list.put(new JSONObject().put("index", i).put("name", "").put("usesSensor", false).put("usesMasterValve", false));
        }
        for (int[] s : starts) java.util.Arrays.fill(s, -1);
        starts[0][0] = 6 * 60;
        JSONArray budgets = new JSONArray();
        for (int i = 0; i < 12; i++) budgets.put(100);
        config.put("programmingType", 1).put("stations", list).put("monthlyWaterBudget", budgets)
                .put("calendarDayOff", "00-00").put("masterValveDelay", 2).put("inputs", new JSONObject());
        for (int i = 0; i < 12; i++) {
            int[] durations = new int[stations];
            if (i == 0) java.util.Arrays.fill(durations, 600);
            programs[i] = new JSONObject().put("index", i).put("name", "").put("cycle", 0).put("weekDays", 0x7F)
                    .put("numberOfDays", 1).put("synchroDay", 0).put("waterBudget", 100).put("timeBetweenStations", 0)
                    .put("programCharacteristics", new JSONObject().put("programType", 0))
                    .put("startTimes", new JSONArray(i == 0 ? new int[]{360, -1, -1, -1, -1, -1, -1, -1} : new int[8]))
                    .put("stationsDuration", new JSONArray(durations));
        }
    }

    int major() {
        return Integer.parseInt(software.split("\\.")[0]);
    }

    public boolean xml() {
        return major() < 4;
    }

    public boolean v2() {
        return type == 0xA2 && major() >= 6;
    }

    // ------------------------------------------------------------------ watering

    /** The running station (1-based) and its seconds left, or {0, 0}. */
    public synchronized int[] running() {
        long elapsed = (SystemClock.elapsedRealtime() - runStart) / 1000;
        for (int[] step : run) {
            if (elapsed < step[1]) return new int[]{step[0], (int) (step[1] - elapsed)};
            elapsed -= step[1];
        }
        runProgram = 0;
        return new int[]{0, 0};
    }

    private void start(List<int[]> steps, int program, boolean manual) {
        run = steps.toArray(new int[0][]);
        runStart = SystemClock.elapsedRealtime();
        runProgram = program;
        runManual = manual;
    }

    /** Runs station (1-based) for seconds, or every station in turn when station is 0. */
    synchronized void runStations(int station, int seconds) {
        List<int[]> steps = new ArrayList<>();
        for (int s = 1; s <= stations; s++) if (station == 0 || s == station) steps.add(new int[]{s, seconds});
        start(steps, 0, true);
    }

    /** Runs program (0-based) now: its stations with their durations scaled by its water budget. */
    synchronized void runProgram(int program) throws JSONException {
        List<int[]> steps = new ArrayList<>();
        for (int s = 0; s < stations; s++) {
            int seconds = v2() ? programs[program].getJSONArray("stationsDuration").optInt(s) * programs[program].getInt("waterBudget") / 100
                    : (stationProgram[s] == program ? stationSeconds[s] * wb[program] / 100 : 0);
            if (seconds > 0) steps.add(new int[]{s + 1, seconds});
        }
        start(steps, program + 1, true);
    }

    synchronized void stop() {
        run = new int[0][];
        runProgram = 0;
    }

    /** Switches irrigation on, or off with a rain delay in days (1..15; anything else: until switched on). */
    synchronized void switchOn(boolean on, int delay) {
        this.on = on;
        rainDelay = on ? 0 : delay;
        if (!on) stop();
    }

    /** Manual command: 0 stop, 1 test every station, 2 one station, program, acknowledge a station fault. */
    void manual(int action, String time, int station, int program, boolean v2) throws JSONException {
        int seconds = time == null ? 0 : minutes(time) * 60;
        if (action == 0) stop();
        else if (action == 1) runStations(0, seconds);
        else if (action == 2 && station >= 1 && station <= stations) runStations(station, seconds);
        else if (action == (v2 ? 4 : 3) && program >= 0 && program < (v2 ? 12 : 3)) runProgram(program);
        else if (action == (v2 ? 5 : 4)) faults.remove((Integer) station);
        else throw new JSONException("action");
    }

    private static int minutes(String hhmm) {
        String[] t = hhmm.split(":");
        return Integer.parseInt(t[0].trim()) * 60 + Integer.parseInt(t[1].trim());
    }

    private static String hhmm(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    /** Joins a network it sees with its password (client), or becomes an access point; leaves set-up. */
    synchronized int install(boolean client, String newName, String network, String password, String security, int channel) {
        if (client) {
            String[] h = hotspot(network);
            if (h == null || !h[4].equals(password)) return ERROR_JOIN;
        } else {
            apSecurity = security == null ? "" : security;
            apChannel = channel;
        }
        if (newName != null && !newName.isEmpty()) name = newName;
        ssid = network;
        accessPoint = !client;
        setup = false;
        return 0;
    }

    private String[] hotspot(String network) {
        for (String[] h : hotspots) if (h[0].equals(network)) return h;
        return null;
    }

    /** Firmware upload: the app1 and app2 images, whose headers name their version (..._4_2_5_app1), set the software. */
    synchronized String upload(String body) {
        Matcher part = Pattern.compile("name=\"(\\w+)\"; filename=").matcher(body);
        uploaded.clear();
        while (part.find()) uploaded.add(part.group(1));
        Matcher v = Pattern.compile("_(\\d+)_(\\d+)_(\\d+)_app1").matcher(body);
        String message = "Firmware update failed: app1 and app2 images are needed";
        if (uploaded.contains("app1") && uploaded.contains("app2") && v.find()) {
            software = v.group(1) + "." + v.group(2) + "." + v.group(3);
            message = "Firmware update successful, version " + software;
        }
        return "<html><body><h1>Firmware update</h1><div id=\"fwupmsg\">" + message + "</div></body></html>";
    }

    // ------------------------------------------------------------------ HTTP v1 and v2

    /** The JSON answer to a request on /v1|v2/module/{id}/{endpoint}; body is null for a GET. */
    synchronized JSONObject http(String endpoint, JSONObject body) throws JSONException {
        boolean post = body != null;
        switch (endpoint) {
            case "information":
                if (post && body.has("name")) name = body.getString("name");
                if (post && body.has("web")) web(body);
                return information();
            case "installation":
                if (!post) return information().put("hotspots", hotspotsJson());
                int code = install(body.optInt("mode") == 2, body.optString("name"), body.optString("ssid"),
                        body.optString("pwd"), body.optString("security"), body.optInt("canal"));
                return code == 0 ? new JSONObject() : error(code);
            case "abortinst":
                setup = false;
                return new JSONObject();
            case "otafu":
                return new JSONObject().put("otafu", "ready");
            case "irristate":
                if (post) switchOn(body.getInt("state") == 1, body.optInt("raindelay"));
                return irristate();
            case "irricontrol":
                manual(body.getInt("action"), body.optString("time", null), body.optInt("station"), body.optInt("program"), false);
                return irristate();
            case "irricfg":
                if (post) irricfg(body);
                return irricfg();
            case "configuration":
                if (post) configure(body);
                return new JSONObject(config.toString()).put("name", name).put("web", web == 1).put("url", webUrl);
            case "programs":
                JSONArray sent = post ? body.getJSONArray("programs") : new JSONArray();
                for (int i = 0; i < sent.length(); i++) programs[sent.getJSONObject(i).getInt("index")] = sent.getJSONObject(i);
                return new JSONObject().put("programs", new JSONArray(programs));
            case "status":
                JSONObject w = post ? body.optJSONObject("watering") : null;
                if (w != null && w.has("state")) switchOn(w.getInt("state") == 1, w.optInt("rainDelay"));
                return status();
            case "manual":
                JSONObject c = body.getJSONObject("watering");
                manual(c.getInt("action"), c.optString("time", null), c.optInt("station"), c.optInt("program"), true);
                return status();
            case "inventory":
                return post ? associate(body.getInt("association") == 1, body.getJSONArray("tblmsn")) : new JSONObject().put("wfxpx", inventory());
            case "detection":
                if (post) {
                    detecting = body.getInt("detection") == 1;
                    return new JSONObject().put("detection", detecting ? 1 : 0).put("categorie", body.optInt("categorie"));
                }
                for (Module r : radio) {
                    if (detecting && !r.associated) {
                        return new JSONObject().put("msn", r.serial).put("name", r.name).put("type", String.format("%02X", r.type));
                    }
                }
                return new JSONObject();
            case "relaycfg":
                if (post) relaycfg(body.getJSONArray("lines"));
                return relaycfg();
            case "relaystate":
                return relaystate();
            case "relaycontrol":
                JSONArray lines = body.getJSONArray("lines");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject l = lines.getJSONObject(i);
                    if (!l.has("line")) continue;
                    int n = l.getInt("line") - 1;
                    lineState[n] = l.getInt("action");
                    lineOrigin[n] = 1;
                    lineMinutes[n] = lineState[n] == 1 ? l.optInt("time") : 0;
                }
                return relaystate();
            default:
                return error(ERROR_REQUEST);
        }
    }

    /** The associated radio modules, with their last dialog a minute ago. */
    private JSONArray inventory() throws JSONException {
        JSONArray list = new JSONArray();
        String dialog = String.format(Locale.ROOT, "%tFT%<tTZ", java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).minusMinutes(1));
        for (Module r : radio) {
            if (r.associated) list.put(new JSONObject().put("msn", r.serial).put("name", r.name).put("dialogTimeStamp", dialog).put("battery", 85));
        }
        return list;
    }

    /** Associates the first serial number (a module in range that is not associated) or dissociates them all. */
    private JSONObject associate(boolean association, JSONArray serials) throws JSONException {
        JSONArray done = new JSONArray();
        for (int i = 0; i < serials.length(); i++) {
            for (Module r : radio) {
                if (r.serial.equals(serials.getString(i)) && r.associated != association) {
                    r.associated = association;
                    done.put(new JSONObject().put("msn", r.serial));
                }
            }
        }
        if (!association) return new JSONObject().put("wfxpx", done);
        detecting = false;
        return done.length() == 0 ? error(ERROR_REQUEST) : done.getJSONObject(0);
    }

    private void relaycfg(JSONArray lines) throws JSONException {
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            int n = l.getInt("n") - 1;
            lineNames[n] = l.getString("name");
            lineRandom[n] = l.getInt("rand") == 1;
            lineSlots[n] = l.getJSONArray("slots");
        }
    }

    private JSONObject relaycfg() throws JSONException {
        JSONArray lines = new JSONArray();
        for (int n = 0; n < 4; n++) {
            lines.put(new JSONObject().put("n", n + 1).put("name", lineNames[n]).put("rand", lineRandom[n] ? 1 : 0).put("slots", lineSlots[n]));
        }
        return new JSONObject().put("lines", lines);
    }

    private JSONObject relaystate() throws JSONException {
        JSONArray lines = new JSONArray();
        for (int n = 0; n < 4; n++) {
            lines.put(new JSONObject().put("n", n + 1).put("state", lineState[n]).put("origin", lineOrigin[n]).put("time", lineMinutes[n]));
        }
        return new JSONObject().put("lines", lines);
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("error", String.valueOf(code));
    }

    private void web(JSONObject body) {
        web = body.optBoolean("web", body.optInt("web") == 1) ? 1 : 0;
        webUrl = body.optString("url");
    }

    private JSONObject information() throws JSONException {
        JSONObject o = new JSONObject().put("msn", serial).put("vsoft", software).put("hard", hardware)
                .put("mid", mid).put("name", name).put("ssid", ssid).put("mode", setup || accessPoint ? 0 : 2)
                .put("cdate", String.format(Locale.ROOT, "%tFT%<tT", System.currentTimeMillis()));
        if (v2()) return o.put("wifiMacAddress", mac).put("web", web == 1).put("url", webUrl).put("programmingType", config.getInt("programmingType"));
        return o.put("mtype", String.format("%02X", type)).put("out", stations).put("macaddr", mac).put("web", web)
                .put("url", webUrl).put("gid", "").put("site", "");
    }

    private JSONArray hotspotsJson() {
        JSONArray list = new JSONArray();
        for (String[] h : hotspots) {
            int flags = h[1].equals("WEP") ? 0x80 : h[1].equals("WPA") ? 0x40 : h[1].equals("WPA2") ? 0x10 : 0x04;
            list.put(new JSONObject(java.util.Map.of("ht", h[0] + "," + mac + "," + h[3] + "," + h[2] + "," + flags)));
        }
        return list;
    }

    private JSONObject irristate() throws JSONException {
        int[] r = running();
        JSONObject o = new JSONObject().put("state", on ? 1 : 0).put("origin", runManual ? 0 : 1)
                .put("raindelay", rainDelay >= 1 && rainDelay <= 15 ? rainDelay : 255).put("rssi", rssi)
                .put("program", runProgram).put("station", r[0]).put("time", hhmm(r[1]));
        return faults.isEmpty() ? o : o.put("default", new JSONArray(faults));
    }

    private JSONObject status() throws JSONException {
        int[] r = running();
        JSONArray alerts = new JSONArray();
        for (int f : faults) alerts.put(f - 1);
        return new JSONObject().put("rssi", rssi).put("outputsAlerts", alerts).put("watering", new JSONObject()
                .put("state", on ? 1 : 0).put("rainDelay", rainDelay >= 1 && rainDelay <= 15 ? rainDelay : 0)
                .put("origin", runManual ? 1 : 0).put("runningProgram", runProgram).put("runningStation", r[0])
                .put("time", hhmm(r[1])));
    }

    private void irricfg(JSONObject body) throws JSONException {
        JSONArray p = body.getJSONArray("programs");
        for (int i = 0; i < p.length(); i++) {
            JSONObject o = p.getJSONObject(i);
            int n = o.getInt("id");
            wb[n] = o.getInt("wb");
            cycle[n] = o.getInt("cycle");
            days[n] = 0;
            for (int d = 0; d < 7; d++) if ((o.getInt("days") >> (7 - d) & 1) != 0) days[n] |= 1 << d;
            period[n] = o.getInt("nbdays");
            synchro[n] = o.getInt("synchro");
            JSONArray st = o.getJSONArray("st");
            for (int j = 0; j < 8; j++) starts[n][j] = j < st.length() ? st.getInt(j) : -1;
        }
        JSONArray s = body.getJSONArray("stations");
        for (int i = 0; i < s.length(); i++) {
            JSONObject o = s.getJSONObject(i);
            int n = o.getInt("s") - 1;
            stationNames[n] = o.getString("n");
            stationProgram[n] = o.getInt("p");
            stationSeconds[n] = minutes(o.getString("t")) * 60;
        }
    }

    private JSONObject irricfg() throws JSONException {
        JSONArray p = new JSONArray();
        for (int n = 0; n < 3; n++) {
            int d = 0;
            for (int b = 0; b < 7; b++) if ((days[n] >> b & 1) != 0) d |= 1 << (7 - b);
            p.put(new JSONObject().put("id", n).put("wb", wb[n]).put("cycle", cycle[n]).put("days", d)
                    .put("nbdays", period[n]).put("synchro", synchro[n]).put("st", new JSONArray(starts[n])));
        }
        JSONArray s = new JSONArray();
        for (int i = 0; i < stations; i++) {
            s.put(new JSONObject().put("s", i + 1).put("n", stationNames[i]).put("p", stationProgram[i]).put("t", hhmm(stationSeconds[i])));
        }
        return new JSONObject().put("programs", p).put("stations", s);
    }

    /** HTTP v2 configuration: every key sent replaces the stored one; stations and inputs merge by index. */
    private void configure(JSONObject body) throws JSONException {
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("name")) name = body.getString(key);
            else if (key.equals("web") || key.equals("url")) web(body);
            else if (key.equals("stations")) {
                JSONArray s = body.getJSONArray(key);
                for (int i = 0; i < s.length(); i++) {
                    JSONObject o = s.getJSONObject(i);
                    config.getJSONArray(key).put(o.getInt("index"), o);
                }
            } else if (key.equals("inputs")) {
                JSONObject in = body.getJSONObject(key);
                for (Iterator<String> k = in.keys(); k.hasNext(); ) {
                    String input = k.next();
                    config.getJSONObject(key).put(input, in.get(input));
                }
            } else config.put(key, body.get(key));
        }
    }

    // ------------------------------------------------------------------ XML over TCP

    /** The answer to one XML request ("commande" of the wfbe element). */
    synchronized String xml(String request) {
        StringBuilder a = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe numeroserie=\"" + serial + "\">");
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(request)));
            Element root = doc.getDocumentElement();
            String command = root.getAttribute("commande");
            if (!root.getAttribute("numeroserie").isEmpty() && !root.getAttribute("numeroserie").equals(serial)) {
                throw new IllegalArgumentException("numeroserie inconnu");
            }
            switch (command) {
                case "identification":
                    informations(a);
                    if (setup) {
                        a.append("<hotspots>");
                        for (String[] h : hotspots) {
                            a.append(String.format("<hotspot ssid=\"%s\" adressemac=\"%s\" canal=\"%s\" rssi=\"%s\" securite=\"%s\"/>",
                                    esc(h[0]), mac, h[2], h[3], h[1].isEmpty() ? "NONE" : h[1]));
                        }
                        a.append("</hotspots>");
                    }
                    break;
                case "lecture":
                    informations(a);
                    irrigation(a);
                    break;
                case "statut":
                    informations(a);
                    statut(a);
                    break;
                case "configuration":
                    String product = text(root, "nomproduit");
                    if (product != null) name = product;
                    if (root.getElementsByTagName("irrigation").getLength() > 0) configure(root);
                    informations(a);
                    break;
                case "manuel":
                    manuel((Element) root.getElementsByTagName("action").item(0));
                    statut(a);
                    break;
                case "installation":
                    Element client = (Element) root.getElementsByTagName("client").item(0);
                    Element mode = client != null ? client : (Element) root.getElementsByTagName("ap").item(0);
                    Element net = (Element) mode.getElementsByTagName("ssid").item(0);
                    int code = install(client != null, text(mode, "nom"), net.getAttribute("id"), net.getAttribute("motdepasse"),
                            net.getAttribute("securite"), client != null ? 0 : Integer.parseInt(net.getAttribute("canal")));
                    if (code != 0) throw new IllegalArgumentException("connexion impossible au reseau " + net.getAttribute("id"));
                    informations(a);
                    break;
                case "annulinstall":
                    setup = false;
                    informations(a);
                    break;
                default:
                    throw new IllegalArgumentException("commande inconnue");
            }
        } catch (Exception e) {
            a.setLength(a.indexOf(">", a.indexOf("<wfbe")) + 1);
            a.append("<erreurs><erreur libelle=\"").append(esc(String.valueOf(e.getMessage()))).append("\"/></erreurs>");
        }
        return a.append("</wfbe>").toString();
    }

    private void informations(StringBuilder a) {
        a.append(String.format("<informations type=\"%02X\" nom=\"%s\" ssid=\"%s\" adressemac=\"%s\" software=\"%s\" hardware=\"%s\" uuid=\"%s\" modewifi=\"%s\"/>",
                type, esc(name), esc(ssid), mac, software, hardware, mid, setup ? "installation" : accessPoint ? "ap" : "client"));
    }

    private void statut(StringBuilder a) {
        int[] r = running();
        a.append("<statut><etat>").append(on ? "marche" : "arret").append("</etat><origine>").append(runManual ? "manuel" : "auto")
                .append("</origine><encourspgm>").append(runProgram == 0 ? "0" : String.valueOf((char) ('A' + runProgram - 1)))
                .append("</encourspgm><encoursvoie>").append(r[0]).append("</encoursvoie><dureerestante>").append(hhmm(r[1]))
                .append("</dureerestante>");
        if (!on && rainDelay >= 1 && rainDelay <= 15) a.append("<delai>").append(rainDelay).append("</delai>");
        if (!faults.isEmpty()) a.append("<defautsvoies>").append(faults.toString().replaceAll("[\\[\\],]", "")).append("</defautsvoies>");
        a.append("<rssi>").append(rssi).append("</rssi></statut>");
    }

    private void irrigation(StringBuilder a) {
        a.append("<irrigation><programmes>");
        for (int n = 0; n < 3; n++) {
            a.append(String.format("<programme type=\"%c\" waterbudget=\"%d\"><cycle type=\"%s\">", 'A' + n, wb[n], CYCLES[cycle[n]]));
            if (cycle[n] == 0) {
                a.append("<jours>");
                for (int d = 0; d < 7; d++) if ((days[n] >> d & 1) != 0) a.append("<jour val=\"").append(DAYS[d]).append("\"/>");
                a.append("</jours>");
            } else if (cycle[n] == 4) {
                a.append(String.format("<periode duree=\"%d\" synchro=\"%d\"/>", period[n], synchro[n]));
            }
            a.append("</cycle><departs>");
            for (int s : starts[n]) if (s >= 0) a.append(String.format("<depart heure=\"%02d:%02d\"/>", s / 60, s % 60));
            a.append("</departs></programme>");
        }
        a.append("</programmes><voies>");
        for (int i = 0; i < stations; i++) {
            a.append(String.format("<voie num=\"%d\" nom=\"%s\" programme=\"%c\" duree=\"%s\"/>", i + 1, esc(stationNames[i]),
                    'A' + stationProgram[i], hhmm(stationSeconds[i])));
        }
        a.append("</voies></irrigation>");
    }

    private void configure(Element root) {
        NodeList list = root.getElementsByTagName("voie");
        for (int i = 0; i < list.getLength(); i++) {
            Element v = (Element) list.item(i);
            int n = Integer.parseInt(v.getAttribute("num")) - 1;
            stationNames[n] = v.getAttribute("nom");
            stationProgram[n] = v.getAttribute("programme").charAt(0) - 'A';
            stationSeconds[n] = minutes(v.getAttribute("duree")) * 60;
        }
        list = root.getElementsByTagName("programme");
        for (int i = 0; i < list.getLength(); i++) {
            Element p = (Element) list.item(i);
            int n = p.getAttribute("type").charAt(0) - 'A';
            wb[n] = Integer.parseInt(p.getAttribute("waterbudget"));
            cycle[n] = java.util.Arrays.asList(CYCLES).indexOf(((Element) p.getElementsByTagName("cycle").item(0)).getAttribute("type"));
            days[n] = 0;
            NodeList d = p.getElementsByTagName("jour");
            for (int j = 0; j < d.getLength(); j++) days[n] |= 1 << java.util.Arrays.asList(DAYS).indexOf(((Element) d.item(j)).getAttribute("val"));
            Element per = (Element) p.getElementsByTagName("periode").item(0);
            if (per != null) {
                period[n] = Integer.parseInt(per.getAttribute("duree"));
                synchro[n] = Integer.parseInt(per.getAttribute("synchro"));
            }
            java.util.Arrays.fill(starts[n], -1);
            NodeList s = p.getElementsByTagName("depart");
            for (int j = 0; j < s.getLength() && j < 8; j++) starts[n][j] = minutes(((Element) s.item(j)).getAttribute("heure"));
        }
    }

    private void manuel(Element action) throws JSONException {
        String t = action.getAttribute("type");
        String voie = text(action, "voie");
        switch (t) {
            case "ON": switchOn(true, 0); break;
            case "OFF": switchOn(false, text(action, "delai") == null ? 0 : Integer.parseInt(text(action, "delai"))); break;
            case "ARRET": manual(0, null, 0, 0, false); break;
            case "TESTVOIES": manual(1, text(action, "duree"), 0, 0, false); break;
            case "LANCERVOIE": manual(2, text(action, "duree"), Integer.parseInt(voie), 0, false); break;
            case "LANCERPROGRAMME": manual(3, null, 0, text(action, "programme").charAt(0) - 'A', false); break;
            case "VALIDERVOIE": manual(4, null, Integer.parseInt(voie), 0, false); break;
            default: throw new IllegalArgumentException("action inconnue");
        }
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
