// Stand-in for one Bluetooth irrigation controller (TPSDC 226 or TPSDC-L 178): its identity, name, security
// code, clock, stations, programs, watering state and inputs. It decodes the frames the app writes with the
// layout documented in fr.welmevio.solemwf.com.ble.FrameManager (using its byte-level codec only) and
// computes each answer from this state, which the app's writes change. A running station counts down against
// Android's SystemClock (Robolectric's clock). The bootloader command puts it in DFU mode, where it advertises
// under its DFU name until DfuTarget has flashed an image. A LoRa controller (its type one of the app's radio
// children) pairs with a relay of the same BleControllers (a relay type, in range) and reaches it while both are.
package stubs.ble;

import static fr.welmevio.solemwf.com.ble.FrameManager.*;

import android.os.SystemClock;

import fr.welmevio.solemwf.com.ble.FrameManager.Frame;
import fr.welmevio.solemwf.com.ble.FrameManager.Tlv;
import fr.welmevio.solemwf.com.ble.FrameManager.Writer;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

/** One controller: settings from a properties block, state changed by the frames it receives. */
public final class Controller {

    public final String id;
    public final int type;
    public final String serial;
    public final String address;
    final int rssi;
    final String hardware;
    final int nbOut;
    final int nbIn;

    String software;
    /** Version a firmware update installs (setting update); null keeps the running one. */
    final String update;
    String name;
    boolean install;
    /** In DFU mode (bootloader): it advertises as DFU-... and waits for an image. */
    boolean dfu;
    /** Out of the phone's range: not advertised, no connection, no transfer. */
    private boolean away;
    /** The controllers around it (the LoRa relays it may pair with). */
    BleControllers air;
    /** Serial number of the LoRa relay it is paired with (setting parent), or null. */
    String parent;
    /** Internet access through the cloud (Wi-Fi bases): 1 on, 0 off, and the server it reports to. */
    int webSrv;
    String webUrl = "";
    /** The cellular maintenance operations done, in order (0 sync, 1 network search, 3 reboot, 4 pairing, 6 scan). */
    private final List<Integer> maintenance = new ArrayList<>();
    int key;
    int battery;
    boolean sensorAlert;
    final List<Integer> faults = new ArrayList<>();
    int powerSource = 255;

    boolean clockSet;
    long clockMillis;
    long clockSetAt;

    int tmv = 2;
    int[] monthWB = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    int programmationType = 1;
    int dayOffDay = -1;
    int dayOffMonth = -1;
    final String[] stationNames;
    final int[] stationFlags;
    final int[] stationFlow;
    final TreeMap<Integer, List<Tlv>> programs = new TreeMap<>();
    int programCount;

    /** off state: 0 on, 1-15 days off, 255 off. */
    int offState;
    /** Stations queued for watering: {station 1-based, seconds}; the head runs since runStart. */
    final ArrayDeque<int[]> queue = new ArrayDeque<>();
    long runStart;
    int runningProgram;
    boolean manualRun;

    final Sensor[] inputs;

    /**
     * The code is checked once per connection: a connection opened in install mode or without a
     * code, or whose frames carried the right code once, stays open to every command.
     */
    boolean unlocked;

    /** Negotiated MTU (BleControllers sets it); a frame longer than mtu - 3 cannot be written. */
    int mtu = 23;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** One input (sensor) of the controller. */
    static final class Sensor {
        String name;
        int type;
        int unit;
        int interval = 15;
        String function = "x";
        int low = Integer.MAX_VALUE;
        int high = Integer.MAX_VALUE;
        int[][] outputs;
        int[] alerts;
        int value;
    }

