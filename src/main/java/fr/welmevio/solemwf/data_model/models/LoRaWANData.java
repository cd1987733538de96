/*
 * Stores seven LoRaWAN identity strings and moves them between objects and two JSON layouts.
 * jsonEncode writes all seven fields under keys prefixed with "loRaWAN-", and jsonDecode reads
 * them back. The IJC layout uses short key names and carries only devEUI, appEUI and appKey in
 * both directions. isConfigured decides from appEUI and appKey alone whether real values have been
 * entered. Every field starts as an empty string.
 */
package fr.welmevio.solemwf.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

public class LoRaWANData {

    protected String loRaWAN_devEUI = "";
    protected String loRaWAN_hwEUI = "";
    protected String loRaWAN_appEUI = "";
    protected String loRaWAN_appKey = "";
    protected String loRaWAN_appSKey = "";
    protected String loRaWAN_nwkSKey = "";
    protected String loRaWAN_devAddress = "";

    // Gestion des propriétés
    public String getLoRaWAN_devEUI() {return loRaWAN_devEUI;}
    /**
     * Each setter stores the value as given, with no format or null check.
     */
    public void setLoRaWAN_devEUI(String value) {loRaWAN_devEUI = value;}
    public String getLoRaWAN_hwEUI() {return loRaWAN_hwEUI;}
    public void setLoRaWAN_hwEUI(String value) {loRaWAN_hwEUI = value;}
    public String getLoRaWAN_appEUI() {return loRaWAN_appEUI;}
    public void setLoRaWAN_appEUI(String value) {loRaWAN_appEUI = value;}
    public String getLoRaWAN_appKey() {return loRaWAN_appKey;}
    public void setLoRaWAN_appKey(String value) {loRaWAN_appKey = value;}
    public String getLoRaWAN_appSKey() {return loRaWAN_appSKey;}
    public void setLoRaWAN_appSKey(String value) {loRaWAN_appSKey = value;}
    public String getLoRaWAN_nwkSKey() {return loRaWAN_nwkSKey;}
    public void setLoRaWAN_nwkSKey(String value) {loRaWAN_nwkSKey = value;}
    public String getLoRaWAN_devAddress() {return loRaWAN_devAddress;}
    public void setLoRaWAN_devAddress(String value) {loRaWAN_devAddress = value;}

    //Copier tous les champs vers une autre variable
    public boolean copyFieldsTo(LoRaWANData ctDestination) {
        // Each field goes through the destination's setter, and the method always returns true.
        ctDestination.setLoRaWAN_devEUI(loRaWAN_devEUI);
        ctDestination.setLoRaWAN_hwEUI(loRaWAN_hwEUI);
        ctDestination.setLoRaWAN_appEUI(loRaWAN_appEUI);
        ctDestination.setLoRaWAN_appKey(loRaWAN_appKey);
        ctDestination.setLoRaWAN_appSKey(loRaWAN_appSKey);
        ctDestination.setLoRaWAN_nwkSKey(loRaWAN_nwkSKey);
        ctDestination.setLoRaWAN_devAddress(loRaWAN_devAddress);

        return true;
    }

    // JSON : Constantes (clés de la nation)
    public static final String JSON_CTES_M_LORAWAN_DEV_EUI = "loRaWAN-DevEUI";
    public static final String JSON_CTES_M_LORAWAN_HW_EUI = "loRaWAN-HwEUI";
    public static final String JSON_CTES_M_LORAWAN_APP_EUI = "loRaWAN-AppEUI";
    public static final String JSON_CTES_M_LORAWAN_APP_KEY = "loRaWAN-AppKey";
    public static final String JSON_CTES_M_LORAWAN_APP_S_KEY = "loRaWAN-AppSKey";
    public static final String JSON_CTES_M_LORAWAN_NWK_S_KEY = "loRaWAN-NwkSKey";
    public static final String JSON_CTES_M_LORAWAN_DEV_ADDRESS= "loRaWAN-DevAddress";
    //Noms des champs de la nation WEB
    public static final String JSON_CTES_WEB_LORAWAN_DEV_EUI = "devEUI";
    public static final String JSON_CTES_WEB_LORAWAN_HW_EUI = "hwEUI";
    public static final String JSON_CTES_WEB_LORAWAN_APP_EUI = "appEUI";
    public static final String JSON_CTES_WEB_LORAWAN_APP_KEY = "appKey";
    public static final String JSON_CTES_WEB_LORAWAN_APP_S_KEY = "appSKey";
    public static final String JSON_CTES_WEB_LORAWAN_NWK_S_KEY = "nwkSKey";
    public static final String JSON_CTES_WEB_LORAWAN_DEV_ADDRESS= "devAddress";

