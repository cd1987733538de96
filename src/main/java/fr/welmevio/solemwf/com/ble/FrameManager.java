/*
 * Turns product data into fragmented, checksummed Bluetooth request frames, and turns the
 * controller's notified answer frames back into one Android Bundle. Each public request method
 * chooses a command, a sub-command and a protocol generation, and often builds a TLV payload
 * through a Writer. frames() then adds the product's current Bluetooth key, and requestFrames
 * splits and seals the bytes. On the way back, getResultBundle joins the fragments of each answer,
 * and Tlv.parse splits them into items. Result then routes each item either through the static
 * KEYS table into one of three Bundles, or into a record decoder keyed by the record's index.
 * Frame, Writer and Tlv only work on bytes, while Result reads mProduct for the output count and
 * the battery conversion.
 */
package fr.welmevio.solemwf.com.ble;

import android.os.Bundle;

import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.LoRaWANData;
import fr.welmevio.solemwf.data_model.models.MasterValveProgram;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;
import fr.welmevio.solemwf.data_model.models.MasterValveWindow;
import fr.welmevio.solemwf.data_model.models.MistingData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Builds the Bluetooth frames of one product and decodes the controller's answers into the Bundle
 * that {@code Product.manageBleAnswer} reads. Every request method returns the frames of one
 * command, ready for {@code mRequests.addAll(...)}; BleManager writes them one by one.
 *
 * <h2>Request frame (app to controller), at most {@link #FRAME_MAX} bytes</h2>
 * <pre>
 *  [0] CMD    command code (0x83 and 0x89 are the slow commands BleManager waits 60 s for)
 *  [1] SUB    sub-command
 *  [2] FLAGS  bit 7 MORE: another fragment of this request follows and this one gets no answer
 *             (isResponseExpected is false); bits 0-6 fragment index
 *  [3] VER    protocol generation the frame was built for: 1 (legacy methods), 3, 5 or 6
 *  [4..7]     the product's Bluetooth key (security code), unsigned 32-bit big-endian
 *  [8] LEN    payload bytes in this fragment (at most FRAME_MAX - 10)
 *  [9..]      payload fragment
 *  [last]     XOR of all the bytes before it
 * </pre>
 * <h2>Answer frame (controller to app, notifications)</h2>
 * <pre>
 *  [0] CMD    echo of the request    [1] SUB  echo
 *  [2] FLAGS  bit 7 MORE: more answer frames follow (isLastAnswerForCommand is false); bits 0-6 index
 *  [3] STATUS 0 OK, 1 ERROR (TAG_ERROR texts become "erreurs"), 2 PROTOCOL (carries "software";
 *             checkAlert gives 5002), 3 LORA_BUSY (5020), 4 KEY (carries "bluetoothkey"; 5021)
 *  [4] LEN    [5..] payload fragment    [last] XOR of all the bytes before it
 * </pre>
 * The payload of a request or of an answer is the concatenation of its fragments, and is a list of
 * TLV items: [tag][length 0-255][value]. Integers are big-endian two's complement in 1 to 4 bytes,
 * booleans one byte, texts UTF-8, int lists 4 bytes per entry, MAC and EUI values raw bytes; a
 * record (tag 0x50-0x5F) holds a nested TLV list with the F_* field tags.
 *
 * <h2>Commands (CMD/SUB, request items, answer items)</h2>
 * <pre>
 *  01/0 identify, 01/1 identify with networking  -  / nom numeroserie software hardware adressemac
 *        [uuid ssid wifiSSID webSrv webURL parentSN, cellular and LoRaWAN items when the device has them]
 *  02 read code (not key-checked)  - / bluetoothkey      03 install name  nom [TMV] / -
 *  04 install end  bluetoothkey(new code) / -            05 enter install mode  - / -
 *  06 write name   nom / -                               07 write code  bluetoothkey / -
 *  08 set time  Q_DATETIME: year(2) month day hour minute second weekday(1=Monday) [V6: UTC offset
 *        in minutes, 2 bytes] / -                        09 misting mode  Q_MODE / -
 *  10/0 status  [Q_NBOUT] / statut: etat delai origine encourspgm encoursvoie dureerestante sonde
 *        batterie [rssi] [modebrumisation] and informations.alarme ("heure" while the clock is unset, else empty);
 *  10/1 lighting status (0x5F line records), 10/2 output status (0x5B), 10/3 master valve status
 *        (0x5C), 10/4 cellular status (powerState MCCMNC CSQ networkType batterie rssi)
 *  11/0 valve faults / defautsvoies   11/1 reset valve faults   12/0 read, 12/1 write powerSourceType
 *  20 characteristics / TMV monthWB programmationType calendarDayOffDay calendarDayOffMonth
 *  21/0 configuration [Q_NBOUT] / station records 0x51 + program records 0x50; 21/1 one-output
 *        (NR) configuration, 21/2 misting record 0x57, 21/3 lighting line records 0x58
 *  22/0 inputs configuration (0x52), 22/1 thresholds (0x53 + 0x5E), 22/2 alerts (0x54), 22/3 ack
 *  23/0 sensor value  Q_INPUT / immediateValue       23/1 reset sensor data  Q_INPUT / -
 *  24/0 network (webSrv webURL wifiSSID), 24/1 cellular configuration, 24/2 LoRaWAN keys, 24/3 hotspots
 *  30   manual, SUB = M_*: Q_STATION (1-based) Q_DURATION (s) Q_PROGRAM (1-based) Q_DAYS (0 on,
 *        1-15 days off, 255 off) Q_OUTPUT Q_PARAMS Q_MODE Q_NBOUT (legacy frames only) / -
 *  40/0 select child  numeroserie / -   40/1 radio state, 40/2 LoRa status / radio dialogTime
 *  83/x slow writes: 1 configuration (Q_COUNT, carac items, 0x51, 0x50), 2 NR configuration,
 *        3 misting, 4 output name, 5 inputs configuration, 6 thresholds, 7 master valve programs,
 *        8 lighting lines, 9 cellular configuration, 10 internet parameters, 11 Wi-Fi, 12 LoRa, 13 LoRaWAN
 *  89/x slow radio jobs: 1 pair numeroserie / paired, 2 unpair Q_FORCED / unpaired, 3 test / ping,
 *        4 inventory / device records 0x55, 5 post inventory Q_ADD numeroserie, 6 bootloader,
 *        7 scan hotspots, 8 cellular maintenance Q_OPERATION
 * </pre>
 * Every command is answered, also the bootloader; only the non-last fragments of a split request
 * get no answer. A controller in normal mode with a code checks KEY once per connection (a frame
 * with the right code opens it; identify and read-code never need it) and otherwise answers
 * STATUS 4 with its code; a frame whose VER is above the controller's major version gets STATUS 2. The "statut" values follow Utilitaires.setStatusIrrigation and are decimal texts
 * as the XML modules give them: etat 1 watering enabled / 0 stopped, delai the days of a stop
 * (0 until switched on), origine 1 for a manual run, encourspgm and encoursvoie 1-based (0 none),
 * dureerestante the minutes left, sonde 0/1, batterie a level 0-5 (also given as the int
 * "batteryVoltage"); defautsvoies is an int array of the 1-based stations in fault. Lighting line
 * records become "lightingStatus", a list of Bundles (index, state, origin, time in minutes).
 */
public class FrameManager {

    /** Largest frame written or notified; below the 185/247-byte MTUs that requestMtu(512) gives. */
    public static final int FRAME_MAX = 180;
    /**
     * Counts the request header bytes: CMD, SUB, FLAGS, VER, four key bytes and LEN. With the
     * trailing XOR byte, a 170-byte payload fragment fills FRAME_MAX exactly.
     */
    private static final int REQ_HEADER = 9;
    /**
     * Counts the answer header bytes: CMD, SUB, FLAGS, STATUS and LEN. With the XOR byte this
     * leaves 174 payload bytes per notification.
     */
    private static final int ANS_HEADER = 5;

    /**
     * Codes returned by checkAlert. ALERT_NONE covers OK, ERROR and unreadable answers alike, so a
     * refusal shows up only in getResultBundle's "erreurs".
     */
    public static final int ALERT_NONE = 5001;
    public static final int ALERT_PROTOCOL = 5002;
    public static final int ALERT_LORA_BUSY = 5020;
    public static final int ALERT_KEY = 5021;

    /**
     * Values of the answer STATUS byte. Result.answer treats ST_ERROR as a refusal and decodes
     * only its error texts; for every other status the items are decoded normally.
     */
    public static final int ST_OK = 0;
    public static final int ST_ERROR = 1;
    public static final int ST_PROTOCOL = 2;
    public static final int ST_LORA_BUSY = 3;
    public static final int ST_KEY = 4;

    // Commands
    public static final int CMD_IDENTIFY = 0x01;
    /**
     * Command codes go into byte 0 of a request and come back echoed in byte 0 of each answer.
     * Result.answer compares that echo with CMD_LONG and CMD_READ_NETWORK to recognise inventory
     * and hotspot answers.
     */
    public static final int CMD_INSTALL_CODE = 0x02;
    public static final int CMD_INSTALL_NAME = 0x03;
    public static final int CMD_INSTALL_END = 0x04;
    public static final int CMD_MODE_INSTALL = 0x05;
    public static final int CMD_WRITE_NAME = 0x06;
    public static final int CMD_WRITE_CODE = 0x07;
    public static final int CMD_SET_TIME = 0x08;
    public static final int CMD_MODE = 0x09;
    public static final int CMD_STATUS = 0x10;
    public static final int CMD_VALVE_STATUS = 0x11;
    public static final int CMD_POWER_SOURCE = 0x12;
    public static final int CMD_READ_CARAC = 0x20;
    public static final int CMD_READ_CONFIG = 0x21;
    public static final int CMD_INPUTS = 0x22;
    public static final int CMD_SENSOR = 0x23;
    public static final int CMD_READ_NETWORK = 0x24;
    public static final int CMD_MANUAL = 0x30;
    public static final int CMD_RADIO = 0x40;
    public static final int CMD_WRITE = 0x83;
    public static final int CMD_LONG = 0x89;

    // Manual sub-commands
    public static final int M_ON = 1;
    /**
     * Manual sub-commands are placed in SUB of a CMD_MANUAL frame by manual().
     */
    public static final int M_OFF = 2;
    public static final int M_STOP = 3;
    public static final int M_RUN_STATION = 4;
    public static final int M_RUN_ALL = 5;
    public static final int M_RUN_PROGRAM = 6;
    public static final int M_RUN_OUTPUTS = 7;
    public static final int M_MISTING = 8;
    public static final int M_MV_ON = 9;
    public static final int M_MV_OFF = 10;
    public static final int M_MV_STATION = 11;
    public static final int M_MV_STOP = 12;

    // Slow write sub-commands (CMD_WRITE)
    public static final int W_CONFIGURATION = 1;
    /**
     * Slow write sub-commands are placed in SUB of a CMD_WRITE frame; each names which kind of
     * data the payload carries.
     */
    public static final int W_CONFIGURATION_NR = 2;
    public static final int W_MISTING = 3;
    public static final int W_OUTPUT_NAME = 4;
    public static final int W_INPUTS_CONFIGURATION = 5;
    public static final int W_INPUTS_THRESHOLDS = 6;
    public static final int W_MASTER_VALVE = 7;
    public static final int W_LIGHTING = 8;
    public static final int W_CELLULAR = 9;
    public static final int W_INTERNET = 10;
    public static final int W_WIFI = 11;
    public static final int W_LORA = 12;
    public static final int W_LORAWAN = 13;

    // Slow radio sub-commands (CMD_LONG)
    public static final int L_PAIR = 1;
    /**
     * Result.answer checks for L_INVENTORY so that an inventory answer holding no device records
     * still yields an empty "devices" list.
     */
    public static final int L_UNPAIR = 2;
    public static final int L_TEST = 3;
    public static final int L_INVENTORY = 4;
    public static final int L_POST_INVENTORY = 5;
    public static final int L_BOOTLOADER = 6;
    public static final int L_SCAN_HOTSPOTS = 7;
    public static final int L_CELLULAR_MAINTENANCE = 8;

    // Item tags, "informations"
    public static final int TAG_NAME = 0x01;
    /**
     * Scalar item tags. The static KEYS table maps each one to a bundle key and a value type, and
     * most of them land in "informations".
     */
    public static final int TAG_SN = 0x02;
    public static final int TAG_SOFTWARE = 0x03;
    public static final int TAG_HARDWARE = 0x04;
    public static final int TAG_MAC = 0x05;
    public static final int TAG_MAC_BLE = 0x06;
    public static final int TAG_MAC_WIFI = 0x07;
    public static final int TAG_SSID = 0x08;
    public static final int TAG_UUID = 0x09;
    public static final int TAG_WIFI_SSID = 0x0A;
    public static final int TAG_WEB_SRV = 0x0B;
    public static final int TAG_WEB_URL = 0x0C;
    public static final int TAG_PARENT_SN = 0x0D;
    public static final int TAG_KEY = 0x0E;
    public static final int TAG_DIALOG_TIME = 0x0F;
    public static final int TAG_RADIO = 0x10;
    public static final int TAG_ALARM = 0x11;
    public static final int TAG_POWER_SOURCE = 0x12;
    public static final int TAG_IMMEDIATE_VALUE = 0x13;
    public static final int TAG_PAIRED = 0x14;
    public static final int TAG_UNPAIRED = 0x15;
    public static final int TAG_PING = 0x16;
    public static final int TAG_PHONE = 0x17;
    public static final int TAG_APN = 0x18;
    public static final int TAG_APN_USER = 0x19;
    public static final int TAG_APN_PASSWORD = 0x1A;
    public static final int TAG_AUTOMATIC_APN = 0x1B;
    public static final int TAG_ACTIVE_MODEM = 0x1C;
    public static final int TAG_POWER_MODE = 0x1D;
    public static final int TAG_WAKE_UP_INTERVAL = 0x1E;
    public static final int TAG_WAKE_UP_DURATION = 0x1F;
    public static final int TAG_PAIRING_MODE = 0x20;
    public static final int TAG_SCANNING_MODE = 0x21;
    public static final int TAG_SCANNING_TIME = 0x22;
    public static final int TAG_WAKE_UP_TIMES = 0x23;
    public static final int TAG_DEV_EUI = 0x24;
    public static final int TAG_HW_EUI = 0x25;
    public static final int TAG_APP_EUI = 0x26;
    public static final int TAG_APP_KEY = 0x27;
    public static final int TAG_APP_SKEY = 0x28;
    public static final int TAG_NWK_SKEY = 0x29;
    public static final int TAG_DEV_ADDRESS = 0x2A;
    // Top-level items
    public static final int TAG_TMV = 0x30;
    /**
     * These top-level items are decoded straight into the result Bundle rather than into a nested
     * one.
     */
    public static final int TAG_MONTH_WB = 0x31;
    public static final int TAG_PROGRAMMATION_TYPE = 0x32;
    public static final int TAG_DAY_OFF_DAY = 0x33;
    public static final int TAG_DAY_OFF_MONTH = 0x34;
    public static final int TAG_ACK = 0x35;
    // "statut" items
    public static final int TAG_OFF_STATE = 0x40;
    /**
     * These items are decoded into the "statut" Bundle; most of them as decimal text, so that they
     * read like the XML modules' values.
     */
    public static final int TAG_ORIGIN = 0x41;
    public static final int TAG_RUNNING_PROGRAM = 0x42;
    public static final int TAG_RUNNING_STATION = 0x43;
    public static final int TAG_REMAINING = 0x44;
    public static final int TAG_DELAY = 0x45;
    public static final int TAG_SENSOR_ALERT = 0x46;
    public static final int TAG_VALVE_FAULTS = 0x47;
    public static final int TAG_BATTERY = 0x48;
    public static final int TAG_RSSI = 0x49;
    public static final int TAG_MISTING_MODE = 0x4A;
    public static final int TAG_POWER_STATE = 0x4B;
    public static final int TAG_MCC_MNC = 0x4C;
    public static final int TAG_CSQ = 0x4D;
    public static final int TAG_NETWORK_TYPE = 0x4E;
    // Records
    public static final int REC_PROGRAM = 0x50;
    /**
     * Record tags carry a nested TLV list of F_* fields, which Result.item decodes. TAG_ERROR sits
     * in this range but holds plain text, and it is read only from refused answers.
     */
    public static final int REC_STATION = 0x51;
    public static final int REC_INPUT_CONFIG = 0x52;
    public static final int REC_INPUT_THRESHOLDS = 0x53;
    public static final int REC_INPUT_ALERTS = 0x54;
    public static final int REC_DEVICE = 0x55;
    public static final int REC_HOTSPOT = 0x56;
    public static final int REC_MISTING = 0x57;
    public static final int REC_LINE = 0x58;
    public static final int REC_AGRI_PROGRAM = 0x59;
    public static final int REC_MV_PROGRAM = 0x5A;
    public static final int REC_AGRI_STATUS = 0x5B;
    public static final int REC_MV_STATUS = 0x5C;
    public static final int TAG_ERROR = 0x5D;
    public static final int REC_INPUT_OUTPUT = 0x5E;
    public static final int REC_LINE_STATUS = 0x5F;
    // Request-only items
    public static final int Q_STATION = 0x60;
    /**
     * Request-only tags are absent from KEYS and from item's switch, so if one appears in an
     * answer it falls to the default branch and is dropped.
     */
    public static final int Q_DURATION = 0x61;
    public static final int Q_PROGRAM = 0x62;
    public static final int Q_DAYS = 0x63;
    public static final int Q_NBOUT = 0x64;
    public static final int Q_INPUT = 0x65;
    public static final int Q_OUTPUT = 0x66;
    public static final int Q_DATETIME = 0x67;
    public static final int Q_MODE = 0x68;
    public static final int Q_ADD = 0x69;
    public static final int Q_FORCED = 0x6A;
    public static final int Q_PASSWORD = 0x6B;
    public static final int Q_PARAMS = 0x6C;
    public static final int Q_COUNT = 0x6D;
    public static final int Q_OPERATION = 0x6E;
    public static final int Q_BATTERY = 0x6F;
    public static final int Q_LORAWAN = 0x70;
    public static final int Q_SECURITY = 0x71;
    public static final int Q_WEB_SITE = 0x72;
    public static final int Q_WEB_GID = 0x73;

    // Record fields
    public static final int F_INDEX = 0x01;
    /**
     * Field tags reuse numbers of the top-level tags; this causes no clash because they are only
     * looked up among a record's children.
     */
    public static final int F_NAME = 0x02;
    public static final int F_CYCLE = 0x03;
    public static final int F_DAYS = 0x04;
    public static final int F_PERIOD = 0x05;
    public static final int F_SYNCHRO = 0x06;
    public static final int F_BUDGET = 0x07;
    public static final int F_INTER = 0x08;
    public static final int F_STARTS = 0x09;
    public static final int F_DURATIONS = 0x0A;
    public static final int F_FLAGS = 0x0B;
    public static final int F_TYPE = 0x0C;
    public static final int F_UNIT = 0x0D;
    public static final int F_INTERVAL = 0x0E;
    public static final int F_LOW = 0x0F;
    public static final int F_HIGH = 0x10;
    public static final int F_OUTPUT = 0x11;
    public static final int F_VALUES = 0x12;
    public static final int F_STATE = 0x13;
    public static final int F_ORIGIN = 0x14;
    public static final int F_REMAIN = 0x15;
    public static final int F_SN = 0x16;
    public static final int F_DATE = 0x17;
    public static final int F_RSSI = 0x18;
    public static final int F_CHANNEL = 0x19;
    public static final int F_SECURITY = 0x1A;
    public static final int F_MAC = 0x1B;
    public static final int F_BATTERY = 0x1C;
    public static final int F_WINDOWS = 0x1D;
    public static final int F_FLOW = 0x1E;
    public static final int F_FUNCTION = 0x1F;

    /**
     * These values go into the VER byte. Besides that, time() appends the UTC offset when the
     * value is V6 or above.
     */
    private static final int V1 = 1;
    private static final int V3 = 3;
    private static final int V5 = 5;
    private static final int V6 = 6;

    /**
     * The product whose Bluetooth key is written into every request frame. Result also reads its
     * output count and battery conversion while decoding answers.
     */
    private final Product mProduct;

    public FrameManager(Product product) {
        mProduct = product;
    }

    // ============================================================================================
    // Identification and installation
    // ============================================================================================

    public ArrayList<byte[]> identification() { return frames(CMD_IDENTIFY, 0, V1, null); }

    /**
     * Identical to the V1 identify except for the VER byte, which lets a controller of each
     * generation accept the request.
     */
    public ArrayList<byte[]> identificationV3() { return frames(CMD_IDENTIFY, 0, V3, null); }

    public ArrayList<byte[]> identificationV5() { return frames(CMD_IDENTIFY, 0, V5, null); }

    public ArrayList<byte[]> identificationV6() { return frames(CMD_IDENTIFY, 0, V6, null); }

    /**
     * SUB 1 asks for the networking items in addition to the identity items, and uses the V6
     * generation only.
     */
    public ArrayList<byte[]> identificationWithNetworkingInformation() { return frames(CMD_IDENTIFY, 1, V6, null); }

    /**
     * The answer item TAG_KEY is decoded as the int "bluetoothkey" in "informations". The
     * controller does not check the key for this request, so a wrong key in the header does no
     * harm.
     */
    public ArrayList<byte[]> installCode() { return frames(CMD_INSTALL_CODE, 0, V1, null); }

    public ArrayList<byte[]> installCodeV5() { return frames(CMD_INSTALL_CODE, 0, V5, null); }

    /**
     * The name goes as UTF-8 text, which Writer.text cuts to 255 bytes; a null name is sent as
     * empty text.
     */
    public ArrayList<byte[]> installName(String name) { return frames(CMD_INSTALL_NAME, 0, V1, w().text(TAG_NAME, name)); }

    public ArrayList<byte[]> installNameV3(String name) { return frames(CMD_INSTALL_NAME, 0, V3, w().text(TAG_NAME, name)); }

    /** The V5 install also sets the master valve delay (seconds). */
    public ArrayList<byte[]> installNameV5(String name, int tempoMasterValve) {
        // TMV is encoded at its shortest signed width; for example 30 seconds takes one byte and
        // 300 seconds takes two.
        return frames(CMD_INSTALL_NAME, 0, V5, w().text(TAG_NAME, name).integer(TAG_TMV, tempoMasterValve));
    }

    public ArrayList<byte[]> installNameV6(String name) { return frames(CMD_INSTALL_NAME, 0, V6, w().text(TAG_NAME, name)); }

    /** Leaves install mode; the device takes the code given here as its new Bluetooth key. */
    public ArrayList<byte[]> installEnd(int newCode) { return frames(CMD_INSTALL_END, 0, V1, w().integer(TAG_KEY, newCode)); }

    /**
     * Same payload as installEnd, with only VER differing.
     */
    public ArrayList<byte[]> installEndV5(int newCode) { return frames(CMD_INSTALL_END, 0, V5, w().integer(TAG_KEY, newCode)); }

    /**
     * Carries no payload, so the request is a single 10-byte frame.
     */
    public ArrayList<byte[]> modeInstall() { return frames(CMD_MODE_INSTALL, 0, V1, null); }

    public ArrayList<byte[]> writeName(String name) { return frames(CMD_WRITE_NAME, 0, V1, w().text(TAG_NAME, name)); }

    public ArrayList<byte[]> writeNameV5(String name) { return frames(CMD_WRITE_NAME, 0, V5, w().text(TAG_NAME, name)); }

    public ArrayList<byte[]> writeNameV6(String name) { return frames(CMD_WRITE_NAME, 0, V6, w().text(TAG_NAME, name)); }

    /**
     * The new code is sent as the shortest signed integer that holds it; for example 1234 becomes
     * the two bytes 0x04 0xD2.
     */
    public ArrayList<byte[]> writeCodeV5(int newCode) { return frames(CMD_WRITE_CODE, 0, V5, w().integer(TAG_KEY, newCode)); }

    /**
     * The date and time are read from the phone's clock when the frames are built, so frames kept
     * for later carry that earlier moment.
     */
    public ArrayList<byte[]> setTime() { return time(V1); }

    public ArrayList<byte[]> setTimeV3() { return time(V3); }

    public ArrayList<byte[]> setTimeV5() { return time(V5); }

    /**
     * Only this generation's payload grows from 8 to 10 bytes, with the signed UTC offset at the
     * end.
     */
    public ArrayList<byte[]> setTimeV6() { return time(V6); }

    /** Switches a one-output controller between misting and irrigation. */
    public ArrayList<byte[]> mode(boolean misting) { return frames(CMD_MODE, 0, V1, w().integer(Q_MODE, misting ? 1 : 0)); }

    /**
     * The bootloader is started through the slow radio command, with no payload.
     */
    public ArrayList<byte[]> bootloader() { return frames(CMD_LONG, L_BOOTLOADER, V1, null); }

    public ArrayList<byte[]> bootloaderV5() { return frames(CMD_LONG, L_BOOTLOADER, V5, null); }

    // ============================================================================================
    // Status
    // ============================================================================================

    public ArrayList<byte[]> statusV5() { return frames(CMD_STATUS, 0, V5, null); }

    /**
     * The legacy status request tells the controller how many outputs to report.
     */
    public ArrayList<byte[]> status(int nbOut) { return frames(CMD_STATUS, 0, V1, w().integer(Q_NBOUT, nbOut)); }

    /**
     * The answer's REC_LINE_STATUS records are decoded into the "lightingStatus" list.
     */
    public ArrayList<byte[]> statusOL() { return frames(CMD_STATUS, 1, V1, null); }

    /**
     * The answer's REC_AGRI_STATUS records are decoded into the "agriculturalStatus" Parcelable.
     */
    public ArrayList<byte[]> outputStatusV5() { return frames(CMD_STATUS, 2, V5, null); }

    /**
     * The answer's REC_MV_STATUS records are decoded into the "masterValveStatus" Parcelable.
     */
    public ArrayList<byte[]> masterValveOutputStatus() { return frames(CMD_STATUS, 3, V6, null); }

    /**
     * The cellular status items (powerState, MCCMNC, CSQ, networkType) are decoded as ints into
     * "statut".
     */
    public ArrayList<byte[]> readCellularStatus() { return frames(CMD_STATUS, 4, V6, null); }

    /**
     * The answer's TAG_VALVE_FAULTS item becomes the int array "defautsvoies".
     */
    public ArrayList<byte[]> readValveStatus() { return frames(CMD_VALVE_STATUS, 0, V1, null); }

    public ArrayList<byte[]> readValveStatusV5() { return frames(CMD_VALVE_STATUS, 0, V5, null); }

    /**
     * SUB 1 clears the faults rather than reading them.
     */
    public ArrayList<byte[]> resetValveStatus() { return frames(CMD_VALVE_STATUS, 1, V1, null); }

    public ArrayList<byte[]> resetValveStatusV5() { return frames(CMD_VALVE_STATUS, 1, V5, null); }

    /**
     * The answer item is decoded as the int "powerSourceType" in "informations".
     */
    public ArrayList<byte[]> readPowerSourceType() { return frames(CMD_POWER_SOURCE, 0, V6, null); }

    public ArrayList<byte[]> writePowerSourceType(Product source) {
        // Sends the enum's int value, taken from the passed product rather than from mProduct;
        // only the key in the header comes from mProduct.
        return frames(CMD_POWER_SOURCE, 1, V6, w().integer(TAG_POWER_SOURCE, source.generalData.getPowerSourceType().getIntValue()));
    }

    // ============================================================================================
    // Configuration read and write
    // ============================================================================================

    public ArrayList<byte[]> readCarac() { return frames(CMD_READ_CARAC, 0, V5, null); }

    /**
     * The V5 request carries no output count. Its station and program records come back as
     * "outputs" and "programmes", listed in index order.
     */
    public ArrayList<byte[]> readConfigV5() { return frames(CMD_READ_CONFIG, 0, V5, null); }

    /**
     * The legacy read carries the output count, encoded the same way as in status(int).
     */
    public ArrayList<byte[]> readConfig_IP_IS(int nbOut) { return frames(CMD_READ_CONFIG, 0, V1, w().integer(Q_NBOUT, nbOut)); }

    /**
     * Same request as the legacy read, except for the VER byte.
     */
    public ArrayList<byte[]> readV3(int nbOut) { return frames(CMD_READ_CONFIG, 0, V3, w().integer(Q_NBOUT, nbOut)); }

    /**
     * SUB 1 reads the configuration of a one-output controller.
     */
    public ArrayList<byte[]> readNR() { return frames(CMD_READ_CONFIG, 1, V1, null); }

    /**
     * The answer's REC_MISTING record is decoded into the "brumisation" Parcelable.
     */
    public ArrayList<byte[]> readMistingNR() { return frames(CMD_READ_CONFIG, 2, V1, null); }

    /**
     * The answer's REC_LINE records are decoded into the "lignes" list.
     */
    public ArrayList<byte[]> readOL() { return frames(CMD_READ_CONFIG, 3, V1, null); }

    /**
     * Writes the characteristics, every station and the programs of {@code source} (the edited
     * cache). With a {@code reference} (the product as last read), programs equal to the
     * reference's are left out; the program count is always sent.
     */
    public ArrayList<byte[]> configurationV5(Product source, Product reference) {
        // No Q_NBOUT item is sent here, yet the station records and each program's durations still
        // stop at min(getNbOut(), 12).
        return frames(CMD_WRITE, W_CONFIGURATION, V5, irrigationConfiguration(source, reference, false));
    }

    /** Legacy whole configuration, carrying the output count. */
    public ArrayList<byte[]> configuration_IP_IS(Product source) {
        // With a null reference, every set program is sent, and Q_NBOUT heads the payload.
        return frames(CMD_WRITE, W_CONFIGURATION, V1, irrigationConfiguration(source, null, true));
    }

    /** One-output controller in irrigation mode. */
    public ArrayList<byte[]> configurationNR(Product source) {
        // The payload is built exactly like the legacy configuration; only the sub-command tells
        // the controller it is a one-output device.
        return frames(CMD_WRITE, W_CONFIGURATION_NR, V1, irrigationConfiguration(source, null, true));
    }

    /** One-output controller in misting mode. */
    public ArrayList<byte[]> configurationNR(MistingData misting) {
        // The payload holds a single misting record with no index field.
        return frames(CMD_WRITE, W_MISTING, V1, w().record(REC_MISTING, mistingRecord(misting)));
    }

    /** The output index is 0-based. */
    public ArrayList<byte[]> writeOutputNameV5(String name, int index) {
        // The 0-based F_INDEX is also what the decoder uses as the position in the "outputs" list.
        return frames(CMD_WRITE, W_OUTPUT_NAME, V5, w().record(REC_STATION, w().integer(F_INDEX, index).text(F_NAME, name)));
    }

    /**
     * Sends one REC_LINE record per line, indexed by array position. If lightingData is null the
     * payload is empty and a single 10-byte frame is sent.
     */
    public ArrayList<byte[]> toBinLightingProduct(Product source) {
        Writer items = w();
        if (source.lightingData != null) {
            for (int i = 0; i < source.lightingData.mLines.length; i++) {
                RelayLine line = source.lightingData.mLines[i];
                // F_FLAGS holds 1 for a random line, else 0, and F_TYPE holds the lighting mode's
                // int value; the REC_LINE decoder reads both fields back.
                items.record(REC_LINE, w().integer(F_INDEX, i).text(F_NAME, line.getName())
                        .integer(F_FLAGS, line.isRandom() ? 1 : 0).integer(F_TYPE, line.getMode().getIntValue()));
            }
        }
        // This write uses V1, while the master valve and input writes use V6.
        return frames(CMD_WRITE, W_LIGHTING, V1, items);
    }

    public ArrayList<byte[]> writeMasterValveProgram(Product source) {
        Writer items = w();
        if (source.masterValveData != null) {
            // The loop is bounded by both the output count and the program array, so programs past
            // getNbOut() are not sent.
            for (int i = 0; i < source.manufacturerData.getNbOut() && i < source.masterValveData.mPrograms.length; i++) {
                MasterValveProgram p = source.masterValveData.mPrograms[i];
                // A null program is skipped and the others keep their indices, so the decoder
                // fills the gap with a default program.
                if (p == null) continue;
                ArrayList<Integer> windows = new ArrayList<>();
                // One-element arrays receive the two values that getTime writes out.
                int[] from = new int[1];
                int[] upto = new int[1];
                for (MasterValveWindow window : p.mStartEnds) {
                    if (window == null) continue;
                    window.getTime(from, upto);
                    // Each window takes four ints: start, end, cycle and week days. The
                    // REC_MV_PROGRAM decoder reads them back in the same groups of four.
                    windows.add(from[0]);
                    windows.add(upto[0]);
                    windows.add(window.getCycle());
                    windows.add(window.getWeekDays());
                }
                items.record(REC_MV_PROGRAM, w().integer(F_INDEX, i).text(F_NAME, p.getName()).ints(F_WINDOWS, toArray(windows)));
            }
        }
        // If masterValveData is null the write is still sent, with an empty payload.
        return frames(CMD_WRITE, W_MASTER_VALVE, V6, items);
    }

    // ============================================================================================
    // Inputs and sensors
    // ============================================================================================

    public ArrayList<byte[]> readInputsConfiguration() { return frames(CMD_INPUTS, 0, V6, null); }

    /**
     * The answer carries REC_INPUT_THRESHOLDS records and REC_INPUT_OUTPUT records, and the
     * decoder merges both into the same Input by index.
     */
    public ArrayList<byte[]> readInputsThresholds() { return frames(CMD_INPUTS, 1, V6, null); }

    /**
     * The answer's REC_INPUT_ALERTS records hold one bit mask per output.
     */
    public ArrayList<byte[]> readInputsAlerts() { return frames(CMD_INPUTS, 2, V6, null); }

    /**
     * SUB 3 acknowledges the alerts; its answer may carry the "acquit" text.
     */
    public ArrayList<byte[]> ackInputsAlerts() { return frames(CMD_INPUTS, 3, V6, null); }

    /**
     * Name, sensor type, unit, interval and expression of each input of {@code source}; with a
     * {@code reference}, inputs whose configuration equals the reference's are left out.
     */
    public ArrayList<byte[]> writeInputsConfiguration(Product source, Product reference) {
        Writer items = w();
        // inputCount bounds the loop by both the inputs array and the product's input count.
        for (int i = 0; i < inputCount(source); i++) {
            Input in = source.inputsData.mInputs[i];
            // An input is left out only when the reference has an input at the same index with an
            // equal configuration. With no reference, no reference inputs, or an index past the
            // reference array, the input is sent.
            if (reference != null && reference.inputsData != null && i < reference.inputsData.mInputs.length
                    && !in.isConfigurationDifferent(reference.inputsData.mInputs[i])) continue;
            // Type and unit are sent as their enums' int values, and F_FUNCTION as text; these are
            // the fields REC_INPUT_CONFIG decoding restores.
            items.record(REC_INPUT_CONFIG, w().integer(F_INDEX, i).text(F_NAME, in.getName())
                    .integer(F_TYPE, in.getType().getIntValue()).integer(F_UNIT, in.getUnitType().getIntValue())
                    .integer(F_INTERVAL, in.getInterval()).text(F_FUNCTION, in.getFunction()));
        }
        // When every input is left out, no frames are returned at all, so addAll queues nothing
        // for this command.
        return items.size() == 0 ? new ArrayList<byte[]>() : frames(CMD_WRITE, W_INPUTS_CONFIGURATION, V6, items);
    }

    /** Raw thresholds of each input and its per-output settings (outputs below getNbOut). */
    public ArrayList<byte[]> writeInputsThresholds(Product source, Product reference) {
        Writer items = w();
        for (int i = 0; i < inputCount(source); i++) {
            Input in = source.inputsData.mInputs[i];
            // The comparison here uses isDifferent, not isConfigurationDifferent as the
            // configuration write does.
            if (reference != null && reference.inputsData != null && i < reference.inputsData.mInputs.length
                    && !in.isDifferent(reference.inputsData.mInputs[i])) continue;
            items.record(REC_INPUT_THRESHOLDS, w().integer(F_INDEX, i)
                    .integer(F_LOW, in.getLowThresholdRawValue()).integer(F_HIGH, in.getHighThresholdRawValue()));
            InputOutputSettings[] settings = in.getInputsOutputsSettings();
            // A kept input also sends one REC_INPUT_OUTPUT record per output setting, up to the
            // product's output count.
            for (int o = 0; o < settings.length && o < source.manufacturerData.getNbOut(); o++) {
                InputOutputSettings s = settings[o];
                // The eight values follow the order in which the decoder's REC_INPUT_OUTPUT branch
                // reads back v[0] to v[7], so changing this order breaks the read-back.
                items.record(REC_INPUT_OUTPUT, w().integer(F_INDEX, i).integer(F_OUTPUT, o).ints(F_VALUES, new int[]{
                        s.getOutputLowRawValue(), s.getOutputLowRawValueAction(), s.getOutputNominalRawValue(),
                        s.getOutputSettlingTimeOn(), s.getOutputSettlingTimeOff(), s.getOutputLeakAlertVolumeRawValue(),
                        s.getOutputHighRawValue(), s.getOutputHighRawValueAction()}));
            }
        }
        // As with the configuration write, no frames are returned when nothing differs.
        return items.size() == 0 ? new ArrayList<byte[]>() : frames(CMD_WRITE, W_INPUTS_THRESHOLDS, V6, items);
    }

    /** The input index is 0-based. */
    public ArrayList<byte[]> readSensorValue(int input) { return frames(CMD_SENSOR, 0, V6, w().integer(Q_INPUT, input)); }

    /**
     * The input index goes in the same Q_INPUT item as readSensorValue, and SUB 1 selects the
     * reset.
     */
    public ArrayList<byte[]> resetSensorData(int input) { return frames(CMD_SENSOR, 1, V6, w().integer(Q_INPUT, input)); }

    // ============================================================================================
    // Manual commands
    // ============================================================================================

    /** Automatic watering on. */
    public ArrayList<byte[]> manualOnV5() { return manual(M_ON, V5, w()); }

    /** One output (1-based) back to automatic. */
    public ArrayList<byte[]> manualOnV5(int output) { return manual(M_ON, V5, w().integer(Q_OUTPUT, output)); }

    /**
     * The legacy form carries the output count instead of an output number.
     */
    public ArrayList<byte[]> manualOn(int nbOut) { return manual(M_ON, V1, w().integer(Q_NBOUT, nbOut)); }

    /** Watering off: 0 on, 1-15 days off (rain delay), 255 off until switched on. */
    public ArrayList<byte[]> manualOffV5(int days) { return manual(M_OFF, V5, w().integer(Q_DAYS, days)); }

    /** One output (1-based) off for the given value (days or minutes, as the family counts). */
    public ArrayList<byte[]> manualOffV5(int output, int value) {
        // Two items go in this order: the 1-based output, then the value under Q_DAYS.
        return manual(M_OFF, V5, w().integer(Q_OUTPUT, output).integer(Q_DAYS, value));
    }

    /**
     * The legacy form sends the days and the output count together.
     */
    public ArrayList<byte[]> manualOff(int days, int nbOut) { return manual(M_OFF, V1, w().integer(Q_DAYS, days).integer(Q_NBOUT, nbOut)); }

    /**
     * With no payload the whole controller stops; the overload below stops one output.
     */
    public ArrayList<byte[]> manualStopV5() { return manual(M_STOP, V5, w()); }

    public ArrayList<byte[]> manualStopV5(int output) { return manual(M_STOP, V5, w().integer(Q_OUTPUT, output)); }

    /**
     * Legacy stop, which carries the output count.
     */
    public ArrayList<byte[]> manualStop(int nbOut) { return manual(M_STOP, V1, w().integer(Q_NBOUT, nbOut)); }

    /** Runs one station (1-based) for the given seconds. */
    public ArrayList<byte[]> testValvesV5(int station, int seconds) {
        // V5 uses 1-based stations and seconds; for example station 3 for 90 s sends Q_STATION 3
        // and Q_DURATION 90.
        return manual(M_RUN_STATION, V5, w().integer(Q_STATION, station).integer(Q_DURATION, seconds));
    }

    /** Agricultural outputs run with four family-specific parameters (output, day, mode, time). */
    public ArrayList<byte[]> testValvesV5(int p1, int p2, int p3, int p4) {
        // The four parameters are packed as 16 bytes into one Q_PARAMS item, in the order given.
        return manual(M_RUN_OUTPUTS, V5, w().ints(Q_PARAMS, new int[]{p1, p2, p3, p4}));
    }

    /** Legacy run of one station: 0-based index, minutes. */
    public ArrayList<byte[]> manualRunValve(int valve, int minutes, int nbOut) {
        // Converts to the wire's 1-based station and seconds. For example, valve 2 for 5 minutes
        // sends Q_STATION 3 and Q_DURATION 300.
        return manual(M_RUN_STATION, V1, w().integer(Q_STATION, valve + 1).integer(Q_DURATION, minutes * 60).integer(Q_NBOUT, nbOut));
    }

    /** Try-me run of one station for one minute. */
    public ArrayList<byte[]> manualRunValve(int valve) {
        // Uses the output count of the product this manager was built for.
        return manualRunValve(valve, 1, mProduct.manufacturerData.getNbOut());
    }

    /** Runs every station in turn, each for the given seconds. */
    public ArrayList<byte[]> manualRunValvesV5(int seconds) { return manual(M_RUN_ALL, V5, w().integer(Q_DURATION, seconds)); }

    /** Legacy run of every station, minutes each. */
    public ArrayList<byte[]> manualRunValves(int minutes, int nbOut) {
        // Minutes become seconds; for example 10 minutes sends 600, which takes two bytes.
        return manual(M_RUN_ALL, V1, w().integer(Q_DURATION, minutes * 60).integer(Q_NBOUT, nbOut));
    }

    /** Runs a program, 1-based. */
    public ArrayList<byte[]> manualRunProgramV5(int program) { return manual(M_RUN_PROGRAM, V5, w().integer(Q_PROGRAM, program)); }

    /** Legacy program run: 0-based program. */
    public ArrayList<byte[]> manualRunProgram(int program, int nbOut) {
        // The 0-based program becomes 1-based; for example program 0 sends Q_PROGRAM 1.
        return manual(M_RUN_PROGRAM, V1, w().integer(Q_PROGRAM, program + 1).integer(Q_NBOUT, nbOut));
    }

    /**
     * The misting command value goes as an integer under Q_MODE.
     */
    public ArrayList<byte[]> manualMisting(int command) { return manual(M_MISTING, V1, w().integer(Q_MODE, command)); }

    /**
     * The master valve manual commands (on, off, station, stop) are V6 only.
     */
    public ArrayList<byte[]> manualMasterValveOn(int station) { return manual(M_MV_ON, V6, w().integer(Q_STATION, station)); }

    public ArrayList<byte[]> manualMasterValveOff(int station, int value) {
        // Same item layout as the V5 output off: the station first, then the value under Q_DAYS.
        return manual(M_MV_OFF, V6, w().integer(Q_STATION, station).integer(Q_DAYS, value));
    }

    public ArrayList<byte[]> manualMasterValveStation(int p1, int p2, int p3, int p4) {
        // Four parameters packed into one Q_PARAMS item, as in the agricultural output run.
        return manual(M_MV_STATION, V6, w().ints(Q_PARAMS, new int[]{p1, p2, p3, p4}));
    }

    /**
     * Stops the master valve for the given station.
     */
    public ArrayList<byte[]> manualMasterValveStop(int station) { return manual(M_MV_STOP, V6, w().integer(Q_STATION, station)); }

    // ============================================================================================
    // Radio (LoRa), cellular and network
    // ============================================================================================

    /** Addresses the frames that follow to {@code product}, reached through its parent gateway. */
    public ArrayList<byte[]> selectDevice(Product product) {
        // The serial number is sent as text under TAG_SN.
        return frames(CMD_RADIO, 0, V6, w().text(TAG_SN, product.manufacturerData.getSN()));
    }

    /**
     * The answer's TAG_RADIO and TAG_DIALOG_TIME texts are decoded into "informations".
     */
    public ArrayList<byte[]> getRadio() { return frames(CMD_RADIO, 1, V6, null); }

    /**
     * SUB 2 reads the LoRa status instead of the radio state.
     */
    public ArrayList<byte[]> getLoraStatus() { return frames(CMD_RADIO, 2, V6, null); }

    /**
     * The answer's TAG_PAIRED item becomes the boolean "paired".
     */
    public ArrayList<byte[]> loraPairing(String serialNumber) { return frames(CMD_LONG, L_PAIR, V6, w().text(TAG_SN, serialNumber)); }

    /**
     * The forced flag goes as a single byte; the answer's TAG_UNPAIRED item becomes the boolean
     * "unpaired".
     */
    public ArrayList<byte[]> loraUnpairing(boolean forced) { return frames(CMD_LONG, L_UNPAIR, V6, w().bool(Q_FORCED, forced)); }

    /**
     * The answer's TAG_PING item becomes the boolean "ping".
     */
    public ArrayList<byte[]> testLora() { return frames(CMD_LONG, L_TEST, V6, null); }

    /**
     * The answer's REC_DEVICE records are decoded into "devices", a list of Bundles, which is
     * present even when the list is empty.
     */
    public ArrayList<byte[]> getInventory() { return frames(CMD_LONG, L_INVENTORY, V6, null); }

    /** Adds ({@code add}) or removes a child from the gateway's inventory. */
    public ArrayList<byte[]> postInventory(boolean add, String serialNumber) {
        // The add flag goes first as one byte, then the serial number as text.
        return frames(CMD_LONG, L_POST_INVENTORY, V6, w().bool(Q_ADD, add).text(TAG_SN, serialNumber));
    }

    public ArrayList<byte[]> writeLoRaConfiguration(boolean loRaWAN, boolean battery, Product source) {
        // A null source falls back to the product this manager was built for.
        Product p = source != null ? source : mProduct;
        return frames(CMD_WRITE, W_LORA, V6, w().bool(Q_LORAWAN, loRaWAN).bool(Q_BATTERY, battery)
                .integer(TAG_WAKE_UP_INTERVAL, p.communicationData.getLoraWakeUpInterval())
                .integer(TAG_WAKE_UP_DURATION, p.communicationData.getLoraWakeUpDuration()));
    }

    /**
     * The answer's LoRaWAN items are decoded as uppercase hex texts under the "loRaWAN-" keys.
     */
    public ArrayList<byte[]> readLoRaWANConfiguration() { return frames(CMD_READ_NETWORK, 2, V6, null); }

    public ArrayList<byte[]> writeLoRaWANConfiguration(LoRaWANData data) {
        // Each hex text is converted to raw bytes after non-hex characters are stripped; a null
        // value is sent as an empty item.
        return frames(CMD_WRITE, W_LORAWAN, V6, w().hex(TAG_DEV_EUI, data.getLoRaWAN_devEUI()).hex(TAG_APP_EUI, data.getLoRaWAN_appEUI())
                .hex(TAG_APP_KEY, data.getLoRaWAN_appKey()).hex(TAG_APP_SKEY, data.getLoRaWAN_appSKey())
                .hex(TAG_NWK_SKEY, data.getLoRaWAN_nwkSKey()).hex(TAG_DEV_ADDRESS, data.getLoRaWAN_devAddress()));
    }

    /**
     * The answer's APN, modem and wake-up items are decoded into "informations".
     */
    public ArrayList<byte[]> readCellularConfiguration() { return frames(CMD_READ_NETWORK, 1, V6, null); }

    public ArrayList<byte[]> writeCellularConfiguration(Product source) {
        // The wake-up times are copied into an int array, of which Writer.ints keeps at most 63
        // entries.
        return frames(CMD_WRITE, W_CELLULAR, V6, w().text(TAG_APN, source.communicationData.getApn())
                .text(TAG_APN_USER, source.communicationData.getApnUsername())
                .text(TAG_APN_PASSWORD, source.communicationData.getApnPassword())
                .bool(TAG_AUTOMATIC_APN, source.communicationData.isAutomaticAPN())
                .bool(TAG_ACTIVE_MODEM, source.communicationData.isActiveModem())
                .integer(TAG_POWER_MODE, source.generalData.getPowerMode())
                .integer(TAG_WAKE_UP_INTERVAL, source.communicationData.getLoraWakeUpInterval())
                .integer(TAG_WAKE_UP_DURATION, source.communicationData.getLoraWakeUpDuration())
                .ints(TAG_WAKE_UP_TIMES, toArray(new ArrayList<>(source.communicationData.getWakeUpTimes()))));
    }

    public ArrayList<byte[]> cellularMaintenance(int operation) {
        // The operation code goes as an integer under Q_OPERATION in the slow radio command.
        return frames(CMD_LONG, L_CELLULAR_MAINTENANCE, V6, w().integer(Q_OPERATION, operation));
    }

    /**
     * The answer's webSrv, webURL and wifiSSID items are decoded into "informations", with webSrv
     * as decimal text.
     */
    public ArrayList<byte[]> readNetworkConfiguration() { return frames(CMD_READ_NETWORK, 0, V6, null); }

    public ArrayList<byte[]> writeInternetParams(GeneralData params) {
        // webSrv is sent as an integer, while the other three values go as UTF-8 text.
        return frames(CMD_WRITE, W_INTERNET, V6, w().integer(TAG_WEB_SRV, params.getWebSrv()).text(TAG_WEB_URL, params.getWebURL())
                .text(Q_WEB_SITE, params.getWebSite()).text(Q_WEB_GID, params.getWebGID()));
    }

    /**
     * Starts the hotspot scan as a slow radio job with no payload.
     */
    public ArrayList<byte[]> scanHotspots() { return frames(CMD_LONG, L_SCAN_HOTSPOTS, V6, null); }

    /**
     * The answer's REC_HOTSPOT records become "hotspots". hasHotspots is keyed on
     * CMD_READ_NETWORK/3, so an empty list is still returned.
     */
    public ArrayList<byte[]> getHotspots() { return frames(CMD_READ_NETWORK, 3, V6, null); }

    public ArrayList<byte[]> writeWiFiConfig(String name, Hotspot hotspot, String password) {
        // A null hotspot sends empty SSID and security texts, and a null password is sent as empty
        // text by Writer.text.
        return frames(CMD_WRITE, W_WIFI, V6, w().text(TAG_NAME, name).text(TAG_WIFI_SSID, hotspot != null ? hotspot.mSSID : "")
                .text(Q_SECURITY, hotspot != null ? hotspot.mSecurite : "").text(Q_PASSWORD, password));
    }

    // ============================================================================================
    // Answers
    // ============================================================================================

    /** False only for a fragment that another fragment of the same request follows. */
    public boolean isResponseExpected(byte[] frame) {
        // Bit 7 of FLAGS is MORE; for example, flags 0x81 mark fragment 1 with more to follow, so
        // no answer is expected. A null frame or one too short to have FLAGS counts as expecting
        // an answer.
        return frame == null || frame.length < 3 || (frame[2] & 0x80) == 0;
    }

    /** True for the last (or only) notification of an answer. */
    public boolean isLastAnswerForCommand(byte[] frame) {
        // Uses the same bit test on answer frames. A null frame or one too short to have FLAGS is
        // treated as the last answer.
        return frame == null || frame.length < 3 || (frame[2] & 0x80) == 0;
    }

    /** The alert carried by the answer frames of one command, or 5001 when there is none. */
    public int checkAlert(ArrayList<byte[]> answers) {
        // The first valid frame with status 2, 3 or 4 decides the result. OK and ERROR frames fall
        // through, and frames that fail validation are skipped rather than reported.
        for (byte[] bytes : answers) {
            Frame f = Frame.answer(bytes);
            if (!f.valid) continue;
            switch (f.code) {
                case ST_PROTOCOL: return ALERT_PROTOCOL;
                case ST_LORA_BUSY: return ALERT_LORA_BUSY;
                case ST_KEY: return ALERT_KEY;
                default: break;
            }
        }
        return ALERT_NONE;
    }

    /**
     * Joins the fragments of each answer and decodes every item into one Bundle: "informations",
     * "statut", the top-level items, the record lists, and "erreurs" when an answer failed.
     */
    public Bundle getResultBundle(ArrayList<byte[]> answers) {
        Result r = new Result();
        // Buffer that collects the payload fragments of the answer in progress.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Header of the answer's first fragment. Its cmd, sub and status stand for the whole
        // joined answer.
        Frame first = null;
        for (byte[] bytes : answers) {
            Frame f = Frame.answer(bytes);
            // An invalid frame adds an error, which makes toBundle return only the error list. Its
            // bytes are not appended to the payload.
            if (!f.valid) {
                r.error("invalid frame");
                continue;
            }
            if (first == null) first = f;
            payload.write(f.payload, 0, f.payload.length);
            // A frame without MORE closes the answer. For example, frames flagged 0x80, 0x81 and
            // 0x02 join into one payload that is decoded once.
            if (!f.more) {
                r.answer(first, payload.toByteArray());
                payload.reset();
                first = null;
            }
        }
        // An answer whose last fragment never arrived is still decoded from the fragments
        // received.
        if (first != null) r.answer(first, payload.toByteArray());
        return r.toBundle();
    }

    // ============================================================================================
    // Building helpers
    // ============================================================================================

    private static Writer w() { return new Writer(); }

    private ArrayList<byte[]> frames(int cmd, int sub, int ver, Writer items) {
        // The key is read from the product at build time, so frames built before a code change
        // still carry the old key. A null Writer gives an empty payload and a single frame.
        return requestFrames(cmd, sub, ver, mProduct.generalData.getBluetoothKey(), items == null ? new byte[0] : items.toByteArray());
    }

    /**
     * Every manual request shares CMD_MANUAL and differs only in sub-command, generation and
     * items.
     */
    private ArrayList<byte[]> manual(int sub, int ver, Writer items) { return frames(CMD_MANUAL, sub, ver, items); }

    private ArrayList<byte[]> time(int ver) {
        Calendar c = Calendar.getInstance();
        // Calendar counts Sunday as 1 through Saturday as 7, while the wire counts Monday as 1
        // through Sunday as 7. For example, Monday (2) gives (7 % 7) + 1 = 1, and Sunday (1) gives
        // (6 % 7) + 1 = 7.
        int weekday = ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The year goes in two big-endian bytes, high byte first.
        b.write(c.get(Calendar.YEAR) >> 8);
        b.write(c.get(Calendar.YEAR) & 0xFF);
        // Calendar months are 0-based, while the wire uses 1 to 12.
        b.write(c.get(Calendar.MONTH) + 1);
        b.write(c.get(Calendar.DAY_OF_MONTH));
        b.write(c.get(Calendar.HOUR_OF_DAY));
        b.write(c.get(Calendar.MINUTE));
        b.write(c.get(Calendar.SECOND));
        b.write(weekday);
        if (ver >= V6) {
            // The offset is in minutes and includes daylight saving at this instant. For example,
            // +60 is written as 0x00 0x3C and -300 as 0xFE 0xD4.
            int offset = TimeZone.getDefault().getOffset(c.getTimeInMillis()) / 60000;
            b.write((offset >> 8) & 0xFF);
            b.write(offset & 0xFF);
        }
        // The fields go as one raw Q_DATETIME item of 8 or 10 bytes, not as separate integer
        // items.
        return frames(CMD_SET_TIME, 0, ver, w().raw(Q_DATETIME, b.toByteArray()));
    }

    private static Writer irrigationConfiguration(Product source, Product reference, boolean withNbOut) {
        Writer items = w();
        // Capped at 12, which bounds both the station records and each program's duration list.
        int nbOut = Math.min(source.manufacturerData.getNbOut(), 12);
        if (withNbOut) items.integer(Q_NBOUT, nbOut);
        IrrigationData data = source.irrigationData;
        if (data != null) {
            // These characteristics go only when irrigation data exists; monthWB goes as an int
            // array of 4 bytes per month value.
            items.integer(TAG_TMV, data.mTempoMasterValve).ints(TAG_MONTH_WB, data.mMonthWB)
                    .integer(TAG_PROGRAMMATION_TYPE, data.mProgrammationType)
                    .integer(TAG_DAY_OFF_DAY, data.mCalendarDayOffDay).integer(TAG_DAY_OFF_MONTH, data.mCalendarDayOffMonth);
        }
        if (source.outputs != null) {
            // The loop is bounded by both the capped output count and the size of the outputs
            // list.
            for (int i = 0; i < nbOut && i < source.outputs.size(); i++) {
                Output o = source.outputs.get(i);
                // F_FLAGS holds bit 0 for the master valve and bit 1 for the sensor. Flow goes in
                // hundredths, so 2.5 becomes 250, which the decoder divides by 100 again.
                items.record(REC_STATION, w().integer(F_INDEX, i).text(F_NAME, o.getName())
                        .integer(F_FLAGS, (o.getUseMasterValve() ? 1 : 0) | (o.getUseSensor() ? 2 : 0))
                        .integer(F_FLOW, (int) Math.round(o.getFlowrate() * 100)));
            }
        }
        if (data != null) {
            // The first count slots of mPrograms are read as the set programs.
            int count = data.numberOfSettedWateringPrograms();
            // Q_COUNT is sent even when the reference leaves every program out, so the controller
            // still learns how many programs are set.
            items.integer(Q_COUNT, count);
            for (int i = 0; i < count; i++) {
                IrrigationProgram p = data.mPrograms[i];
                // A program equal to the reference's program at the same index is skipped. With no
                // reference, or no reference irrigation data, every set program is sent.
                if (reference != null && reference.irrigationData != null && !p.isDifferent(reference.irrigationData.mPrograms[i])) continue;
                items.record(REC_PROGRAM, programRecord(i, p, nbOut));
            }
        }
        return items;
    }

    private static Writer programRecord(int index, IrrigationProgram p, int nbOut) {
        // One int per start time the program reports, each sent as 4 bytes.
        int[] starts = new int[p.getNbStartTimes()];
        for (int i = 0; i < starts.length; i++) starts[i] = p.getStartTimeAtIndex(i);
        // One duration per output up to nbOut, whatever the program holds beyond that.
        int[] durations = new int[nbOut];
        for (int i = 0; i < nbOut; i++) durations[i] = p.getDureeStation(i);
        // F_SYNCHRO is sent for every cycle, but the decoder reads it back only for a periodic
        // cycle.
        return w().integer(F_INDEX, index).integer(F_CYCLE, p.getCycle()).integer(F_DAYS, p.getWeekDays())
                .integer(F_PERIOD, p.getPeriodLength()).integer(F_SYNCHRO, p.getSynchroDay())
                .integer(F_BUDGET, p.getWaterBudget()).integer(F_INTER, p.getTimeInterStation())
                .ints(F_STARTS, starts).ints(F_DURATIONS, durations).text(F_NAME, p.getName());
    }

    private static Writer mistingRecord(MistingData m) {
        ArrayList<Integer> windows = new ArrayList<>();
        for (int i = 0; i < m.mStartEnds.length; i++) {
            // Reset windows are left out. The decoder fills the slots from the first one in order,
            // so the kept windows come back packed at the start.
            if (m.mStartEnds[i].isReset()) continue;
            windows.add(m.mStartEnds[i].getFromTime());
            windows.add(m.mStartEnds[i].getUptoTime());
        }
        // F_FLAGS holds 1 when misting and 0 otherwise. The windows go as start and end pairs
        // under F_WINDOWS.
        return w().integer(F_FLAGS, m.isMisting() ? 1 : 0).integer(F_STATE, m.getMistingState()).integer(F_PERIOD, m.getSpan())
                .integer(F_INTERVAL, m.getInterval()).integer(F_DAYS, m.getRunningDays()).ints(F_WINDOWS, toArray(windows));
    }

    private static int inputCount(Product source) {
        // With no inputs data the count is 0, so the input writes return no frames.
        if (source.inputsData == null) return 0;
        // Bounded by both the array length and the product's input count.
        return Math.min(source.inputsData.mInputs.length, source.manufacturerData.getNbIn());
    }

    private static int[] toArray(List<Integer> list) {
        // Unboxes each entry into a new array of the same length.
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    // ============================================================================================
    // Frame codec shared with the controller stand-in (pure byte work, no product data)
    // ============================================================================================

    /** Splits a request payload into frames of at most FRAME_MAX bytes. */
    public static ArrayList<byte[]> requestFrames(int cmd, int sub, int ver, int key, byte[] payload) {
        ArrayList<byte[]> list = new ArrayList<>();
        // Each request frame holds 170 payload bytes.
        int chunk = FRAME_MAX - REQ_HEADER - 1;
        int offset = 0;
        int index = 0;
        // The do-while builds at least one frame, so an empty payload still gives a single 10-byte
        // frame.
        do {
            int n = Math.min(chunk, payload.length - offset);
            // MORE is set on every fragment but the last. For example, a 400-byte payload gives
            // 170, 170 and 60 bytes with flags 0x80, 0x81 and 0x02.
            boolean more = offset + n < payload.length;
            byte[] f = new byte[REQ_HEADER + n + 1];
            f[0] = (byte) cmd;
            f[1] = (byte) sub;
            // The index wraps at 128 through the 0x7F mask; getResultBundle joins fragments in
            // arrival order and does not read the index.
            f[2] = (byte) ((more ? 0x80 : 0) | (index & 0x7F));
            f[3] = (byte) ver;
            // The key is written big-endian; each cast keeps the low 8 bits of the shifted value.
            f[4] = (byte) (key >> 24);
            f[5] = (byte) (key >> 16);
            f[6] = (byte) (key >> 8);
            f[7] = (byte) key;
            // n is at most 170, so it fits one byte, and Frame reads it back unsigned.
            f[8] = (byte) n;
            System.arraycopy(payload, offset, f, REQ_HEADER, n);
            // The checksum covers every byte before it, header included.
            f[f.length - 1] = xor(f, f.length - 1);
            list.add(f);
            offset += n;
            index++;
        } while (offset < payload.length);
        return list;
    }

    /** Splits an answer payload into notification frames of at most FRAME_MAX bytes. */
    public static ArrayList<byte[]> answerFrames(int cmd, int sub, int status, byte[] payload) {
        ArrayList<byte[]> list = new ArrayList<>();
        // Each answer frame holds 174 payload bytes; the splitting otherwise works as in
        // requestFrames.
        int chunk = FRAME_MAX - ANS_HEADER - 1;
        int offset = 0;
        int index = 0;
        do {
            int n = Math.min(chunk, payload.length - offset);
            boolean more = offset + n < payload.length;
            byte[] f = new byte[ANS_HEADER + n + 1];
            f[0] = (byte) cmd;
            f[1] = (byte) sub;
            f[2] = (byte) ((more ? 0x80 : 0) | (index & 0x7F));
            // The STATUS byte takes the place of the request's VER, and the four key bytes are
            // absent.
            f[3] = (byte) status;
            f[4] = (byte) n;
            System.arraycopy(payload, offset, f, ANS_HEADER, n);
            f[f.length - 1] = xor(f, f.length - 1);
            list.add(f);
            offset += n;
            index++;
        } while (offset < payload.length);
        return list;
    }

    /**
     * XORs the first length bytes. Frame recomputes this value and compares it with the last byte,
     * so any single changed byte fails the check.
     */
    private static byte xor(byte[] b, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) x ^= b[i];
        return x;
    }

    /** One parsed frame: header fields and its payload fragment; {@code code} is VER or STATUS. */
    public static final class Frame {
        public final boolean valid;
        public final int cmd;
        public final int sub;
        public final boolean more;
        public final int index;
        /**
         * Holds VER for a request frame and STATUS for an answer frame.
         */
        public final int code;
        public final int key;
        public final byte[] payload;

        private Frame(byte[] b, int header, boolean request) {
            // A frame is valid only if it is long enough for header plus checksum, its LEN equals
            // the bytes between header and checksum, and the XOR matches. For example, a 10-byte
            // answer must carry LEN 4.
            boolean ok = b != null && b.length >= header + 1 && (b[header - 1] & 0xFF) == b.length - header - 1
                    && xor(b, b.length - 1) == b[b.length - 1];
            valid = ok;
            // An invalid frame gets -1 for cmd, sub and code and an empty payload, so no status
            // case in checkAlert can match it.
            cmd = ok ? b[0] & 0xFF : -1;
            sub = ok ? b[1] & 0xFF : -1;
            more = ok && (b[2] & 0x80) != 0;
            index = ok ? b[2] & 0x7F : 0;
            code = ok ? b[3] & 0xFF : -1;
            // The key is read only from requests; in answers, bytes 3 and 4 hold STATUS and LEN
            // instead.
            key = ok && request ? ((b[4] & 0xFF) << 24) | ((b[5] & 0xFF) << 16) | ((b[6] & 0xFF) << 8) | (b[7] & 0xFF) : 0;
            payload = new byte[ok ? b.length - header - 1 : 0];
            if (ok) System.arraycopy(b, header, payload, 0, payload.length);
        }

        /**
         * Parses a request with the 9-byte header and reads its key.
         */
        public static Frame request(byte[] b) { return new Frame(b, REQ_HEADER, true); }

        /**
         * Parses an answer with the 5-byte header; key stays 0.
         */
        public static Frame answer(byte[] b) { return new Frame(b, ANS_HEADER, false); }
    }

    /** Builds a TLV item list. */
    public static final class Writer {
        /**
         * Items are appended in call order; the decoder looks each tag up by its first occurrence.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Writer integer(int tag, int v) {
            // Picks the smallest signed width. For example, 100 takes one byte; 200 takes two
            // (0x00 0xC8), because a single 0xC8 would read back as -56; and -1 takes one byte,
            // 0xFF.
            int n = (v >= -0x80 && v < 0x80) ? 1 : (v >= -0x8000 && v < 0x8000) ? 2 : (v >= -0x800000 && v < 0x800000) ? 3 : 4;
            byte[] b = new byte[n];
            // Writes big-endian, most significant byte first.
            for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * (n - 1 - i)));
            return raw(tag, b);
        }

        public Writer bool(int tag, boolean v) { return raw(tag, new byte[]{(byte) (v ? 1 : 0)}); }

        public Writer text(int tag, String s) {
            // A null string is sent as an empty item.
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            // UTF-8 bytes beyond 255 are cut, since one length byte holds at most 255.
            if (b.length > 255) {
                byte[] c = new byte[255];
                System.arraycopy(b, 0, c, 0, 255);
                b = c;
            }
            return raw(tag, b);
        }

        public Writer ints(int tag, int[] v) {
            // Keeps at most 63 entries, 252 bytes, the largest multiple of 4 within 255. A null
            // array gives an empty item.
            int n = Math.min(v == null ? 0 : v.length, 63);
            byte[] b = new byte[4 * n];
            for (int i = 0; i < n; i++) {
                b[4 * i] = (byte) (v[i] >> 24);
                b[4 * i + 1] = (byte) (v[i] >> 16);
                b[4 * i + 2] = (byte) (v[i] >> 8);
                b[4 * i + 3] = (byte) v[i];
            }
            return raw(tag, b);
        }

        /** A hexadecimal text ("A1B2…", separators ignored) sent as raw bytes. */
        public Writer hex(int tag, String hex) {
            // Strips every non-hex character; for example "A1:B2" becomes "A1B2", then the bytes
            // 0xA1 0xB2. Since the length is halved with floor division, an odd trailing digit is
            // not converted.
            String h = hex == null ? "" : hex.replaceAll("[^0-9A-Fa-f]", "");
            byte[] b = new byte[h.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            return raw(tag, b);
        }

        /**
         * The nested fields become this record's value, so the record's total must also fit in 255
         * bytes.
         */
        public Writer record(int tag, Writer fields) { return raw(tag, fields.toByteArray()); }

        public Writer raw(int tag, byte[] value) {
            // Throws instead of truncating, so any raw value or record over 255 bytes fails the
            // whole request build.
            if (value.length > 255) throw new IllegalArgumentException("item too long: " + tag);
            // write(int) keeps only the low 8 bits of the tag and of the length.
            out.write(tag);
            out.write(value.length);
            out.write(value, 0, value.length);
            return this;
        }

        /**
         * Payload bytes written so far; the input writes test it for 0 to return no frames.
         */
        public int size() { return out.size(); }

        public byte[] toByteArray() { return out.toByteArray(); }
    }

    /** One TLV item. */
    public static final class Tlv {
        public final int tag;
        public final byte[] value;

        private Tlv(int tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        /** The items of a payload or record; parsing stops at a truncated item. */
        public static List<Tlv> parse(byte[] data) {
            ArrayList<Tlv> list = new ArrayList<>();
            int i = 0;
            // Each item needs at least its tag and its length byte.
            while (i + 2 <= data.length) {
                int len = data[i + 1] & 0xFF;
                // Stops at an item whose value runs past the end. Items before it are kept, and
                // the bytes after it are dropped.
                if (i + 2 + len > data.length) break;
                byte[] v = new byte[len];
                System.arraycopy(data, i + 2, v, 0, len);
                list.add(new Tlv(data[i] & 0xFF, v));
                i += 2 + len;
            }
            return list;
        }

        public static Tlv find(List<Tlv> items, int tag) {
            // The first match wins, so a repeated tag is ignored after its first occurrence.
            for (Tlv t : items) if (t.tag == tag) return t;
            return null;
        }

        /**
         * Returns def when the tag is absent; the decoders pass the object's current value here to
         * keep it.
         */
        public static int intOf(List<Tlv> items, int tag, int def) {
            Tlv t = find(items, tag);
            return t == null ? def : t.asInt();
        }

        public static String textOf(List<Tlv> items, int tag, String def) {
            Tlv t = find(items, tag);
            return t == null ? def : t.asText();
        }

        public static int[] intsOf(List<Tlv> items, int tag) {
            Tlv t = find(items, tag);
            // Returns an empty array when the tag is absent, so the callers' loops do not run.
            return t == null ? new int[0] : t.asInts();
        }

        public int asInt() {
            if (value.length == 0) return 0;
            // The first byte is sign-extended and the rest are read unsigned, mirroring
            // Writer.integer: 0x00 0xC8 gives 200 and 0xFF gives -1. An empty value gives 0, and
            // only the first four bytes are read.
            int v = value[0];
            for (int i = 1; i < value.length && i < 4; i++) v = (v << 8) | (value[i] & 0xFF);
            return v;
        }

        /**
         * Any nonzero first byte reads as true; an empty value reads as false.
         */
        public boolean asBool() { return value.length > 0 && value[0] != 0; }

        public String asText() { return new String(value, StandardCharsets.UTF_8); }

        public int[] asInts() {
            // Bytes beyond a multiple of 4 are ignored.
            int[] v = new int[value.length / 4];
            for (int i = 0; i < v.length; i++) {
                v[i] = ((value[4 * i] & 0xFF) << 24) | ((value[4 * i + 1] & 0xFF) << 16) | ((value[4 * i + 2] & 0xFF) << 8) | (value[4 * i + 3] & 0xFF);
            }
            return v;
        }

        public String asHex() {
            StringBuilder sb = new StringBuilder();
            // Two uppercase hex digits per byte, with no separator.
            for (byte b : value) sb.append(String.format("%02X", b));
            return sb.toString();
        }

        /** "AA:BB:CC:DD:EE:FF". */
        public String asMac() {
            StringBuilder sb = new StringBuilder();
            // A colon is placed between bytes but not before the first one.
            for (int i = 0; i < value.length; i++) sb.append(i == 0 ? "" : ":").append(String.format("%02X", value[i]));
            return sb.toString();
        }

        /**
         * The record's value is parsed again on every call.
         */
        public List<Tlv> children() { return parse(value); }
    }

    // ============================================================================================
    // Answer decoding
    // ============================================================================================

    private static final int T_STR = 0;
    /**
     * Value types in KEYS tell scalar how to convert. T_INTSTR stores an integer as decimal text,
     * and T_INTLIST stores an ArrayList of Integer where T_INTS stores an int array.
     */
    private static final int T_INT = 1;
    private static final int T_INTSTR = 2;
    private static final int T_BOOL = 3;
    private static final int T_MAC = 4;
    private static final int T_HEX = 5;
    private static final int T_INTS = 6;
    private static final int T_INTLIST = 7;

    /**
     * Which of Result's three Bundles receives an item; D_TOP means the result Bundle itself.
     */
    private static final int D_INFO = 0;
    private static final int D_TOP = 1;
    private static final int D_STATUT = 2;

    /** Scalar items: tag to {bundle key, value type, destination bundle}. */
    private static final Map<Integer, Object[]> KEYS = new HashMap<>();

    /**
     * Each entry holds the key name, the value type and the destination, cast back in item().
     */
    private static void key(int tag, String name, int type, int dest) { KEYS.put(tag, new Object[]{name, type, dest}); }

    static {
        // Filled once when the class loads, and only read afterwards.
        key(TAG_NAME, "nom", T_STR, D_INFO);
        key(TAG_SN, "numeroserie", T_STR, D_INFO);
        key(TAG_SOFTWARE, "software", T_STR, D_INFO);
        key(TAG_HARDWARE, "hardware", T_STR, D_INFO);
        key(TAG_MAC, "adressemac", T_MAC, D_INFO);
        key(TAG_MAC_BLE, "adressemacBle", T_MAC, D_INFO);
        key(TAG_MAC_WIFI, "adressemacWifi", T_HEX, D_INFO);
        key(TAG_SSID, "ssid", T_STR, D_INFO);
        key(TAG_UUID, "uuid", T_STR, D_INFO);
        key(TAG_WIFI_SSID, "wifiSSID", T_STR, D_INFO);
        // webSrv is sent as an integer but handed back as decimal text.
        key(TAG_WEB_SRV, "webSrv", T_INTSTR, D_INFO);
        key(TAG_WEB_URL, "webURL", T_STR, D_INFO);
        key(TAG_PARENT_SN, "parentSN", T_STR, D_INFO);
        // The key comes back as a signed int of up to 4 bytes.
        key(TAG_KEY, "bluetoothkey", T_INT, D_INFO);
        key(TAG_DIALOG_TIME, "dialogTime", T_STR, D_INFO);
        key(TAG_RADIO, "radio", T_STR, D_INFO);
        key(TAG_ALARM, "alarme", T_STR, D_INFO);
        key(TAG_POWER_SOURCE, "powerSourceType", T_INT, D_INFO);
        key(TAG_IMMEDIATE_VALUE, "immediateValue", T_INT, D_INFO);
        key(TAG_PAIRED, "paired", T_BOOL, D_INFO);
        key(TAG_UNPAIRED, "unpaired", T_BOOL, D_INFO);
        key(TAG_PING, "ping", T_BOOL, D_INFO);
        key(TAG_PHONE, "phoneNumber", T_STR, D_INFO);
        key(TAG_APN, "apn", T_STR, D_INFO);
        key(TAG_APN_USER, "apnUsername", T_STR, D_INFO);
        key(TAG_APN_PASSWORD, "apnPassword", T_STR, D_INFO);
        key(TAG_AUTOMATIC_APN, "automaticApn", T_BOOL, D_INFO);
        key(TAG_ACTIVE_MODEM, "activeModem", T_BOOL, D_INFO);
        key(TAG_POWER_MODE, "powerMode", T_INT, D_INFO);
        key(TAG_WAKE_UP_INTERVAL, "loraWakeUpInterval", T_INT, D_INFO);
        key(TAG_WAKE_UP_DURATION, "loraWakeUpDuration", T_INT, D_INFO);
        key(TAG_PAIRING_MODE, "loraPairingMode", T_BOOL, D_INFO);
        key(TAG_SCANNING_MODE, "loraScanningMode", T_BOOL, D_INFO);
        key(TAG_SCANNING_TIME, "loraScanningModeRemainingTime", T_INT, D_INFO);
        key(TAG_WAKE_UP_TIMES, "wakeUpTimes", T_INTLIST, D_INFO);
        key(TAG_DEV_EUI, "loRaWAN-DevEUI", T_HEX, D_INFO);
        key(TAG_HW_EUI, "loRaWAN-HwEUI", T_HEX, D_INFO);
        key(TAG_APP_EUI, "loRaWAN-AppEUI", T_HEX, D_INFO);
        key(TAG_APP_KEY, "loRaWAN-AppKey", T_HEX, D_INFO);
        key(TAG_APP_SKEY, "loRaWAN-AppSKey", T_HEX, D_INFO);
        key(TAG_NWK_SKEY, "loRaWAN-NwkSKey", T_HEX, D_INFO);
        key(TAG_DEV_ADDRESS, "loRaWAN-DevAddress", T_HEX, D_INFO);
        key(TAG_TMV, "TMV", T_INT, D_TOP);
        key(TAG_MONTH_WB, "monthWB", T_INTS, D_TOP);
        key(TAG_PROGRAMMATION_TYPE, "programmationType", T_INT, D_TOP);
        key(TAG_DAY_OFF_DAY, "calendarDayOffDay", T_INT, D_TOP);
        key(TAG_DAY_OFF_MONTH, "calendarDayOffMonth", T_INT, D_TOP);
        key(TAG_ACK, "acquit", T_STR, D_TOP);
        // The "statut" integers become decimal strings, so that they match the texts the XML
        // modules give.
        key(TAG_OFF_STATE, "etat", T_INTSTR, D_STATUT);
        key(TAG_ORIGIN, "origine", T_INTSTR, D_STATUT);
        key(TAG_RUNNING_PROGRAM, "encourspgm", T_INTSTR, D_STATUT);
        key(TAG_RUNNING_STATION, "encoursvoie", T_INTSTR, D_STATUT);
        key(TAG_REMAINING, "dureerestante", T_INTSTR, D_STATUT);
        key(TAG_DELAY, "delai", T_INTSTR, D_STATUT);
        key(TAG_SENSOR_ALERT, "sonde", T_INTSTR, D_STATUT);
        // The valve faults stay an int array of 1-based stations.
        key(TAG_VALVE_FAULTS, "defautsvoies", T_INTS, D_STATUT);
        key(TAG_BATTERY, "batterie", T_INTSTR, D_STATUT);
        key(TAG_RSSI, "rssi", T_INTSTR, D_STATUT);
        // The misting mode is a boolean inside "statut", unlike the text values around it.
        key(TAG_MISTING_MODE, "modebrumisation", T_BOOL, D_STATUT);
        key(TAG_POWER_STATE, "powerState", T_INT, D_STATUT);
        key(TAG_MCC_MNC, "MCCMNC", T_INT, D_STATUT);
        key(TAG_CSQ, "CSQ", T_INT, D_STATUT);
        key(TAG_NETWORK_TYPE, "networkType", T_INT, D_STATUT);
    }

    /** Accumulates the decoded answers of one batch. */
    private final class Result {
        /**
         * Each batch gets its own Result; errors stays null until the first error.
         */
        final Bundle top = new Bundle();
        final Bundle info = new Bundle();
        final Bundle statut = new Bundle();
        ArrayList<String> errors;
        /**
         * Records keyed by F_INDEX; a later record with the same index replaces the earlier one.
         */
        final TreeMap<Integer, Output> outputs = new TreeMap<>();
        final TreeMap<Integer, IrrigationProgram> programs = new TreeMap<>();
        final TreeMap<Integer, Input> inputs = new TreeMap<>();
        final TreeMap<Integer, RelayLine> lines = new TreeMap<>();
        final TreeMap<Integer, BLAGMistingProgram> agriPrograms = new TreeMap<>();
        final TreeMap<Integer, MasterValveProgram> mvPrograms = new TreeMap<>();
        /**
         * These lists keep arrival order rather than index order.
         */
        final ArrayList<Bundle> devices = new ArrayList<>();
        final ArrayList<Hotspot> hotspots = new ArrayList<>();
        final ArrayList<int[]> agriStatus = new ArrayList<>();
        final ArrayList<int[]> mvStatus = new ArrayList<>();
        final ArrayList<int[]> lineStatus = new ArrayList<>();
        /**
         * If several misting records arrive, the last one wins.
         */
        MistingData misting;
        /**
         * Set from the answer header, so that an answer without records still yields an empty
         * list.
         */
        boolean hasDevices;
        boolean hasHotspots;

        void error(String message) {
            // A non-null errors list makes toBundle return the error texts instead of the decoded
            // data.
            if (errors == null) errors = new ArrayList<>();
            errors.add(message);
        }

        void answer(Frame head, byte[] payload) {
            List<Tlv> items = Tlv.parse(payload);
            if (head.code == ST_ERROR) {
                // Counts the errors before, so a refusal without texts still gets one generic
                // entry, for example "command 83/01 refused".
                int before = errors == null ? 0 : errors.size();
                for (Tlv t : items) if (t.tag == TAG_ERROR) error(t.asText());
                if ((errors == null ? 0 : errors.size()) == before) error(String.format("command %02X/%02X refused", head.cmd, head.sub));
                // The other items of a refused answer are not decoded.
                return;
            }
            // Only the command echo is checked here; the device records themselves are added by
            // item().
            if (head.cmd == CMD_LONG && head.sub == L_INVENTORY) hasDevices = true;
            if (head.cmd == CMD_READ_NETWORK && head.sub == 3) hasHotspots = true;
            for (Tlv t : items) item(t);
        }

        void item(Tlv t) {
            // Scalar tags take priority; record tags have no entry in KEYS.
            Object[] k = KEYS.get(t.tag);
            if (k != null) {
                scalar(t, (String) k[0], (Integer) k[1], (Integer) k[2]);
                return;
            }
            // Any other tag is parsed as a record, and a tag outside the switch falls to the
            // default branch and is dropped.
            List<Tlv> f = t.children();
            // A record without F_INDEX is filed under index 0.
            int index = Tlv.intOf(f, F_INDEX, 0);
            switch (t.tag) {
                case REC_STATION: {
                    Output o = new Output(index);
                    o.setName(Tlv.textOf(f, F_NAME, o.getName()));
                    // Missing flags default to 3, which turns on both the master valve and the
                    // sensor.
                    int flags = Tlv.intOf(f, F_FLAGS, 3);
                    o.setUseMasterValve((flags & 1) != 0);
                    o.setUseSensor((flags & 2) != 0);
                    // The flow comes in hundredths; for example 250 becomes 2.5.
                    o.setFlowRate(Tlv.intOf(f, F_FLOW, 0) / 100.0);
                    outputs.put(index, o);
                    break;
                }
                case REC_PROGRAM:
                    programs.put(index, program(f));
                    break;
                case REC_INPUT_CONFIG: {
                    // The configuration, threshold, per-output and alert records for the same
                    // index all merge into one Input through input().
                    Input in = input(index);
                    in.setName(Tlv.textOf(f, F_NAME, in.getName()));
                    in.setType(Input.SensorType.fromIntValue(Tlv.intOf(f, F_TYPE, in.getType().getIntValue())));
                    in.setUnitType(Input.SensorUnit.fromIntValue(Tlv.intOf(f, F_UNIT, in.getUnitType().getIntValue())));
                    in.setInterval(Tlv.intOf(f, F_INTERVAL, in.getInterval()));
                    // The function is replaced only when the record carries it; otherwise the new
                    // Input keeps its default.
                    if (Tlv.find(f, F_FUNCTION) != null) in.setFunction(Tlv.textOf(f, F_FUNCTION, ""));
                    break;
                }
                case REC_INPUT_THRESHOLDS: {
                    Input in = input(index);
                    in.setLowThresholdRawValue(Tlv.intOf(f, F_LOW, in.getLowThresholdRawValue()));
                    in.setHighThresholdRawValue(Tlv.intOf(f, F_HIGH, in.getHighThresholdRawValue()));
                    break;
                }
                case REC_INPUT_OUTPUT: {
                    int[] v = Tlv.intsOf(f, F_VALUES);
                    int o = Tlv.intOf(f, F_OUTPUT, 0);
                    InputOutputSettings[] all = input(index).getInputsOutputsSettings();
                    // The values are applied only when all eight are present and the output index
                    // is within the input's settings array; otherwise the record is ignored.
                    if (v.length >= 8 && o >= 0 && o < all.length) {
                        InputOutputSettings s = all[o];
                        s.setOutputLowRawValue(v[0]);
                        s.setOutputLowRawValueAction(v[1]);
                        s.setOutputNominalRawValue(v[2]);
                        s.setOutputSettlingTimeOn(v[3]);
                        s.setOutputSettlingTimeOff(v[4]);
                        s.setOutputLeakAlertVolumeRawValue(v[5]);
                        s.setOutputHighRawValue(v[6]);
                        s.setOutputHighRawValueAction(v[7]);
                    }
                    break;
                }
                case REC_INPUT_ALERTS: {
                    int[] v = Tlv.intsOf(f, F_VALUES);
                    InputOutputSettings[] all = input(index).getInputsOutputsSettings();
                    // Four bits per output; for example, mask 5 turns on the low "on" alert and
                    // the low "off" alert.
                    for (int o = 0; o < v.length && o < all.length; o++) {
                        all[o].lowThresholdOnAlert = (v[o] & 1) != 0;
                        all[o].highThresholdOnAlert = (v[o] & 2) != 0;
                        all[o].lowThresholdOffAlert = (v[o] & 4) != 0;
                        all[o].highThresholdOffAlert = (v[o] & 8) != 0;
                    }
                    break;
                }
                case REC_DEVICE: {
                    Bundle d = new Bundle();
                    // A missing serial number is stored as null, while a missing name becomes
                    // empty text.
                    d.putString("numeroserie", Tlv.textOf(f, F_SN, null));
                    d.putString("nom", Tlv.textOf(f, F_NAME, ""));
                    d.putString("dialogTime", Tlv.textOf(f, F_DATE, null));
                    d.putInt("batteryVoltage", Tlv.intOf(f, F_BATTERY, 0));
                    devices.add(d);
                    break;
                }
                case REC_HOTSPOT: {
                    Hotspot h = new Hotspot();
                    h.mSSID = Tlv.textOf(f, F_NAME, "");
                    // A missing MAC field gives an empty address.
                    h.mAdresseMAC = Tlv.find(f, F_MAC) == null ? "" : Tlv.find(f, F_MAC).asMac();
                    h.mRSSI = Tlv.intOf(f, F_RSSI, 0);
                    h.mCanal = Tlv.intOf(f, F_CHANNEL, 0);
                    h.mSecurite = Tlv.textOf(f, F_SECURITY, "");
                    hotspots.add(h);
                    break;
                }
                case REC_MISTING: {
                    MistingData m = new MistingData();
                    m.setMisting(Tlv.intOf(f, F_FLAGS, 0) != 0);
                    m.setMistingState(Tlv.intOf(f, F_STATE, 0));
                    m.setSpan(Tlv.intOf(f, F_PERIOD, m.getSpan()));
                    m.setInterval(Tlv.intOf(f, F_INTERVAL, m.getInterval()));
                    m.setRunningDays(Tlv.intOf(f, F_DAYS, m.getRunningDays()));
                    int[] win = Tlv.intsOf(f, F_WINDOWS);
                    // Pairs of ints fill the windows from the first slot. Pairs beyond the
                    // available slots, and an odd last value, are dropped.
                    for (int i = 0; i + 1 < win.length && i / 2 < m.mStartEnds.length; i += 2) m.mStartEnds[i / 2].setTime(win[i], win[i + 1]);
                    misting = m;
                    break;
                }
                case REC_LINE: {
                    RelayLine line = new RelayLine();
                    line.setName(Tlv.textOf(f, F_NAME, ""));
                    line.setRandom(Tlv.intOf(f, F_FLAGS, 0) != 0);
                    line.setMode(RelayLine.LightingMode.fromIntValue(Tlv.intOf(f, F_TYPE, 0)));
                    lines.put(index, line);
                    break;
                }
                case REC_AGRI_PROGRAM: {
                    BLAGMistingProgram p = new BLAGMistingProgram();
                    p.setName(Tlv.textOf(f, F_NAME, ""));
                    p.setCycle(Tlv.intOf(f, F_CYCLE, 0));
                    p.setWeekDays(Tlv.intOf(f, F_DAYS, p.getWeekDays()));
                    p.setPeriodLength(Tlv.intOf(f, F_PERIOD, p.getPeriodLength()));
                    p.setWaterBudget(Tlv.intOf(f, F_BUDGET, p.getWaterBudget()));
                    int[] win = Tlv.intsOf(f, F_WINDOWS);
                    for (int i = 0; i + 1 < win.length && i / 2 < p.mStartEnds.length; i += 2) p.mStartEnds[i / 2].setTime(win[i], win[i + 1]);
                    int[] v = Tlv.intsOf(f, F_VALUES);
                    if (v.length >= 3) {
                        // The rate and spacings come in hundredths and are converted to floats,
                        // for example 150 becomes 1.5; fewer than three values leave the defaults.
                        p.setDebit(v[0] / 100f);
                        p.setEcartRang(v[1] / 100f);
                        p.setEcartPlante(v[2] / 100f);
                    }
                    agriPrograms.put(index, p);
                    break;
                }
                case REC_MV_PROGRAM: {
                    MasterValveProgram p = new MasterValveProgram();
                    p.setName(Tlv.textOf(f, F_NAME, ""));
                    int[] win = Tlv.intsOf(f, F_WINDOWS);
                    // Windows come in groups of four, mirroring writeMasterValveProgram, and an
                    // incomplete trailing group is ignored.
                    for (int i = 0; i + 3 < win.length; i += 4) {
                        MasterValveWindow window = new MasterValveWindow();
                        window.setTime(win[i], win[i + 1]);
                        window.setCycle(win[i + 2]);
                        window.setWeekDays(win[i + 3]);
                        p.mStartEnds.add(window);
                    }
                    mvPrograms.put(index, p);
                    break;
                }
                case REC_AGRI_STATUS:
                    // Stored as {index, state, days, remaining} and assembled into
                    // AgriculturalStatusData in toBundle.
                    agriStatus.add(new int[]{index, Tlv.intOf(f, F_STATE, 0), Tlv.intOf(f, F_DAYS, 0), Tlv.intOf(f, F_REMAIN, 0)});
                    break;
                case REC_MV_STATUS:
                    // Stored as {index, days, origin, remaining}, an order that differs from the
                    // agricultural status.
                    mvStatus.add(new int[]{index, Tlv.intOf(f, F_DAYS, 0), Tlv.intOf(f, F_ORIGIN, 0), Tlv.intOf(f, F_REMAIN, 0)});
                    break;
                case REC_LINE_STATUS:
                    // Stored as {index, state, origin, remaining}, which toBundle puts under
                    // "index", "state", "origin" and "time".
                    lineStatus.add(new int[]{index, Tlv.intOf(f, F_STATE, 0), Tlv.intOf(f, F_ORIGIN, 0), Tlv.intOf(f, F_REMAIN, 0)});
                    break;
                default:
                    break;
            }
        }

        void scalar(Tlv t, String name, int type, int dest) {
            // Any destination other than D_INFO or D_STATUT goes into the top Bundle.
            Bundle b = dest == D_INFO ? info : dest == D_STATUT ? statut : top;
            switch (type) {
                case T_STR: b.putString(name, t.asText()); break;
                case T_INT: b.putInt(name, t.asInt()); break;
                // Stored as decimal text; for example 3 becomes "3" and -1 becomes "-1".
                case T_INTSTR: b.putString(name, Integer.toString(t.asInt())); break;
                case T_BOOL: b.putBoolean(name, t.asBool()); break;
                case T_MAC: b.putString(name, t.asMac()); break;
                case T_HEX: b.putString(name, t.asHex()); break;
                case T_INTS: b.putIntArray(name, t.asInts()); break;
                case T_INTLIST: {
                    ArrayList<Integer> list = new ArrayList<>();
                    for (int v : t.asInts()) list.add(v);
                    b.putSerializable(name, list);
                    break;
                }
                default: break;
            }
            // The battery level is also converted through the product and stored as the int
            // "batteryVoltage" in "statut".
            if (t.tag == TAG_BATTERY) statut.putInt("batteryVoltage", mProduct.batteryLevelToBatteryVoltage(t.asInt(), false));
        }

        Input input(int index) {
            // Creates the Input for an index on first use, so that records arriving in any order
            // share one object.
            Input in = inputs.get(index);
            if (in == null) {
                in = new Input();
                inputs.put(index, in);
            }
            return in;
        }

        IrrigationProgram program(List<Tlv> f) {
            IrrigationProgram p = new IrrigationProgram();
            p.setCycle(Tlv.intOf(f, F_CYCLE, 0));
            p.setWeekDays(Tlv.intOf(f, F_DAYS, p.getWeekDays()));
            p.setPeriodLength(Tlv.intOf(f, F_PERIOD, p.getPeriodLength()));
            p.setWaterBudget(Tlv.intOf(f, F_BUDGET, p.getWaterBudget()));
            p.setTimeInterStation(Tlv.intOf(f, F_INTER, 0));
            int[] starts = Tlv.intsOf(f, F_STARTS);
            int[] slots = p.getStartTimes();
            // Missing start slots are set to -1; for example, two starts give [s0, s1, -1, ...].
            for (int i = 0; i < slots.length; i++) slots[i] = i < starts.length ? starts[i] : -1;
            int[] durations = Tlv.intsOf(f, F_DURATIONS);
            // Durations beyond the program's station array are dropped.
            for (int i = 0; i < durations.length && i < p.getDureeStations().length; i++) p.setDureeStation(i, durations[i]);
            p.setName(Tlv.textOf(f, F_NAME, ""));
            // The synchro day is read only for a periodic cycle; other cycles keep their default.
            if (p.getCycle() == IrrigationProgram.EPGMCYCLEPERIODIQUE) p.setSynchroDay(Tlv.intOf(f, F_SYNCHRO, 0));
            return p;
        }

        /** Lists keyed by index, gaps filled with defaults so that position equals index. */
        <T extends android.os.Parcelable> ArrayList<T> list(TreeMap<Integer, T> map, Factory<T> factory) {
            ArrayList<T> list = new ArrayList<>();
            // An empty map gives an empty list; the callers skip empty maps anyway.
            if (map.isEmpty()) return list;
            // The highest key sets the size. For example, keys {0, 2} give [e0, factory(1), e2].
            for (int i = 0; i <= map.lastKey(); i++) list.add(map.containsKey(i) ? map.get(i) : factory.make(i));
            return list;
        }

        Bundle toBundle() {
            // Starts from the top items. When errors exist, only those items and "erreurs" are
            // returned.
            Bundle b = new Bundle(top);
            if (errors != null) {
                b.putStringArrayList("erreurs", errors);
                return b;
            }
            if (!info.isEmpty()) b.putBundle("informations", info);
            if (!lineStatus.isEmpty()) {
                ArrayList<Bundle> lineBundles = new ArrayList<>();
                for (int[] v : lineStatus) {
                    Bundle line = new Bundle();
                    line.putInt("index", v[0]);
                    line.putInt("state", v[1]);
                    line.putInt("origin", v[2]);
                    line.putInt("time", v[3]);
                    lineBundles.add(line);
                }
                b.putParcelableArrayList("lightingStatus", lineBundles);
            }
            if (!statut.isEmpty()) b.putBundle("statut", statut);
            // Output::new receives the missing index, while the other factories ignore it.
            if (!outputs.isEmpty()) b.putParcelableArrayList("outputs", list(outputs, Output::new));
            if (!programs.isEmpty()) b.putParcelableArrayList("programmes", list(programs, i -> new IrrigationProgram()));
            if (!inputs.isEmpty()) b.putParcelableArrayList("inputs", list(inputs, i -> new Input()));
            if (!lines.isEmpty()) b.putParcelableArrayList("lignes", list(lines, i -> new RelayLine()));
            if (!agriPrograms.isEmpty()) b.putParcelableArrayList("agriculturalPrograms", list(agriPrograms, i -> new BLAGMistingProgram()));
            if (!mvPrograms.isEmpty()) b.putParcelableArrayList("masterValvePrograms", list(mvPrograms, i -> new MasterValveProgram()));
            // Unlike the maps above, these lists are put even when empty, provided their answer
            // arrived.
            if (hasDevices) b.putParcelableArrayList("devices", devices);
            if (hasHotspots) b.putParcelableArrayList("hotspots", hotspots);
            if (misting != null) b.putParcelable("brumisation", misting);
            if (!agriStatus.isEmpty()) {
                // Sized to the larger of the record count and the output count; each record is
                // stored at its own index.
                AgriculturalStatusData s = new AgriculturalStatusData(Math.max(agriStatus.size(), mProduct.manufacturerData.getNbOut()));
                for (int[] v : agriStatus) {
                    s.setState(v[0], v[1]);
                    s.setOffState(v[0], v[2]);
                    s.setDureeRestante(v[0], v[3]);
                }
                b.putParcelable("agriculturalStatus", s);
            }
            if (!mvStatus.isEmpty()) {
                // Sized the same way as the agricultural status, with the days stored as the off
                // state.
                MasterValveStatusData s = new MasterValveStatusData(Math.max(mvStatus.size(), mProduct.manufacturerData.getNbOut()));
                for (int[] v : mvStatus) {
                    s.setOffState(v[0], v[1]);
                    s.setOrigin(v[0], v[2]);
                    s.setDureeRestante(v[0], v[3]);
                }
                b.putParcelable("masterValveStatus", s);
            }
            return b;
        }
    }

    /** Makes the default entry for a missing index. */
    private interface Factory<T> {
        /**
         * Receives the missing index and returns the placeholder for that position.
         */
        T make(int index);
    }
}