    Controller(String id, Properties p) {
        this.id = id;
        type = Integer.parseInt(get(p, "type", "178"));
        serial = get(p, "serial", String.format("%02X0601000000%02X", type, 1)).toUpperCase(Locale.US);
        address = get(p, "address", "C8:B9:61:" + serial.substring(10, 12) + ":" + serial.substring(12, 14) + ":" + serial.substring(14, 16)).toUpperCase(Locale.US);
        name = get(p, "name", "Controller");
        install = get(p, "mode", "N").equalsIgnoreCase("I");
        dfu = get(p, "mode", "N").equalsIgnoreCase("D");
        software = get(p, "software", type == 178 ? "6.1.0" : "5.3.0");
        update = p.getProperty(id + ".update");
        parent = p.getProperty(id + ".parent");
        hardware = get(p, "hardware", "1");
        key = Integer.parseInt(get(p, "code", "0"));
        battery = Integer.parseInt(get(p, "battery", "5"));
        rssi = Integer.parseInt(get(p, "rssi", "-55"));
        sensorAlert = get(p, "sensor", "0").equals("1");
        nbOut = Integer.parseInt(get(p, "stations", "12"));
        nbIn = Integer.parseInt(get(p, "inputs", type == 178 ? "1" : "0"));
        for (String s : get(p, "faults", "").split("[^0-9]+")) if (!s.isEmpty()) faults.add(Integer.parseInt(s));
        stationNames = new String[nbOut];
        stationFlags = new int[nbOut];
        stationFlow = new int[nbOut];
        for (int i = 0; i < nbOut; i++) {
            stationNames[i] = "Station " + (i + 1);
            stationFlags[i] = 3;
        }
        inputs = new Sensor[nbIn];
        for (int i = 0; i < nbIn; i++) {
            Sensor s = new Sensor();
            s.name = "Input " + (i + 1);
            s.outputs = new int[nbOut][];
            for (int o = 0; o < nbOut; o++) s.outputs[o] = new int[]{Integer.MAX_VALUE, 0, Integer.MAX_VALUE, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0};
            s.alerts = new int[nbOut];
            s.value = Integer.parseInt(get(p, "input" + (i + 1) + ".value", "0"));
            s.alerts[0] = Integer.parseInt(get(p, "input" + (i + 1) + ".alert", "0"));
            inputs[i] = s;
        }
        // Programs already held: <name>/<start times HH:MM,...>/<minutes per station,...>, every day, budget 100 %.
        for (int n = 1; !get(p, "program" + n, "").isEmpty(); n++) {
            String[] parts = get(p, "program" + n, "").split("/", -1);
            String[] times = parts[1].isEmpty() ? new String[0] : parts[1].split(",");
            int[] starts = new int[times.length];
            for (int i = 0; i < times.length; i++) starts[i] = 60 * Integer.parseInt(times[i].split(":")[0]) + Integer.parseInt(times[i].split(":")[1]);
            String[] minutes = parts[2].split(",");
            int[] durations = new int[nbOut];
            for (int i = 0; i < minutes.length && i < nbOut; i++) durations[i] = 60 * Integer.parseInt(minutes[i].trim());
            programs.put(n - 1, Tlv.parse(new Writer().integer(F_INDEX, n - 1).integer(F_CYCLE, 0).integer(F_DAYS, 0x7F)
                    .integer(F_PERIOD, 0).integer(F_SYNCHRO, 0).integer(F_BUDGET, 100).integer(F_INTER, 0)
                    .ints(F_STARTS, starts).ints(F_DURATIONS, durations).text(F_NAME, parts[0]).toByteArray()));
            programCount = n;
        }
        // A station the controller started itself (its own program start): <station>:<minutes>.
        String running = get(p, "running", "");
        if (!running.isEmpty()) {
            queue.add(new int[]{Integer.parseInt(running.split(":")[0]), 60 * Integer.parseInt(running.split(":")[1])});
            runStart = SystemClock.elapsedRealtime();
        }
    }

    private String get(Properties p, String k, String def) {
        return p.getProperty(id + "." + k, def).trim();
    }

    // ============================================================================================
    // Advertisement
    // ============================================================================================

