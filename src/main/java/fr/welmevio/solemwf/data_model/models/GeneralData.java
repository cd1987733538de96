/*
 * Holds the general settings and status of one device as a mutable record: name, parent
 * identifiers, web-service settings, radio level, power data, location and several timestamps.
 * Values come in through setters or one of two JSON decoders. They go out through jsonEncode,
 * jsonIJCEncode or copyFieldsTo. jsonEncode and jsonDecode use the full local key set, while
 * jsonIJCEncode and jsonIJCDecode use web key names for a smaller subset. Latitude and longitude
 * use Double.MAX_VALUE as an unset marker that isLocationSet tests, and the nested PowerSourceType
 * enum converts power source codes to and from the stored integer.
 */
package fr.welmevio.solemwf.data_model.models;

import android.location.Address;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralData {
    /**
     * Written by jsonEncode and read by jsonDecode with a default of false; copyFieldsTo does not
     * copy it, so a destination keeps its own value.
     */
    private boolean justCreated = false;

    private String mName = "";
    private String mSsidInstall = "";
    private String mParentSN = "";
    private int mParentMajorVSoft = 0;
    private int mBatteryVoltage = 0;
    private String mDateHeureCourante = "";
    private int mWebSrv = 0;
    private String mWebURL = "";
    private String mWebGID = "";
    private String mWebSite = "";
    private boolean mAlarmeHeure = false;
    private int mBluetoothKey = 0;

    // [0;4]
    private int mRssi = 0;
    // Raw RSSI thresholds; the level is the number of thresholds reached.
    private static final int RSSILEVELS[] = {
            -100,
            -90,
            -80,
            -60
    };

    private String updatedAt = ""; // Date de la dernière modification.
    private String sentAt = ""; // Date du dernier envoi de la programmation réussi.
    private String seenAt = "";

    private String programmingUpdatedAt = "";
    private String programmingSentAt = "";


    // Adresse et géolocalisation
    private String locationLabel = "";
    /**
     * Double.MAX_VALUE marks an unset coordinate; isLocationSet returns false while either
     * coordinate still holds it, and both decoders restore it when the key is absent or not
     * numeric.
     */
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;

    /**
     * Written under "automaticWaterBudget" and read back with a default of false by both decoders.
     */
    private boolean automaticWaterBudget;

    /**
     * Stored in JSON as its integer code rather than its name, so decoding depends on fromIntValue
     * matching that code.
     */
    private PowerSourceType powerSourceType;

    public static final String JSON_CTES_WEBSRV                     = "websrv";
    public static final String JSON_CTES_BLUETOOTHKEY               = "bluetoothkey";
    public static final String JSON_CTES_RSSI                       = "rssi";
    public static final String JSON_CTES_BATTERY_VOLTAGE            = "batteryVoltage";
    public static final String JSON_CTES_JUSTCREATED                = "justCreated";
    public static final String JSON_CTES_LOCATIONLABEL              = "address";
    public static final String JSON_CTES_LATITUDE                   = "latitude";
    public static final String JSON_CTES_LONGITUDE                  = "longitude";
    public static final String JSON_CTES_AUTOMATIC_WATER_BUDGET     = "automaticWaterBudget";
    /**
     * The stored key for updatedAt is "realyUpdatedAt"; jsonEncode, jsonDecode and jsonIJCDecode
     * all use this constant, so changing its value changes the local and the web format at once.
     */
    public static final String JSON_CTES_UPDATED_AT                 = "realyUpdatedAt";
    public static final String JSON_CTES_SENT_AT                    = "sentAt";
    public static final String JSON_CTES_SEEN_AT                    = "seenAt";
    public static final String JSON_CTES_PROGRAMMING_UPDATED_AT     = "programmingUpdatedAt";
    public static final String JSON_CTES_PROGRAMMING_SENT_AT        = "programmingSentAt";
    public static final String JSON_CTES_POWER_SOURCE_TYPE          = "powerSourceType";
    public static final String JSON_CTES_WAITING_FOR_STATUS_UPDATE  = "waitingForStatusUpdate";
    /**
     * Holds the same text as JSON_CTES_WEB_MASTER_VALVE, so jsonDecode and jsonIJCDecode read the
     * master valve flag from one key.
     */
    public static final String JSON_CTES_MASTER_VALVE               = "masterValve";
    public static final String JSON_CTES_WEB_MASTER_VALVE               = "masterValve";
    /**
     * Same text as JSON_CTES_POWER_STATE, so both decoders read powerState from the same key.
     */
    public static final String JSON_CTES_WEB_POWER_STATE                = "powerState";

    static public final String JSON_CTES_G_NAME                   = "gname";
    static public final String JSON_CTES_SSIDINSTALL              = "SsidInstall";
    static public final String JSON_CTES_PARENTSN                 = "ParentSN";
    static public final String JSON_CTES_PARENTMJORVSOFT          = "ParentMajorVSoft";
    static public final String JSON_CTES_POWER_STATE              = "powerState";
    static public final String JSON_CTES_WEBURL                   = "weburl";
    static public final String JSON_CTES_WEBGID                   = "webgid";
    static public final String JSON_CTES_WEBSITE                  = "website";

    // Web
    static public final String JSON_CTES_WEB_BATTERY_VOLTAGE  = "batteryVoltage";
    /**
     * The web format stores the device name under "name" where the local format uses "gname", and
     * the Bluetooth key under "securityKey" where the local format uses "bluetoothkey".
     */
    static public final String JSON_CTES_WEB_NAME             = "name";
    static public final String JSON_CTES_WEB_RSSI             = "rssi";
    static public final String JSON_CTES_WEB_BLUETOOTHKEY     = "securityKey";
    static public final String JSON_CTES_WEB_PROBES             = "probes";
    static public final String JSON_CTES_WEB_IS_AGRICULTURAL_STATION     = "isAgriculturalStation";
    static public final String JSON_CTES_WEB_IS_CONNECTED_PROBE     = "isConnectedProbe";
    static public final String JSON_CTES_WEB_IS_BOUND_TO_RELAY     = "isBoundToRelay";
    static public final String JSON_CTES_WEB_ANTI_THEFT     = "usesAntiTheft";
    private boolean waitingForStatusUpdate;


    private boolean isAgriculturalModuleGroupMasterValve;
    private boolean usesAntiTheft;
    private boolean isAgriculturalStation;
    private boolean isConnectedProbe;
    /**
     * Null until a decoder or setProbes supplies an array; optJSONArray also yields null when the
     * key is missing or does not hold an array.
     */
    private JSONArray probes;

    /**
     * Codes shared by powerMode and powerState; getPowerModeLabel maps them to label resources.
     */
    public static final int NOT_CHARGING = 0;
    public static final int CHARGING = 1;
    public static final int CHARGED = 2;
    /**
     * Carried by copyFieldsTo and its setter, but unlike powerState it is neither written by
     * jsonEncode nor read by either decoder.
     */
    private int powerMode;
    private boolean isBoundToRelay;
    private int powerState;



    /**
     * Sets the flags and power codes explicitly; the string fields and the Double.MAX_VALUE
     * coordinates already come from their field initializers.
     */
    public GeneralData() {
        justCreated = false;    // Par défaut..
        automaticWaterBudget = false;
        powerMode = NOT_CHARGING;
        powerState = NOT_CHARGING;
        powerSourceType = PowerSourceType.undefined;
        waitingForStatusUpdate = false;
        isAgriculturalModuleGroupMasterValve = false;
        usesAntiTheft = false;

        isAgriculturalStation = false;
        isConnectedProbe = false;
        probes = null;
        isBoundToRelay = false;

    }

    // Accesseurs
    public String getName() {
        return mName;
    }

    public void setName(String Name) {
        mName = Name;
    }

    public int getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.mBatteryVoltage = batteryVoltage;
    }

    public String getSsidInstall() { return mSsidInstall; }

    public void setSsidInstall(String  ssidinstall) {
        this.mSsidInstall = ssidinstall;
    }

    public String getParentSN() {
        return mParentSN;
    }
    public void setParentSN(String  parentSN) {
        this.mParentSN = parentSN;
    }

    public int getParentMajorVSoft() {
        return mParentMajorVSoft;
    }
    public void setParentMajorVSoft(int parentMajorVSoft) {
        this.mParentMajorVSoft = parentMajorVSoft;
    }

    public String getDateHeureCourante() {
        return mDateHeureCourante;
    }

    public void setDateHeureCourante(String mDateHeureCourante) {
        this.mDateHeureCourante = mDateHeureCourante;
    }

    /**
     * Returns the primitive flag boxed as a Boolean.
     */
    public Boolean getAlarmeHeure() {
        return mAlarmeHeure;
    }

    public void setAlarmeHeure(boolean mAlarmeHeure) {
        this.mAlarmeHeure = mAlarmeHeure;
    }


    public int getWebSrv() {
        return mWebSrv;
    }

    public void setWebSrv(int mWebSrv) {
        this.mWebSrv = mWebSrv;
    }

    public String getWebURL() {
        return mWebURL;
    }

    public void setWebURL(String mWebURL) {
        this.mWebURL = mWebURL;
    }

    public String getWebGID() {
        return mWebGID;
    }

    public void setWebGID(String mWebGID) {
        this.mWebGID = mWebGID;
    }

    public String getWebSite() {
        return mWebSite;
    }

    public void setWebSite(String mWebSite) {
        this.mWebSite = mWebSite;
    }

    public int getBluetoothKey() {return mBluetoothKey; }

    public void setBluetoothKey(int bluetoothKey) {
        this.mBluetoothKey = bluetoothKey;
    }

    public int getRssi() { return mRssi; }

    /**
     * Values outside 0 to 4 are ignored and the previous level is kept, so setRssi(5) leaves mRssi
     * unchanged; the decoders assign mRssi directly and skip this check.
     */
    public void setRssi(int rssi) {
        if((rssi>=0) && (rssi<=4)) {
            this.mRssi = rssi;
        }
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getSeenAt() {
        return seenAt;
    }

    public void setSeenAt(String seenAt) {
        this.seenAt = seenAt;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    public String getProgrammingUpdatedAt() {
        return programmingUpdatedAt;
    }

    public void setProgrammingUpdatedAt(String programmingUpdatedAt) {
        this.programmingUpdatedAt = programmingUpdatedAt;
    }

    public String getProgrammingSentAt() {
        return programmingSentAt;
    }

    public void setProgrammingSentAt(String programmingSentAt) {
        this.programmingSentAt = programmingSentAt;
    }

    public String getLocationLabel() {
        return locationLabel;
    }

    public void setLocationLabel(String locationLabel) { this.locationLabel = locationLabel; }

    /**
     * Returns the primitive boxed; isLocationSet compares the unboxed value against
     * Double.MAX_VALUE.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public static String getLocationString(Address address) {
        String string = "";
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            string = string + address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex()) {
                string = string + ", ";
            }
        }
        return string;
    }

    public static String getLocationStringWithoutFirst(Address address) {
        String string = "";
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            string = string + address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex()) {
                string = string + ", ";
            }
        }

        return string;
    }

    /**
     * Replaces the label and both coordinates from one Address, so the label stays in step with
     * the stored position.
     */
    public void setLocation(Address address) {
        setLocationLabel(getLocationString(address));
        setLatitude(address.getLatitude());
        setLongitude(address.getLongitude());
    }

    /**
     * A location counts as set only when neither coordinate equals the Double.MAX_VALUE marker; a
     * real coordinate of 0 still counts as set.
     */
    public boolean isLocationSet() {
        if (getLatitude() == Double.MAX_VALUE) return false;
        if (getLongitude() == Double.MAX_VALUE) return false;
        return true;
    }

    public void setAutomaticWaterBudget(boolean hasAutomaticWaterBudget) {
        automaticWaterBudget = hasAutomaticWaterBudget;
    }

    public boolean isUsingAutomaticWaterBudget() {
        return automaticWaterBudget;
    }

    public PowerSourceType getPowerSourceType() {
        return powerSourceType;
    }

    public void setPowerSourceType(PowerSourceType powerSourceType) {
        this.powerSourceType = powerSourceType;
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    public boolean isWaitingForStatusUpdate() {
        return waitingForStatusUpdate;
    }

    public void setWaitingForStatusUpdate(boolean waitingForStatusUpdate) {
        this.waitingForStatusUpdate = waitingForStatusUpdate;
    }

    public void setAgriculturalModuleGroupMasterValve(boolean isAgriculturalModuleGroupMasterValve) {
        this.isAgriculturalModuleGroupMasterValve = isAgriculturalModuleGroupMasterValve;
    }

    public boolean isAgriculturalModuleGroupMasterValve() {
        return isAgriculturalModuleGroupMasterValve;
    }

    public void setUsesAntiTheft(boolean usesAntiTheft) {
        this.usesAntiTheft = usesAntiTheft;
    }

    public boolean usesAntiTheft() {
        return usesAntiTheft;
    }

    public void setAgriculturalStation(boolean isAgriculturalStation) {
        this.isAgriculturalStation = isAgriculturalStation;
    }

    public boolean isAgriculturalStation() {
        return this.isAgriculturalStation;
    }

    public void setConnectedProbe(boolean isConnectedProbe) {
        this.isConnectedProbe = isConnectedProbe;
    }

    public boolean isConnectedProbe() {
        return this.isConnectedProbe;
    }

    public void setProbes(JSONArray probes) {
        this.probes = probes;
    }

    public JSONArray getProbes() {
        return this.probes;
    }

    public void setBoundToRelay(boolean isBoundToRelay) {
        this.isBoundToRelay = isBoundToRelay;
    }

    public boolean isBoundToRelay() {
        return this.isBoundToRelay;
    }

    /**
     * Converts both stored timestamp strings with WFBLUtils.getDateMillis and returns true when
     * the send time is equal to or later than the last update, so a send at the same millisecond
     * as the update counts as sent.
     */
    public boolean hasBeenSent() {
        long updatedAt = WFBLUtils.getDateMillis(this.updatedAt);
        long sentAt = WFBLUtils.getDateMillis(this.sentAt);
        return sentAt >= updatedAt;
    }

    /**
     * Copies every field except justCreated through the setters, so setRssi's range check applies
     * to the copied level; the probes array is passed by reference, so both objects then share one
     * JSONArray.
     */
    public void copyFieldsTo(GeneralData destination) {
        destination.setName(this.mName);
        destination.setSsidInstall(this.mSsidInstall);
        destination.setParentSN(this.mParentSN);
        destination.setParentMajorVSoft(this.mParentMajorVSoft);
        destination.setBatteryVoltage(this.mBatteryVoltage);
        destination.setDateHeureCourante(this.mDateHeureCourante);
        destination.setWebSrv(this.mWebSrv);
        destination.setWebURL(this.mWebURL);
        destination.setWebGID(this.mWebGID);
        destination.setWebSite(this.mWebSite);
        destination.setBluetoothKey(this.mBluetoothKey);
        destination.setRssi(this.mRssi);
        destination.setLocationLabel(this.locationLabel);
        destination.setLatitude(this.latitude);
        destination.setLongitude(this.longitude);
        destination.setUpdatedAt(this.updatedAt);
        destination.setSentAt(this.sentAt);
        destination.setSeenAt(this.seenAt);
        destination.setAutomaticWaterBudget(this.automaticWaterBudget);
        destination.setPowerMode(this.powerMode);
        destination.setPowerState(this.powerState);
        destination.setProgrammingUpdatedAt(this.programmingUpdatedAt);
        destination.setProgrammingSentAt(this.programmingSentAt);
        destination.setPowerSourceType(this.powerSourceType);
        destination.setWaitingForStatusUpdate(this.waitingForStatusUpdate);
        destination.setAgriculturalModuleGroupMasterValve(this.isAgriculturalModuleGroupMasterValve);
        destination.setUsesAntiTheft(this.usesAntiTheft);
        destination.setAgriculturalStation(this.isAgriculturalStation);
        destination.setConnectedProbe(this.isConnectedProbe);
        destination.setProbes(this.probes);
        destination.setBoundToRelay(this.isBoundToRelay);

    }


    /**
     * Writes into the caller's object instead of returning a new one, so keys already present stay
     * unless overwritten; a JSONException is swallowed and leaves the keys written before it in
     * place.
     */
    public void jsonEncode(JSONObject JObject) {
        try {
            JObject.put(JSON_CTES_UPDATED_AT, updatedAt);
            JObject.put(JSON_CTES_SENT_AT, sentAt);
            JObject.put(JSON_CTES_PROGRAMMING_UPDATED_AT, programmingUpdatedAt);
            JObject.put(JSON_CTES_PROGRAMMING_SENT_AT, programmingSentAt);
            JObject.put(JSON_CTES_LOCATIONLABEL, locationLabel);
            // Double.MAX_VALUE is finite, so an unset coordinate is written as that number and
            // decodes back to the unset marker.
            JObject.put(JSON_CTES_LATITUDE, latitude);
            JObject.put(JSON_CTES_LONGITUDE, longitude);

            JObject.put(JSON_CTES_G_NAME, mName);
            JObject.put(JSON_CTES_SSIDINSTALL, mSsidInstall);
            JObject.put(JSON_CTES_PARENTSN, mParentSN);
            JObject.put(JSON_CTES_PARENTMJORVSOFT, mParentMajorVSoft);
            JObject.put(JSON_CTES_BATTERY_VOLTAGE, mBatteryVoltage);
            JObject.put(JSON_CTES_POWER_STATE, powerState);
            JObject.put(JSON_CTES_SEEN_AT, seenAt);
            JObject.put(JSON_CTES_WEBSRV, mWebSrv);
            JObject.put(JSON_CTES_WEBURL, mWebURL);
            JObject.put(JSON_CTES_WEBGID, mWebGID);
            JObject.put(JSON_CTES_WEBSITE, mWebSite);
            JObject.put(JSON_CTES_BLUETOOTHKEY, mBluetoothKey);
            JObject.put(JSON_CTES_RSSI, mRssi);
            JObject.put(JSON_CTES_JUSTCREATED, justCreated);
            JObject.put(JSON_CTES_AUTOMATIC_WATER_BUDGET, automaticWaterBudget);
            // Stores the enum's integer code, for example 6 for solarPanel and 255 for undefined.
            JObject.put(JSON_CTES_POWER_SOURCE_TYPE, powerSourceType.getIntValue());
            JObject.put(JSON_CTES_WAITING_FOR_STATUS_UPDATE, waitingForStatusUpdate);
            JObject.put(JSON_CTES_MASTER_VALVE, isAgriculturalModuleGroupMasterValve);
            JObject.put(JSON_CTES_WEB_ANTI_THEFT, usesAntiTheft);

            JObject.put(JSON_CTES_WEB_IS_AGRICULTURAL_STATION, isAgriculturalStation);
            JObject.put(JSON_CTES_WEB_IS_CONNECTED_PROBE, isConnectedProbe);
            // Putting a null probes array removes the "probes" key instead of writing a value.
            JObject.put(JSON_CTES_WEB_PROBES, probes);
            JObject.put(JSON_CTES_WEB_IS_BOUND_TO_RELAY, isBoundToRelay);

        } catch (JSONException e) {
        }
    }

    /**
     * Writes only the name and the Bluetooth key, under the web key names "name" and
     * "securityKey".
     */
    public void jsonIJCEncode(JSONObject jObject) {
        try {
            jObject.put(JSON_CTES_WEB_NAME, mName);
            jObject.put(JSON_CTES_WEB_BLUETOOTHKEY, mBluetoothKey);
        } catch (JSONException e) {
        }
    }

    /**
     * Timestamps are read first with optString, which yields an empty string for a missing key.
     * The later getString and getInt calls throw JSONException for a missing or unconvertible key,
     * and the catch then ends decoding at that point. Fields after the failing key keep their
     * previous values.
     */
    public void jsonDecode(JSONObject JObject) {
        try {
            updatedAt = JObject.optString(JSON_CTES_UPDATED_AT);
            sentAt = JObject.optString(JSON_CTES_SENT_AT);
            programmingUpdatedAt = JObject.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
            programmingSentAt = JObject.optString(JSON_CTES_PROGRAMMING_SENT_AT);

            // From here the name, SSID, parent serial, parent software version, web settings,
            // Bluetooth key, RSSI and location label are required keys.
            mName = JObject.getString(JSON_CTES_G_NAME);
            mSsidInstall = JObject.getString(JSON_CTES_SSIDINSTALL);
            mParentSN = JObject.getString(JSON_CTES_PARENTSN);
            mParentMajorVSoft = JObject.getInt(JSON_CTES_PARENTMJORVSOFT);
            mBatteryVoltage = JObject.optInt(JSON_CTES_BATTERY_VOLTAGE, 0);
            powerState = JObject.optInt(JSON_CTES_POWER_STATE, 0);
            seenAt = JObject.optString(JSON_CTES_SEEN_AT);

            mWebSrv = JObject.getInt(JSON_CTES_WEBSRV);
            mWebURL = JObject.getString(JSON_CTES_WEBURL);
            mWebGID = JObject.getString(JSON_CTES_WEBGID);
            mWebSite = JObject.getString(JSON_CTES_WEBSITE);
            mBluetoothKey = JObject.getInt(JSON_CTES_BLUETOOTHKEY);
            mRssi = JObject.getInt(JSON_CTES_RSSI);
            locationLabel = JObject.getString(JSON_CTES_LOCATIONLABEL);
            // A missing or non-numeric coordinate falls back to Double.MAX_VALUE, which
            // isLocationSet treats as unset.
            latitude = JObject.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
            longitude = JObject.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
            automaticWaterBudget = JObject.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
            justCreated = JObject.optBoolean(JSON_CTES_JUSTCREATED);
            // optInt yields 0 for a missing key, and no PowerSourceType has code 0, so
            // fromIntValue returns undefined.
            powerSourceType = PowerSourceType.fromIntValue(JObject.optInt(JSON_CTES_POWER_SOURCE_TYPE));
            waitingForStatusUpdate = JObject.optBoolean(JSON_CTES_WAITING_FOR_STATUS_UPDATE);
            isAgriculturalModuleGroupMasterValve = JObject.optBoolean(JSON_CTES_MASTER_VALVE, false);

            isAgriculturalStation = JObject.optBoolean(JSON_CTES_WEB_IS_AGRICULTURAL_STATION, false);
            isConnectedProbe = JObject.optBoolean(JSON_CTES_WEB_IS_CONNECTED_PROBE, false);
            // Null when the key is absent or not an array, replacing any probes held before.
            probes = JObject.optJSONArray(JSON_CTES_WEB_PROBES);
            usesAntiTheft = JObject.optBoolean(JSON_CTES_WEB_ANTI_THEFT, false);

            isBoundToRelay = JObject.optBoolean(JSON_CTES_WEB_IS_BOUND_TO_RELAY, false);

        } catch (JSONException e) {
        }

    }


    /**
     * Uses only opt getters, so it never throws and never stops early. Each field it covers is
     * overwritten, and a missing key resets that field to an empty string, 0, false or
     * Double.MAX_VALUE. The SSID, parent data and web URL settings are left untouched.
     */
    public void jsonIJCDecode(JSONObject JObject) {
        // Decoding webservice information
        mName         = JObject.optString(JSON_CTES_WEB_NAME);
        mBatteryVoltage = JObject.optInt(JSON_CTES_WEB_BATTERY_VOLTAGE, 0);
        powerState   = JObject.optInt(JSON_CTES_WEB_POWER_STATE, 0);
        mBluetoothKey = JObject.optInt(JSON_CTES_WEB_BLUETOOTHKEY);
        updatedAt = JObject.optString(JSON_CTES_UPDATED_AT);
        sentAt = JObject.optString(JSON_CTES_SENT_AT);
        seenAt = JObject.optString(JSON_CTES_SEEN_AT);
        programmingUpdatedAt = JObject.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
        programmingSentAt = JObject.optString(JSON_CTES_PROGRAMMING_SENT_AT);
        // Assigned directly, without the 0 to 4 check that setRssi applies.
        mRssi         = JObject.optInt(JSON_CTES_WEB_RSSI);
        locationLabel = JObject.optString(JSON_CTES_LOCATIONLABEL);
        latitude = JObject.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
        longitude = JObject.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
        automaticWaterBudget = JObject.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
        powerSourceType = PowerSourceType.fromIntValue(JObject.optInt(JSON_CTES_POWER_SOURCE_TYPE));
        waitingForStatusUpdate = JObject.optBoolean(JSON_CTES_WAITING_FOR_STATUS_UPDATE);
        isAgriculturalModuleGroupMasterValve = JObject.optBoolean(JSON_CTES_WEB_MASTER_VALVE, false);
        usesAntiTheft = JObject.optBoolean(JSON_CTES_WEB_ANTI_THEFT, false);

        isAgriculturalStation = JObject.optBoolean(JSON_CTES_WEB_IS_AGRICULTURAL_STATION, false);
        isConnectedProbe = JObject.optBoolean(JSON_CTES_WEB_IS_CONNECTED_PROBE, false);
        probes = JObject.optJSONArray(JSON_CTES_WEB_PROBES);
        isBoundToRelay = JObject.optBoolean(JSON_CTES_WEB_IS_BOUND_TO_RELAY, false);
    }



    /**
     * Counts how many RSSILEVELS thresholds the raw value reaches, stopping at the first one it
     * misses, giving 0 to 4. For example, -85 passes -100 and -90 but not -80, so the level is 2.
     * A value of -50 gives 4 and -110 gives 0.
     */
    public static int RssiRawToLevel(int RssiRaw) {
        int level = 0;
        int count = RSSILEVELS.length;

        while (level < count && RssiRaw >= RSSILEVELS[level]) {
            level++;
        }
        return level;
    }

    /**
     * Compares exactly with String.equals, so any difference in case or spacing counts as
     * different, and a null argument returns true.
     */
    public boolean isNameDifferent(String name) {
        return !this.getName().equals(name);
    }

    public int getPowerMode() {
        return powerMode;
    }

    public void setPowerMode(int powerMode) {
        this.powerMode = powerMode;
    }

    /**
     * Returns a string resource id rather than text; codes 0, 1 and 2 give the solar panel,
     * intermittent and continuous labels, and any other value gives the undefined label.
     */
    public int getPowerModeLabel() {
        switch (powerMode) {
            case NOT_CHARGING:
                return R.string.solarPanel;
            case CHARGING:
                return R.string.intermittent;
            case CHARGED:
                return R.string.continuous;
            default:
                return R.string.undefined;
        }
    }

    public int getPowerState() {
        return powerState;
    }

    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }

    /**
     * Each constant carries the integer code used in JSON: undefined uses 255 and the others use 1
     * to 11.
     */
    public enum PowerSourceType {
        undefined(255),
        nineVolts(1),
        tripleA(2),
        alternativeCurrent24V(3),
        directCurrent12V(4),
        directCurrent24V(5),
        solarPanel(6),
        lithium7V2(7),
        lead4V2(8),
        lithium3V6(9),
        alternativeCurrent220V(10),
        lithiumSaft3V65(11);

        private int intValue;
        PowerSourceType(int value) {
            this.intValue = value;
        }

        public int getIntValue() {
            return this.intValue;
        }

        /**
         * Known types get a fixed text; only undefined falls through the switch and gets the
         * localized undefined string from the application resources.
         */
        public String toString() {
            switch (this) {
                case nineVolts:                 return "9V";
                case tripleA:                   return "AAA";
                case alternativeCurrent24V:     return "AC 24V";
                case directCurrent12V:          return "DC 12V";
                case directCurrent24V:          return "DC 24V";
                case solarPanel:                return "solarPanel";
                case lithium7V2:                return "Lithium 7.2V";
                case lead4V2:                   return "Lead 4.2V";
                case lithium3V6:                return "Lithium 3.6V";
                case alternativeCurrent220V:    return "AC 220V";
                case lithiumSaft3V65:           return "Lithium 3.65V";
            }
            return App.getInstance().getResources().getString(R.string.undefined);
        }

        /**
         * Linear search over all constants; a code with no match, such as 0 or 12, maps to
         * undefined.
         */
        public static PowerSourceType fromIntValue(int intValue) {
            for (PowerSourceType value: PowerSourceType.values()) {
                if (value.getIntValue() == intValue) {
                    return value;
                }
            }
            return PowerSourceType.undefined;
        }

        /**
         * Reference 178 yields nineVolts then tripleA, and any other number yields an empty list;
         * a new list is built on each call, so callers may change it freely.
         */
        public static ArrayList<PowerSourceType> getAvailableSourceTypes(int referentialNum) {
            ArrayList<PowerSourceType> array = new ArrayList<>();
            if (referentialNum == 178) {
                array.add(nineVolts);
                array.add(tripleA);
            }
            return array;
        }
    }
}