    // JSON Encodeur
    public void jsonEncode(JSONObject object) {
        try {
            // A failing put is swallowed, so earlier keys stay written and later ones are missing.
            object.put(JSON_CTES_M_LORAWAN_DEV_EUI, loRaWAN_devEUI);
            object.put(JSON_CTES_M_LORAWAN_HW_EUI, loRaWAN_hwEUI);
            object.put(JSON_CTES_M_LORAWAN_APP_EUI, loRaWAN_appEUI);
            object.put(JSON_CTES_M_LORAWAN_APP_KEY, loRaWAN_appKey);
            object.put(JSON_CTES_M_LORAWAN_APP_S_KEY, loRaWAN_appSKey);
            object.put(JSON_CTES_M_LORAWAN_NWK_S_KEY, loRaWAN_nwkSKey);
            object.put(JSON_CTES_M_LORAWAN_DEV_ADDRESS, loRaWAN_devAddress);
        } catch (JSONException jse) {

        }
    }
    //JSON Encodeur pour IJC*
    public void jsonIJCEncode(JSONObject object) {
        try {
            // Only these three fields are written in this layout; the other four fields are not
            // included.
            object.put(JSON_CTES_WEB_LORAWAN_DEV_EUI, loRaWAN_devEUI);
            object.put(JSON_CTES_WEB_LORAWAN_APP_EUI, loRaWAN_appEUI);
            object.put(JSON_CTES_WEB_LORAWAN_APP_KEY, loRaWAN_appKey);
        } catch (JSONException jse) {

        }
    }
    // JSON Décodeur
    public void jsonDecode(JSONObject object) {
        // optString returns an empty string for a missing key, so absent keys overwrite the
        // current values with "" rather than keeping them; decoding an empty object clears all
        // seven fields, which makes isConfigured return false.
        loRaWAN_devEUI = object.optString(JSON_CTES_M_LORAWAN_DEV_EUI);
        loRaWAN_hwEUI = object.optString(JSON_CTES_M_LORAWAN_HW_EUI);
        loRaWAN_appEUI = object.optString(JSON_CTES_M_LORAWAN_APP_EUI);
        loRaWAN_appKey = object.optString(JSON_CTES_M_LORAWAN_APP_KEY);
        loRaWAN_appSKey = object.optString(JSON_CTES_M_LORAWAN_APP_S_KEY);
        loRaWAN_nwkSKey = object.optString(JSON_CTES_M_LORAWAN_NWK_S_KEY);
        loRaWAN_devAddress = object.optString(JSON_CTES_M_LORAWAN_DEV_ADDRESS);
    }
    // JSON Décodeur pour IJC
    public void jsonIJCDecode(JSONObject object) {
        // Each key is read in its own try block, so a missing key leaves only that field unchanged
        // and the other two are still read; for example, an object holding only appKey updates
        // appKey alone.
        try {
            loRaWAN_devEUI = object.getString(JSON_CTES_WEB_LORAWAN_DEV_EUI);
        } catch (JSONException jse) {

        }
        try {
            loRaWAN_appEUI = object.getString(JSON_CTES_WEB_LORAWAN_APP_EUI);
        } catch (JSONException jse) {

        }
        try {
            loRaWAN_appKey = object.getString(JSON_CTES_WEB_LORAWAN_APP_KEY);
        } catch (JSONException jse) {

        }
    }

    public boolean isDifferent(LoRaWANData other) {
        return false;
    }

    //Est-ce que la configuration AppEUI et AppKey a été faite ou si on a les valeurs par défaut ?
    public boolean isConfigured() {
        // Returns false when appEUI or appKey is empty or equals, ignoring case, one of the
        // repeated-F or repeated-zero strings listed here; any other pair of values counts as
        // configured.
        return !(getLoRaWAN_appEUI().isEmpty() ||
                (getLoRaWAN_appEUI().equalsIgnoreCase("FFFFFFFFFFFFFFFF")) ||
                (getLoRaWAN_appEUI().equalsIgnoreCase("0000000000000000")) ||
                getLoRaWAN_appKey().isEmpty() ||
                (getLoRaWAN_appKey().equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) ||
                (getLoRaWAN_appKey().equalsIgnoreCase("00000000000000000000000000000000")));
    }

    public static String getDefaultAppEUI(){
        return "YOUR_APP_EUI";
    }
}