    /**
     * The legacy 62-byte record (advertisement + scan response): flags, the type's 128-bit service
     * UUID, the complete local name ending with the mode letter (I install, N normal), and the
     * manufacturer data (company id, the 7 serial number bytes after the type, type, mode), zero padded.
     */
    public byte[] scanRecord(java.util.UUID service) {
        String label = dfu ? dfuName() : name + (install ? "I" : "N");
        byte[] out = new byte[62];
        int i = 0;
        out[i++] = 2;
        out[i++] = 0x01;
        out[i++] = 0x06;
        out[i++] = 17;
        out[i++] = 0x07;
        long lsb = service.getLeastSignificantBits();
        long msb = service.getMostSignificantBits();
        for (int b = 0; b < 8; b++) out[i++] = (byte) (lsb >> (8 * b));
        for (int b = 0; b < 8; b++) out[i++] = (byte) (msb >> (8 * b));
        byte[] text = label.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int n = Math.min(text.length, 62 - i - 2 - 13 - 1);
        out[i++] = (byte) (n + 1);
        out[i++] = 0x09;
        System.arraycopy(text, 0, out, i, n);
        i += n;
        out[i++] = 12;
        out[i++] = (byte) 0xFF;
        out[i++] = 0x59;
        out[i++] = 0x00;
        for (int b = 0; b < 7; b++) out[i++] = (byte) Integer.parseInt(serial.substring(2 + 2 * b, 4 + 2 * b), 16);
        out[i++] = (byte) type;
        out[i++] = (byte) (install ? 1 : 0);
        return out;
    }

    /** The name the bootloader advertises (BLE_Scanner knows the type by it). */
    private String dfuName() {
        return type == 178 ? "DFU-SJ" : type == 226 ? "DFU-BLIP" : "DFU-BLE";
    }

    /** Takes the controller out of the phone's range (true) or brings it back. */
    public synchronized void setAway(boolean away) {
        this.away = away;
    }

    synchronized boolean away() {
        return away;
    }

    // What the controller holds now, as a person would read it on its display.

    public synchronized String name() {
        return name;
    }

    /** The security code (0: none). */
    public synchronized int code() {
        return key;
    }

    /** The name of a station, 1-based. */
    public synchronized String stationName(int station) {
        return stationNames[station - 1];
    }

    /** The watering time of a station in a program (both 1-based), in seconds; 0 when the program does not water it. */
    public synchronized int duration(int program, int station) {
        List<Tlv> p = program <= programCount ? programs.get(program - 1) : null;
        int[] durations = p == null ? new int[0] : Tlv.intsOf(p, F_DURATIONS);
        return station <= durations.length ? durations[station - 1] : 0;
    }

    public synchronized int powerSource() {
        return powerSource;
    }

    public synchronized int programmationType() {
        return programmationType;
    }

    /** Whether its internet access is on, and the server it reports to. */
    public synchronized String internet() {
        return webSrv == 1 ? "on " + webUrl : "off";
    }

    /** The cellular maintenance operations it has done, in order. */
    public synchronized List<Integer> maintenance() {
        return new ArrayList<>(maintenance);
    }

    /** Serial number of the LoRa relay it is paired with, or null. */
    public synchronized String parent() {
        return parent;
    }

    /** The software version running now. */
    public synchronized String software() {
        return software;
    }

    /**
     * The end of a DFU transfer (DfuTarget): the image is installed, the controller restarts in
     * normal mode with the update's version. Its settings and programming are kept.
     */
    synchronized void flash(byte[] image) {
        if (image.length == 0) throw new IllegalArgumentException("empty image");
        if (update != null) software = update;
        dfu = false;
    }

    // ============================================================================================
    // Frames
    // ============================================================================================

