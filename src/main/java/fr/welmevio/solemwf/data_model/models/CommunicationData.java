/*
 * Holds the connection state of one device: which channels reach it (network, web server,
 * Bluetooth directly or through a parent device), whether it counts as online, its cellular and
 * LoRa settings, and the time of its last radio contact. The channel setters share mbIsOnline:
 * turning off the last channel forces it offline, and setByBluetooth also sets it online when any
 * channel remains. copyFieldsTo mirrors one instance into another, and isConfigurationDifferent
 * compares only the settings fields. One JSON pair carries the channel flags, update version and
 * address; the other carries signal quality, phone number, last radio contact and the pending-sync
 * flag.
 */
package fr.welmevio.solemwf.data_model.models;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationData {

    /**
     * Returns whole minutes since the last radio communication, using WFBLUtils.getDateMillis to
     * parse the stored string; integer division truncates, so 150000 ms gives 2. A date in the
     * future is clamped to 0 rather than going negative.
     */
    public long getDialogTimeIntervalInMin() {
        long dialogDate = WFBLUtils.getDateMillis(getLastRadioCommunication());
        long nowMillis = new GregorianCalendar().getTimeInMillis();
        if ( nowMillis < dialogDate ) {
            return 0;
        }
        return (nowMillis - dialogDate)/(60*1000);
    }

    private static final String JSON_CTES_IPADRESS = "ipadress";
    private static final String JSON_CTES_ISBYNET = "isbynet";
    private static final String JSON_CTES_ISBYSRVWEB = "isbysrvweb";
    public static final String JSON_CTES_LASTVERSIONASKEDFORUPDATE = "lastVersionAskedForUpdate";
    private String mAddress = "";

    public String getIPAddress() {
        return mAddress;
    }

    public void setIPAddress(String sAddress) {
        mAddress = sAddress;
    }

    private boolean mbIsOnline = false;

    private boolean mbByNet = false;

    public boolean isAccessible() {
        return (mbByBluetooth&&(communicationMode == CommunicationMode.N)) || mbByNet || mbByWebSrv;
    }

    public boolean isOnline() {
        return mbIsOnline;
    }

    public void setOffLine() {
        mbIsOnline = false;
    }
    public void setOnline() {
        mbIsOnline = true;
    }

    private boolean mbByParent;
    public boolean isByParent() {
        return mbByParent;
    }
    public void setByParent(boolean bByParent) {
        mbByParent = bByParent;
    }

    public boolean isByNet() {
        return mbByNet;
    }

    /**
     * This setter can only clear mbIsOnline, when all three channel flags are false; turning the
     * network on does not set the device online.
     */
    public void setByNet(boolean bByNet) {
        mbByNet = bByNet;
        if ((mbByNet == false) && (mbByWebSrv == false)&& (mbByBluetooth == false)) mbIsOnline = false;
    }

    private boolean mbByWebSrv = false;

    public boolean isByWebSrv() {
        return mbByWebSrv;
    }

    public void setByWebSrv(boolean bByWebSrv) {

        mbByWebSrv = bByWebSrv;
        if ((mbByNet == false) && (mbByWebSrv == false) && (mbByBluetooth == false)) mbIsOnline = false;

    }

    private boolean mbByBluetooth = false;
    /**
     * Unlike the other channel setters, this one assigns mbIsOnline in both branches: it becomes
     * true if any of the three flags is on. For example, setByBluetooth(false) while mbByNet is
     * true still leaves the device online.
     */
    public void setByBluetooth(boolean bByBluetooth) {
        mbByBluetooth = bByBluetooth;
        if ((mbByNet == false) && (mbByWebSrv == false) && (mbByBluetooth == false)) mbIsOnline = false;
        else mbIsOnline = true;
    }
    public boolean isByBluetooth() {
        return mbByBluetooth;
    }

    private boolean mInBleDfu = false;
    public boolean inBleDfu(){
        return mInBleDfu;
    }
    public void setBleDfu(boolean bInDfu) {
        mInBleDfu = bInDfu;
    }

    private String mLastVersionAskedForUpdate = "";
    public String getLastVersionAskedForUpdate(){
        return mLastVersionAskedForUpdate;
    }
    public void setLastVersionAskedForUpdate(final String lastVersionAskedForUpdate) {
        mLastVersionAskedForUpdate = lastVersionAskedForUpdate;
    }

    private long mStatusDate = 0;
    public long getStatusDate(){
        return mStatusDate;
    }
    /**
     * Zero means "now": a status date of 0 is replaced by the current wall-clock time. Because
     * copyFieldsTo passes its value through here, a source date of 0 gives the copy the time of
     * copying.
     */
    public void setStatusDate(final long statusDate) {
        if (statusDate == 0) {
            mStatusDate = System.currentTimeMillis();
        }
        else {
            mStatusDate = statusDate;
        }
    }

    private BluetoothDevice mBluetoothDevice = null;
    public BluetoothDevice getBluetoothDevice(){
        return mBluetoothDevice;
    }
    /**
     * The Bluetooth flag becomes true when either this device or the parent device is set. Since
     * setByBluetooth then reassigns mbIsOnline, online ends up true exactly when the network, web
     * server or Bluetooth flag is on.
     */
    public void setBluetoothDevice(final BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
        mbIsOnline = (bluetoothDevice!=null);
        setByBluetooth((bluetoothDevice!=null)||(getParentBluetoothDevice()!=null));
    }

    private BluetoothDevice mParentBluetoothDevice = null;
    public BluetoothDevice getParentBluetoothDevice(){
        return mParentBluetoothDevice;
    }
    /**
     * Mirror of setBluetoothDevice for the parent link; the Bluetooth flag stays on while either
     * device is non-null.
     */
    public void setParentBluetoothDevice(final BluetoothDevice bluetoothDevice) {
        mParentBluetoothDevice = bluetoothDevice;
        mbIsOnline = (bluetoothDevice!=null);
        setByBluetooth((bluetoothDevice!=null)||(getBluetoothDevice()!=null));
    }

    private boolean mOngoingCommunication = false;
    public void setCommunicating(boolean ongoingCommunication){
        mOngoingCommunication = ongoingCommunication;
    }

    public boolean isCommunicating(){
        return mOngoingCommunication;
    }


    public CommunicationData(){
    }

    public void copyFieldsTo(CommunicationData cd) {
        cd.setIPAddress(new String(mAddress));
        cd.setBluetoothDevice(mBluetoothDevice);
        cd.setParentBluetoothDevice(mParentBluetoothDevice);
        cd.setByNet(mbByNet);
        cd.setByWebSrv(mbByWebSrv);
        cd.mbIsOnline = mbIsOnline;
        cd.setLastVersionAskedForUpdate(mLastVersionAskedForUpdate);
        cd.setBleDfu(mInBleDfu);
        cd.setStatusDate(mStatusDate);

        cd.setLoraPairingMode(loraPairingMode);

        cd.setLoraWakeUpDuration(loraWakeUpDuration);
        cd.setLoraWakeUpInterval(loraWakeUpInterval);
        cd.setActiveModem(activeModem);
        // The wake-up set is cloned so later edits to one instance's set do not change the
        // other's; its Integer elements are immutable.
        cd.setWakeUpTimes((TreeSet<Integer>)getWakeUpTimes().clone());

        cd.setAutomaticAPN(automaticAPN);
        cd.setApn(apn);
        cd.setApnUsername(apnUsername);
        cd.setApnPassword(apnPassword);
        cd.setPhoneNumber(phoneNumber);
        cd.setMCCMNC(mccmnc);
        cd.setCellularSignalQuality(cellularSignalQuality);
        cd.setNetworkType(networkType);
        cd.setLoraScanningMode(loraScanningMode);
        cd.setLoraScanningModeRemainingTime(loraScanningModeRemainingTime);
    }

    /**
     * Writes only the net and web-server flags, the update version and the address. A
     * JSONException is swallowed, leaving whatever keys were already written.
     */
    public void jsonEncode(JSONObject jsou) {
        try {
            jsou.put(JSON_CTES_ISBYNET, mbByNet);
            jsou.put(JSON_CTES_ISBYSRVWEB, mbByWebSrv);
            jsou.put(JSON_CTES_LASTVERSIONASKEDFORUPDATE, mLastVersionAskedForUpdate);
            jsou.put(JSON_CTES_IPADRESS, mAddress);
        }
        catch (JSONException e) {
        }
    }

    private static final String JSON_CTES_WEB_ADDRESS = "macAddress";
    public static final String JSON_CTES_WEB_PHONE_NUMBER = "phoneNumber";
    public static final String JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY = "cellularSignalQuality";
    /**
     * Signal quality is always written, while the phone number is written only when non-empty.
     * Each put has its own try block, so a failure on the first does not skip the second.
     */
    public void jsonIJCEncode(JSONObject jsou) {
        try {
            jsou.put(JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY, cellularSignalQuality);
        }
        catch (JSONException e) { e.printStackTrace(); }
        if (!phoneNumber.isEmpty()) {
            try {
                jsou.put(JSON_CTES_WEB_PHONE_NUMBER, phoneNumber);
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    /**
     * getBoolean and getString throw on a missing key, so decoding stops at the first absent key.
     * Earlier fields keep their new values and later ones stay unchanged; for example, without
     * "isbysrvweb" only mbByNet is updated. Fields are assigned directly, so mbIsOnline is not
     * recomputed.
     */
    public void jsonDecode(JSONObject jsou) {
        try {
            mbByNet = jsou.getBoolean(JSON_CTES_ISBYNET);
            mbByWebSrv = jsou.getBoolean(JSON_CTES_ISBYSRVWEB);
            mLastVersionAskedForUpdate = jsou.getString(JSON_CTES_LASTVERSIONASKEDFORUPDATE);
            mAddress = jsou.getString(JSON_CTES_IPADRESS);

        }
        catch (JSONException e) {
        }
    }
    public static final String JSON_CTES_LAST_RADIO_COMMUNICATION = "lastRadioCommunication";
    /**
     * Set by jsonIJCDecode from pending outgoing objects, or directly through
     * setIsWaitingForSynchronisation.
     */
    private boolean isWaitingForSynchronisation;
    /**
     * The opt accessors never throw: a missing signal quality becomes 0 and a missing last radio
     * communication becomes "". Synchronisation is pending when either "statusToSend" or
     * "manualCommandToSend" is present as a JSON object.
     */
    public void jsonIJCDecode(JSONObject jsou) {
        cellularSignalQuality = jsou.optInt(JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY, 0);
        lastRadioCommunication = jsou.optString(JSON_CTES_LAST_RADIO_COMMUNICATION, "");
        isWaitingForSynchronisation = (jsou.optJSONObject("statusToSend")!=null) || (jsou.optJSONObject("manualCommandToSend")!=null);
    }

    public void setIsWaitingForSynchronisation(boolean bool) {
        isWaitingForSynchronisation = bool;
    }
    public boolean isWaitingForSynchronisation() {
        return isWaitingForSynchronisation;
    }

    public String getLastRadioCommunication() {
        return lastRadioCommunication;
    }

    public void setLastRadioCommunication(String lastRadioCommunication) {
        this.lastRadioCommunication = lastRadioCommunication;
    }

    /**
     * Date string read by getDialogTimeIntervalInMin; it is stored as received, without
     * validation.
     */
    private String lastRadioCommunication = "";

    /* Lora */

    private Boolean loraPairingMode = false;
    public Boolean getLoraPairingMode() { return loraPairingMode; }
    public void setLoraPairingMode(Boolean loraPairingMode) { this.loraPairingMode = loraPairingMode; }

    private Boolean loraScanningMode = false;

    public Boolean getLoraScanningMode() {return loraScanningMode;}

    public void setLoraScanningMode(Boolean loraScanningMode) {this.loraScanningMode = loraScanningMode;}

    private int loraScanningModeRemainingTime = 0;

    public int getLoraScanningModeRemainingTime() {return loraScanningModeRemainingTime;}

    public void setLoraScanningModeRemainingTime(int loraScanningModeRemainingTime) {this.loraScanningModeRemainingTime = loraScanningModeRemainingTime;}

    private int loraWakeUpDuration = 0;
    public int getLoraWakeUpDuration() { return loraWakeUpDuration; }
    public void setLoraWakeUpDuration(int loraWakeUpDuration) { this.loraWakeUpDuration = loraWakeUpDuration; }

    private int loraWakeUpInterval = 0;
    public int getLoraWakeUpInterval() { return loraWakeUpInterval; }
    public void setLoraWakeUpInterval(int loraWakeUpInterval) { this.loraWakeUpInterval = loraWakeUpInterval; }

    private boolean activeModem = false;
    public boolean isActiveModem() {return activeModem;}
    public void setActiveModem(boolean activeModem) {this.activeModem = activeModem;}

    /**
     * The getter returns the live set and the setter stores the given reference, so callers share
     * it unless they clone, as copyFieldsTo does.
     */
    private TreeSet<Integer> wakeUpTimes = new TreeSet<>();
    public TreeSet<Integer> getWakeUpTimes() { return wakeUpTimes; }
    public void setWakeUpTimes(TreeSet<Integer> wakeUpTimes) { this.wakeUpTimes = wakeUpTimes; }

    private boolean automaticAPN = false;
    public boolean isAutomaticAPN() { return automaticAPN; }
    public void setAutomaticAPN(boolean automaticAPN) { this.automaticAPN = automaticAPN; }

    private String apn = "";
    public String getApn() {return apn;}
    public void setApn(String apn) {this.apn = apn; }

    private String apnUsername = "";
    public String getApnUsername() {return apnUsername;}
    public void setApnUsername(String apnUsername) {this.apnUsername = apnUsername;}

    private String apnPassword = "";
    public String getApnPassword() {return apnPassword;}
    public void setApnPassword(String apnPassword) {this.apnPassword = apnPassword;}

    /**
     * Compares only settings (LoRa timing and pairing, modem, APN fields and wake-up times), not
     * connection state, signal quality or phone number. Returns true at the first difference
     * found.
     */
    public boolean isConfigurationDifferent(CommunicationData cd2) {

        if (cd2.getLoraPairingMode() != getLoraPairingMode()
                || cd2.getLoraWakeUpDuration() != getLoraWakeUpDuration()
                || cd2.getLoraWakeUpInterval() != getLoraWakeUpInterval()
                || cd2.isActiveModem() != isActiveModem()
                || cd2.isAutomaticAPN() != isAutomaticAPN()
                || !cd2.getApn().equals(getApn())
                || !cd2.getApnUsername().equals(getApnUsername())
                || !cd2.getApnPassword().equals(getApnPassword())) {
            return true;
        }

        // A TreeSet iterates in ascending order, so two equal sets give identical lists and an
        // index-by-index check matches set equality; {3, 8} against {3, 9} differs at index 1.
        ArrayList<Integer> wt1 = new ArrayList<>(getWakeUpTimes());
        ArrayList<Integer> wt2 = new ArrayList<>(cd2.getWakeUpTimes());

        if (wt1.size() != wt2.size()) {
            return true;
        }

        for (int i = 0; i < wt1.size(); i++) {
            if (!wt1.get(i).equals(wt2.get(i))) {
                return true;
            }
        }

        return false;
    }

    private String phoneNumber = "";
    public String getPhoneNumber() {return phoneNumber;}
    public void setPhoneNumber(String phoneNumber) {this.phoneNumber = phoneNumber; }

    private int mccmnc = -1;
    public int getMCCMNC() {return mccmnc;}
    public void setMCCMNC(int mccmnc) {this.mccmnc = mccmnc;}

    private int cellularSignalQuality = 0;
    public int getCellularSignalQuality() {return cellularSignalQuality;}
    public void setCellularSignalQuality(int cellularSignalQuality) {this.cellularSignalQuality = cellularSignalQuality;}

    /**
     * Each constant carries a numeric code; codes that are not listed, such as 1, 5 or 6, have no
     * constant of their own.
     */
    public enum NetworkType {
        Unknown (-1),
        GSM (0),
        ULTRAN(2),
        EDGE(3),
        HSDPA (4),
        E_UTRAN(7);

        int intvalue;
        NetworkType(int i) {
            this.intvalue = i;
        }

        /**
         * Readable labels for display; Unknown and any constant without a case fall to the default
         * label.
         */
        @Override
        public String toString() {
            switch (this) {
                case GSM: return "GSM";
                case ULTRAN: return "UTRAN (3G)";
                case EDGE: return "GSM w/ EGPRS (Edge)";
                case HSDPA: return "UTRAN w/ HSDPA (3G+)";
                case E_UTRAN: return "E-UTRAN (4G)";
                default: return "Unknown";
            }
        }

        /**
         * Linear search over the codes; an unmatched value such as 5 returns Unknown, as does -1
         * itself.
         */
        public static NetworkType fromIntValue(int v) {
            for (NetworkType t : NetworkType.values()) {
                if (t.intvalue == v)
                    return t;
            }
            return Unknown;
        }
    }
    private NetworkType networkType = NetworkType.Unknown;
    public NetworkType getNetworkType() {return networkType;}
    public void setNetworkType(NetworkType networkType) {this.networkType = networkType;}


    /**
     * Ascending thresholds: a raw value's level is the count of thresholds it reaches or exceeds.
     */
    private static final int CSQLEVELS[] = { 2, 10, 15, 20 };

    /**
     * Returns 0 to 4: the index of the first threshold above csqRaw, or the array length if none
     * is. For 12, the checks against 2 and 10 fail and 12 < 15 stops at 2; a value of 25 passes
     * all four and returns 4; negatives give 0.
     */
    public static int CSQRawToLevel(int csqRaw) {
        int i;
        for (i = 0; i < CSQLEVELS.length; ++i) {
            if (csqRaw < CSQLEVELS[i])
                return i;
        }
        return i;
    }

    /**
     * Public and mutable; isAccessible reads it to decide whether a Bluetooth link counts.
     */
    public CommunicationMode communicationMode = CommunicationMode.N;
    public enum CommunicationMode {N, I, DFU}
}