    /** A refused command; its message goes back as an ERROR answer. */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) { super(message); }
    }

    /** Takes one written frame; returns the answer frames (none while a split request is incomplete). */
    public synchronized List<byte[]> receive(byte[] bytes) {
        Frame f = Frame.request(bytes);
        if (!f.valid) {
            pending.reset();
            return answerFrames(bytes.length > 0 ? bytes[0] & 0xFF : 0, bytes.length > 1 ? bytes[1] & 0xFF : 0, ST_ERROR,
                    new Writer().text(TAG_ERROR, "bad frame").toByteArray());
        }
        if (bytes.length > mtu - 3) {
            pending.reset();
            return answerFrames(f.cmd, f.sub, ST_ERROR, new Writer().text(TAG_ERROR, "frame longer than the MTU").toByteArray());
        }
        pending.write(f.payload, 0, f.payload.length);
        if (f.more) return new ArrayList<>();
        List<Tlv> items = Tlv.parse(pending.toByteArray());
        pending.reset();

        if (f.key == key) unlocked = true;
        if (!unlocked && f.cmd != CMD_IDENTIFY && f.cmd != CMD_INSTALL_CODE) {
            return answerFrames(f.cmd, f.sub, ST_KEY, new Writer().integer(TAG_KEY, key).toByteArray());
        }
        if (f.code > major()) {
            return answerFrames(f.cmd, f.sub, ST_PROTOCOL, new Writer().text(TAG_SOFTWARE, software).toByteArray());
        }
        advance();
        try {
            return answerFrames(f.cmd, f.sub, ST_OK, handle(f.cmd, f.sub, items).toByteArray());
        } catch (Refusal r) {
            return answerFrames(f.cmd, f.sub, ST_ERROR, new Writer().text(TAG_ERROR, r.getMessage()).toByteArray());
        }
    }

    /** A new GATT connection of the app. */
    synchronized void connected() {
        unlocked = install || key == 0;
        pending.reset();
    }

    private int major() {
        try {
            return Integer.parseInt(software.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Writer handle(int cmd, int sub, List<Tlv> items) {
        Writer out = new Writer();
        switch (cmd) {
            case CMD_IDENTIFY:
                out.text(TAG_NAME, name).text(TAG_SN, serial).text(TAG_SOFTWARE, software).text(TAG_HARDWARE, hardware)
                        .hex(TAG_MAC, address);
                return parent == null ? out : out.text(TAG_PARENT_SN, parent);
            case CMD_INSTALL_CODE:
                return out.integer(TAG_KEY, key);
            case CMD_INSTALL_NAME:
                name = text(items, TAG_NAME);
                tmv = Tlv.intOf(items, TAG_TMV, tmv);
                return out;
            case CMD_INSTALL_END:
                key = code(items);
                install = false;
                return out;
            case CMD_MODE_INSTALL:
                install = true;
                return out;
            case CMD_WRITE_NAME:
                name = text(items, TAG_NAME);
                return out;
            case CMD_WRITE_CODE:
                key = code(items);
                return out;
            case CMD_SET_TIME:
                setClock(Tlv.find(items, Q_DATETIME));
                return out;
            case CMD_STATUS:
                if (sub != 0) throw new Refusal("unsupported status");
                return status(out);
            case CMD_VALVE_STATUS:
                if (sub == 1) faults.clear();
                int[] list = new int[faults.size()];
                for (int i = 0; i < list.length; i++) list[i] = faults.get(i);
                return out.ints(TAG_VALVE_FAULTS, list);
            case CMD_POWER_SOURCE:
                if (sub == 1) powerSource = Tlv.intOf(items, TAG_POWER_SOURCE, powerSource);
                return out.integer(TAG_POWER_SOURCE, powerSource);
            case CMD_READ_CARAC:
                return out.integer(TAG_TMV, tmv).ints(TAG_MONTH_WB, monthWB).integer(TAG_PROGRAMMATION_TYPE, programmationType)
                        .integer(TAG_DAY_OFF_DAY, dayOffDay).integer(TAG_DAY_OFF_MONTH, dayOffMonth);
            case CMD_READ_CONFIG:
                if (sub != 0) throw new Refusal("unsupported configuration");
                for (int i = 0; i < nbOut; i++) out.record(REC_STATION, station(i));
                for (List<Tlv> p : programs.values()) out.record(REC_PROGRAM, copy(p));
                return out;
            case CMD_WRITE:
                write(sub, items);
                return out;
            case CMD_INPUTS:
                return inputs(sub, out);
            case CMD_SENSOR: {
                Sensor s = input(Tlv.intOf(items, Q_INPUT, -1));
                if (sub == 0) out.integer(TAG_IMMEDIATE_VALUE, s.value);
                return out;
            }
            case CMD_MANUAL:
                manual(sub, items);
                return out;
            case CMD_RADIO:
                // A relay base addresses itself or one of the LoRa controllers paired with it.
                if (sub == 0) {
                    String sn = Tlv.textOf(items, TAG_SN, "");
                    Controller child = air == null ? null : air.controller(sn);
                    if (!sn.equalsIgnoreCase(serial) && (child == null || !serial.equals(child.parent))) {
                        throw new Refusal("unknown device " + sn);
                    }
                    return out;
                }
                if (sub == 1) return out.text(TAG_RADIO, "communicating");
                if (sub == 2) return out;
                throw new Refusal("unsupported radio request " + sub);
            case CMD_LONG:
                switch (sub) {
                    case L_BOOTLOADER:
                        // The answer goes out, then the controller restarts in its bootloader.
                        dfu = true;
                        return out;
                    case L_PAIR: {
                        Controller relay = air == null ? null : air.controller(Tlv.textOf(items, TAG_SN, ""));
                        boolean paired = relay != null && Product.isRelayProduct(relay.type) && !relay.away();
                        if (paired) parent = relay.serial;
                        return out.bool(TAG_PAIRED, paired);
                    }
                    case L_UNPAIR: {
                        // The relay must hear it, unless the unpairing is forced.
                        boolean unpaired = parent != null && (reachesParent() || Tlv.intOf(items, Q_FORCED, 0) != 0);
                        if (unpaired) parent = null;
                        return out.bool(TAG_UNPAIRED, unpaired);
                    }
                    case L_TEST:
                        return out.bool(TAG_PING, reachesParent());
                    case L_CELLULAR_MAINTENANCE: {
                        int operation = Tlv.intOf(items, Q_OPERATION, -1);
                        if (operation != 0 && operation != 1 && operation != 3 && operation != 4 && operation != 6) {
                            throw new Refusal("unknown maintenance operation " + operation);
                        }
                        maintenance.add(operation);
                        return out;
                    }
                    default:
                        throw new Refusal("unsupported radio command");
                }
            default:
                throw new Refusal(String.format("unsupported command %02X", cmd));
        }
    }

    private boolean reachesParent() {
        Controller relay = parent == null || air == null ? null : air.controller(parent);
        return relay != null && !relay.away();
    }

    private static String text(List<Tlv> items, int tag) {
        String s = Tlv.textOf(items, tag, null);
        if (s == null || s.trim().isEmpty()) throw new Refusal("name missing");
        return s;
    }

    private static int code(List<Tlv> items) {
        int code = Tlv.intOf(items, TAG_KEY, -1);
        if (code < 0 || code > 9999999) throw new Refusal("code out of range");
        return code;
    }

    private void setClock(Tlv t) {
        if (t == null || t.value.length < 8) throw new Refusal("date missing");
        byte[] v = t.value;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(((v[0] & 0xFF) << 8) | (v[1] & 0xFF), (v[2] & 0xFF) - 1, v[3] & 0xFF, v[4] & 0xFF, v[5] & 0xFF, v[6] & 0xFF);
        clockMillis = c.getTimeInMillis();
        clockSetAt = SystemClock.elapsedRealtime();
        clockSet = true;
    }

    /** The controller's own clock, while set. */
    public long clock() {
        return clockSet ? clockMillis + SystemClock.elapsedRealtime() - clockSetAt : 0;
    }

    // ============================================================================================
    // Watering
    // ============================================================================================

    /** Drops the stations whose time is over; the next one starts where the previous ended. */
    void advance() {
        long now = SystemClock.elapsedRealtime();
        while (!queue.isEmpty()) {
            long end = runStart + queue.peek()[1] * 1000L;
            if (now < end) break;
            queue.poll();
            runStart = end;
        }
        if (queue.isEmpty()) {
            runningProgram = 0;
            manualRun = false;
        }
    }

    private Writer status(Writer out) {
        boolean running = !queue.isEmpty();
        long left = running ? runStart + queue.peek()[1] * 1000L - SystemClock.elapsedRealtime() : 0;
        out.integer(TAG_OFF_STATE, offState == 0 ? 1 : 0).integer(TAG_DELAY, offState >= 1 && offState <= 15 ? offState : 0)
                .integer(TAG_ORIGIN, running && manualRun ? 1 : 0).integer(TAG_RUNNING_PROGRAM, running ? runningProgram : 0)
                .integer(TAG_RUNNING_STATION, running ? queue.peek()[0] : 0).integer(TAG_REMAINING, (int) ((left + 59999) / 60000))
                .integer(TAG_SENSOR_ALERT, sensorAlert ? 1 : 0).integer(TAG_BATTERY, battery);
        // Always present, so that an answer with the clock set clears the app's clock alarm.
        return out.text(TAG_ALARM, clockSet ? "" : "heure");
    }

    private void start(int program) {
        runStart = SystemClock.elapsedRealtime();
        runningProgram = program;
        manualRun = true;
    }

    private void manual(int sub, List<Tlv> items) {
        switch (sub) {
            case M_ON:
                offState = 0;
                break;
            case M_OFF: {
                int days = Tlv.intOf(items, Q_DAYS, -1);
                if (!((days >= 0 && days <= 15) || days == 255)) throw new Refusal("off days out of range");
                offState = days;
                if (days != 0) queue.clear();
                break;
            }
            case M_STOP:
                queue.clear();
                advance();
                break;
            case M_RUN_STATION: {
                int station = Tlv.intOf(items, Q_STATION, 0);
                int seconds = Tlv.intOf(items, Q_DURATION, 0);
                if (station < 1 || station > nbOut) throw new Refusal("no station " + station);
                if (seconds <= 0) throw new Refusal("duration missing");
                queue.clear();
                queue.add(new int[]{station, seconds});
                start(0);
                break;
            }
            case M_RUN_ALL: {
                int seconds = Tlv.intOf(items, Q_DURATION, 0);
                if (seconds <= 0) throw new Refusal("duration missing");
                queue.clear();
                for (int s = 1; s <= nbOut; s++) queue.add(new int[]{s, seconds});
                start(0);
                break;
            }
            case M_RUN_PROGRAM: {
                int number = Tlv.intOf(items, Q_PROGRAM, 0);
                List<Tlv> p = programs.get(number - 1);
                if (p == null || number > programCount) throw new Refusal("no program " + number);
                int budget = Tlv.intOf(p, F_BUDGET, 100);
                int[] durations = Tlv.intsOf(p, F_DURATIONS);
                queue.clear();
                for (int s = 0; s < durations.length && s < nbOut; s++) {
                    int seconds = durations[s] * budget / 100;
                    if (seconds > 0) queue.add(new int[]{s + 1, seconds});
                }
                if (queue.isEmpty()) throw new Refusal("program " + number + " waters no station");
                start(number);
                break;
            }
            default:
                throw new Refusal("unsupported manual command " + sub);
        }
    }

    // ============================================================================================
    // Configuration
    // ============================================================================================

    private Writer station(int i) {
        return new Writer().integer(F_INDEX, i).text(F_NAME, stationNames[i]).integer(F_FLAGS, stationFlags[i]).integer(F_FLOW, stationFlow[i]);
    }

    private static Writer copy(List<Tlv> fields) {
        Writer w = new Writer();
        for (Tlv t : fields) w.raw(t.tag, t.value);
        return w;
    }

    private void write(int sub, List<Tlv> items) {
        switch (sub) {
            case W_CONFIGURATION:
                for (Tlv t : items) {
                    switch (t.tag) {
                        case TAG_TMV: tmv = t.asInt(); break;
                        case TAG_MONTH_WB: monthWB = t.asInts(); break;
                        case TAG_PROGRAMMATION_TYPE: programmationType = t.asInt(); break;
                        case TAG_DAY_OFF_DAY: dayOffDay = t.asInt(); break;
                        case TAG_DAY_OFF_MONTH: dayOffMonth = t.asInt(); break;
                        case REC_STATION: writeStation(t.children()); break;
                        case Q_COUNT: programCount = t.asInt(); break;
                        case REC_PROGRAM: {
                            List<Tlv> p = t.children();
                            programs.put(Tlv.intOf(p, F_INDEX, 0), p);
                            break;
                        }
                        default: break;
                    }
                }
                while (!programs.isEmpty() && programs.lastKey() >= programCount) programs.remove(programs.lastKey());
                break;
            case W_OUTPUT_NAME:
                for (Tlv t : items) if (t.tag == REC_STATION) writeStation(t.children());
                break;
            case W_INTERNET:
                webSrv = Tlv.intOf(items, TAG_WEB_SRV, webSrv);
                webUrl = Tlv.textOf(items, TAG_WEB_URL, webUrl);
                break;
            case W_INPUTS_CONFIGURATION:
                for (Tlv t : items) {
                    if (t.tag != REC_INPUT_CONFIG) continue;
                    List<Tlv> f = t.children();
                    Sensor s = input(Tlv.intOf(f, F_INDEX, -1));
                    s.name = Tlv.textOf(f, F_NAME, s.name);
                    s.type = Tlv.intOf(f, F_TYPE, s.type);
                    s.unit = Tlv.intOf(f, F_UNIT, s.unit);
                    s.interval = Tlv.intOf(f, F_INTERVAL, s.interval);
                    s.function = Tlv.textOf(f, F_FUNCTION, s.function);
                }
                break;
            case W_INPUTS_THRESHOLDS:
                for (Tlv t : items) {
                    List<Tlv> f = t.children();
                    if (t.tag == REC_INPUT_THRESHOLDS) {
                        Sensor s = input(Tlv.intOf(f, F_INDEX, -1));
                        s.low = Tlv.intOf(f, F_LOW, s.low);
                        s.high = Tlv.intOf(f, F_HIGH, s.high);
                    } else if (t.tag == REC_INPUT_OUTPUT) {
                        Sensor s = input(Tlv.intOf(f, F_INDEX, -1));
                        int o = Tlv.intOf(f, F_OUTPUT, -1);
                        int[] v = Tlv.intsOf(f, F_VALUES);
                        if (o < 0 || o >= nbOut || v.length < 8) throw new Refusal("bad output setting");
                        s.outputs[o] = v;
                    }
                }
                break;
            default:
                throw new Refusal("unsupported write " + sub);
        }
    }

    private void writeStation(List<Tlv> f) {
        int i = Tlv.intOf(f, F_INDEX, -1);
        if (i < 0 || i >= nbOut) throw new Refusal("no station " + (i + 1));
        stationNames[i] = Tlv.textOf(f, F_NAME, stationNames[i]);
        stationFlags[i] = Tlv.intOf(f, F_FLAGS, stationFlags[i]);
        stationFlow[i] = Tlv.intOf(f, F_FLOW, stationFlow[i]);
    }

    private Sensor input(int index) {
        if (index < 0 || index >= nbIn) throw new Refusal("no input " + (index + 1));
        return inputs[index];
    }

    private Writer inputs(int sub, Writer out) {
        for (int i = 0; i < nbIn; i++) {
            Sensor s = inputs[i];
            switch (sub) {
                case 0:
                    out.record(REC_INPUT_CONFIG, new Writer().integer(F_INDEX, i).text(F_NAME, s.name).integer(F_TYPE, s.type)
                            .integer(F_UNIT, s.unit).integer(F_INTERVAL, s.interval).text(F_FUNCTION, s.function));
                    break;
                case 1:
                    out.record(REC_INPUT_THRESHOLDS, new Writer().integer(F_INDEX, i).integer(F_LOW, s.low).integer(F_HIGH, s.high));
                    for (int o = 0; o < nbOut; o++) {
                        out.record(REC_INPUT_OUTPUT, new Writer().integer(F_INDEX, i).integer(F_OUTPUT, o).ints(F_VALUES, s.outputs[o]));
                    }
                    break;
                case 2:
                    out.record(REC_INPUT_ALERTS, new Writer().integer(F_INDEX, i).ints(F_VALUES, s.alerts));
                    break;
                case 3:
                    s.alerts = new int[nbOut];
                    break;
                default:
                    throw new Refusal("unsupported inputs command " + sub);
            }
        }
        return out;
    }
}
