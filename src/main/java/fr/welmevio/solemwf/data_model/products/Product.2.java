package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.tcp.XML_BaseLink;
import fr.welmevio.solemwf.data_model.models.AgriculturalData;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.InstallationData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.LoRaWANData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.MasterValveData;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;
import fr.welmevio.solemwf.data_model.models.MistingData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public GeneralData generalData;
    public CommunicationData communicationData;
    public InstallationData installationData;
    public ArrayList<Output> outputs;
    public ManufacturerData manufacturerData;
    public IrrigationData irrigationData;
    public IrrigationStatusData irrigationStatusData;
    public MistingData mistingData;
    public LightingData lightingData;
    public LightingStatusData lightingStatusData;
    public RelayScanStatusData relayScanStatusData;
    public RelayInventory relayInventory;
    public AgriculturalData agriculturalData;
    public AgriculturalStatusData agriculturalStatusData;
    public InputsData inputsData;
    public LoRaWANData loRaWANData;
    public MasterValveData masterValveData;
    public MasterValveStatusData masterValveStatusData;
    public boolean disabled;
    public JSONObject disabledDetails;
    public double currentFlowRate;
    public double dailyConsumptionForToday;
    public double dailyWaterConsumption;
    protected int mPhase = 0;
    protected XML_BaseLink mXMLLink = null;
    protected HTTP_BaseLink mHTTPLink = null;
    private boolean isDemo;

    // The numeric values below are product type codes reported by ManufacturerData.getType().
    public boolean isHybridProduct() {
        // Every code listed here also appears in isBluetooth. The list must be edited together
        // with the other type tables in this class when a type is added. manufacturerData must be
        // non-null, which the shared constructor setup ensures.
        return manufacturerData.getType() == 5 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 8 ||
                manufacturerData.getType() == 36 ||
                manufacturerData.getType() == 15 ||
                manufacturerData.getType() == 14 ||
                manufacturerData.getType() == 230 ||
                manufacturerData.getType() == 238 ||
                manufacturerData.getType() == 117 ||
                manufacturerData.getType() == 126 ||
                manufacturerData.getType() == 116 ||
                manufacturerData.getType() == 124 ||
                manufacturerData.getType() == 162 ||
                manufacturerData.getType() == 214 ||
                manufacturerData.getType() == 222 ||
                manufacturerData.getType() == 38 ||
                manufacturerData.getType() == 46 ||
                manufacturerData.getType() == 16 ||
                manufacturerData.getType() == 17 ||
                manufacturerData.getType() == 19 ||
                manufacturerData.getType() == 20 ||
                manufacturerData.getType() == 26 ||
                manufacturerData.getType() == 102 ||
                manufacturerData.getType() == 110 ||
                manufacturerData.getType() == 79 ||
                manufacturerData.getType() == 71 ||
                manufacturerData.getType() == 37 ||
                manufacturerData.getType() == 39 ||
                manufacturerData.getType() == 40 ||
                manufacturerData.getType() == 41 ||
                manufacturerData.getType() == 35 ||
                manufacturerData.getType() == 12 ||
                manufacturerData.getType() == 31 ||
                manufacturerData.getType() == 32 ||
                manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 53 ||
                manufacturerData.getType() == 54 ||
                manufacturerData.getType() == 28;
    }

    public boolean isUSProduct() {
        return manufacturerData.getType() == 9 ||
                manufacturerData.getType() == 36 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 14 ||
                manufacturerData.getType() == 46 ||
                manufacturerData.getType() == 124 ||
                manufacturerData.getType() == 126 ||
                manufacturerData.getType() == 222 ||
                manufacturerData.getType() == 238 ||
                manufacturerData.getType() == 250 ||
                manufacturerData.getType() == 17 ||
                manufacturerData.getType() == 20 ||
                manufacturerData.getType() == 110 ||
                manufacturerData.getType() == 79 ||
                manufacturerData.getType() == 39 ||
                manufacturerData.getType() == 41 ||
                manufacturerData.getType() == 12 ||
                manufacturerData.getType() == 32 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 54;
    }

    /**
     * All four codes are also hybrid types. 30 and 54 are also US products.
     */
    public boolean isPressureAnalyzer() {
        return manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 53 ||
                manufacturerData.getType() == 54;
    }

    /**
     * Setting one link clears the other, so at most one of the two is ever set.
     */
    public void SetXMLLink(XML_BaseLink link) {
        this.mXMLLink = link;
        this.mHTTPLink = null;
    }

    /**
     * Setting one link clears the other, so at most one of the two is ever set.
     */
    public void SetHTTPLink(HTTP_BaseLink link) {
        this.mXMLLink = null;
        this.mHTTPLink = link;
    }

    // Shared initialisation used by the constructors.
    private void DansConstructeurs() {
        this.manufacturerData = new ManufacturerData();
        this.installationData = new InstallationData();
        this.generalData = new GeneralData();
        this.communicationData = new CommunicationData();
        this.outputs = new ArrayList<Output>();
        // Always 12 outputs, indexed 0 to 11, whatever getNbOut reports. Decoded output indexes
        // must stay below this size to be applied.
        for (int i = 0; i < 12; i++) {
            this.outputs.add(new Output(i));
        }

        // These blocks start null and are never created in this class, so every user must check
        // them for null.
        this.irrigationStatusData = null;
        this.irrigationData = null;
        this.mistingData = null;
        this.lightingData = null;
        this.lightingStatusData = null;
        this.relayScanStatusData = null;
        this.relayInventory = null;
        this.agriculturalData = null;
        this.agriculturalStatusData = null;
        this.masterValveData = null;
        this.masterValveStatusData = null;
        this.inputsData = null;
        this.loRaWANData = null;
    }

    /**
     * Compares only up to the shorter output list, so extra outputs on either side are ignored.
     * Each name on the argument's outputs must be non-null, because equals is called on it.
     */
    public boolean areStationsNameDifferent(Product product) {
        for (int index = 0; index < outputs.size() && index < product.outputs.size(); index++) {
            if (!product.outputs.get(index).getName().equals(outputs.get(index).getName())) {
                return true;
            }
        }
        return false;
    }

    public void resetStationsName() {
        for (int index = 0; index < outputs.size(); index++) {
            outputs.get(index).resetName();
        }
    }

    /**
     * Copies only the demo flag, the product name and the outputs shared by both lists. The result
     * is always true.
     */
    public boolean copyFieldsTo(Product product) {
        boolean ret = true;
        product.isDemo = isDemo;
        product.generalData.setName(generalData.getName());

        for (int index = 0; (index < this.outputs.size()) & (index < product.outputs.size()); index++) {
            this.outputs.get(index).copyFieldsTo(product.outputs.get(index));
        }

        return ret;
    }

    /**
     * Both fields are copied as they are, so the target gets the same link objects and also the
     * same null in the unused slot.
     */
    public void transfertCommunicationDatas(Product product) {
        product.mXMLLink = mXMLLink;
        product.mHTTPLink = mHTTPLink;
    }

    /**
     * Online status is only ever raised on the target, never cleared. An offline source leaves the
     * target's previous online flag unchanged, while the three "by" flags are always overwritten.
     */
    public void copyStatusTo(Product product) {
        product.generalData.setBatteryVoltage(generalData.getBatteryVoltage());
        product.generalData.setRssi(generalData.getRssi());
        if (communicationData.isOnline()) {
            product.communicationData.setOnline();
        }
        product.communicationData.setByNet(communicationData.isByNet());
        product.communicationData.setByWebSrv(communicationData.isByWebSrv());
        product.communicationData.setByBluetooth(communicationData.getBluetoothDevice() != null);
    }

    /**
     * Each optional key has its own try, so a failure on one key does not skip the keys after it.
     * isDemo is written as 1 or 0, while disabled is written as a boolean. disabledDetails is
     * omitted when null.
     */
    public void jsonEncode(JSONObject jsonObject) {
        this.manufacturerData.jsonEncode(jsonObject);
        this.generalData.jsonEncode(jsonObject);
        try {
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; index < this.outputs.size(); index++) {
                jsonArray.put(this.outputs.get(index).jsonEncode());
            }
            jsonObject.put("Outputs", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.communicationData.jsonEncode(jsonObject);
        try {
            jsonObject.put("isDemo", this.isDemo() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("disabled", disabled);
            if (disabledDetails != null) {
                jsonObject.put("disabledDetails", disabledDetails);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("currentFlowRate", currentFlowRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("dailyConsumptionForToday", dailyConsumptionForToday);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("dailyWaterConsumption", dailyWaterConsumption);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first getNbOut outputs are sent. For example, with getNbOut 6 and 12 outputs,
     * indexes 0 to 5 are encoded. Manufacturer data is not written here, and the array key is
     * lowercase "outputs", unlike "Outputs" in jsonEncode.
     */
    public void jsonIJCEncode(JSONObject jsonObject) {
        this.generalData.jsonIJCEncode(jsonObject);
        try {
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; ((index < this.outputs.size()) & (index < this.manufacturerData.getNbOut())); index++) {
                jsonArray.put(this.outputs.get(index).jsonIJCEncode(this.isWateringProduct()));
            }
            jsonObject.put("outputs", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.communicationData.jsonIJCEncode(jsonObject);
    }

    /**
     * Manufacturer data is decoded first so that getNbOut already holds the incoming count when it
     * bounds the output loop. Outputs map by array position. A missing "Outputs" array throws
     * inside the try, which skips only the outputs; the later keys are still read. The optDouble
     * calls without a default give NaN for a missing key, whereas jsonIJCDecode gives 0.
     */
    public void jsonDecode(JSONObject jsonObject) {
        this.manufacturerData.jsonDecode(jsonObject);
        this.generalData.jsonDecode(jsonObject);
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("Outputs");
            for (int index = 0; (index < jsonArray.length()) & (index < this.outputs.size()) & (index < this.manufacturerData.getNbOut()); index++) {
                JSONObject object = jsonArray.getJSONObject(index);
                this.outputs.get(index).jsonDecode(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.communicationData.jsonDecode(jsonObject);
        this.setDemo(jsonObject.optInt("isDemo", 0) == 1);
        this.disabled = jsonObject.optBoolean("disabled");
        this.disabledDetails = jsonObject.optJSONObject("disabledDetails");
        this.currentFlowRate = jsonObject.optDouble("currentFlowRate");
        this.dailyConsumptionForToday = jsonObject.optDouble("dailyConsumptionForToday");
        this.dailyWaterConsumption = jsonObject.optDouble("dailyWaterConsumption");
    }

    /**
     * The nested "status" object is handed to URLStatus before any other block of this object is
     * decoded. Outputs are placed by their "index" field, not by array position; entries with no
     * index or an index at or past the output list size are skipped. Unlike jsonDecode, getNbOut
     * does not limit this loop.
     */
    public void jsonIJCDecode(JSONObject jsonObject) {
        JSONObject statusObject = jsonObject.optJSONObject("status");
        if (statusObject != null) {
            URLStatus traitement = new URLStatus(this);
            traitement.handleState(statusObject.toString());
        }
        this.manufacturerData.jsonIJCDecode(jsonObject);
        this.generalData.jsonIJCDecode(jsonObject);
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("outputs");
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject object = jsonArray.getJSONObject(index);
                int outputIndex = object.optInt("index", -1);
                if ((outputIndex != -1) && (outputIndex < this.outputs.size())) {
                    this.outputs.get(outputIndex).jsonIJCDecode(object, this.isWateringProduct());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.communicationData.jsonIJCDecode(jsonObject);
        this.disabled = jsonObject.optBoolean("disabled");
        this.disabledDetails = jsonObject.optJSONObject("disabledDetails");
        this.currentFlowRate = jsonObject.optDouble("currentFlowRate", 0);
        this.dailyConsumptionForToday = jsonObject.optDouble("dailyConsumptionForToday", 0);
        this.dailyWaterConsumption = jsonObject.optDouble("dailyWaterConsumption", 0);
    }

    public int getPhase() {
        return (this.mPhase);
    }

    public void setPhase(int phase) {
        this.mPhase = phase;
    }

    /**
     * Any Bluetooth type qualifies once the major version reaches 6.
     */
    public boolean isBluetoothAndV6() {
        return isBluetooth() & (manufacturerData.getMajorVSoft() >= 6);
    }

    /**
     * Major version 5 or more counts only for types 226, 34, 98 and 178. Every operand is
     * evaluated because the code uses & rather than &&.
     */
    public boolean isBluetoothAndV5() {
        return isBluetooth() & ((manufacturerData.getMajorVSoft() >= 5) & ((manufacturerData.getType() == 226) || (manufacturerData.getType() == 34) || (manufacturerData.getType() == 98) || (manufacturerData.getType() == 178)));
    }

    /**
     * Matches only major version exactly 3 on type 34.
     */
    public boolean isBluetoothAndV3() {
        return isBluetooth() & ((manufacturerData.getMajorVSoft() == 3) & (manufacturerData.getType() == 34));
    }

    /**
     * Any Bluetooth type with major version 0 to 2.
     */
    public boolean isBluetoothAndV1() {
        return isBluetooth() & (manufacturerData.getMajorVSoft() < 3);
    }

    /**
     * The order of checks matters. Demo products are refused before anything else. Type 254 is
     * accepted without any transport test. Types 82 and 66 appear in isBluetooth, so a major
     * version of 6 or more would otherwise pass isBluetoothAndV6; they are therefore rejected
     * before that test.
     */
    public boolean isIJCCompatible() {

        if (isDemo()) {
            return false;
        }

        if (manufacturerData.getType() == 254)
            return true;

        if ((manufacturerData.getType() == 82) || (manufacturerData.getType() == 66)) {
            return false;
        }

        if (isBluetoothAndV6() || isWifiAndHttpV2()) {
            return true;
        }

        if (isBluetoothAndV5()) {
            return true;
        }

        if (isWifiAndHttp()) {
            return true;
        }

        return false;
    }

    public static boolean isQRCodeSetup(ProductCategory productCategory) {
        switch (productCategory) {
            case taggy:
            case agriculturalStation:
            case connectedProbes:
                return true;
            default:
                return false;
        }
    }

    public boolean isBluetooth() {
        switch (manufacturerData.getType()) {
            case 5:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 46:
            case 53:
            case 54:
            case 66:
            case 71:
            case 79:
            case 82:
            case 98:
            case 102:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 162:
            case 178:
            case 214:
            case 222:
            case 226:
            case 230:
            case 238:
                return true;
            default:
                break;
        }
        return false;
    }

    public static boolean isBluetooth(ProductCategory productCategory) {
        switch (productCategory) {
            case lrag:
            case lrpm:
            case lrms:
            case lrfl:
            case lrpr:
            case bstReact:
            case lrmb30:
            case bst:
            case lrmb:
            case lrmb10:
            case bstAutonomous:
            case lripwan:
            case blis:
            case lris:
            case blol:
            case lrol:
            case blnr:
            case blag:
            case smartis:
            case joro:
            case lripfl:
            case blip:
            case lrip:
            case blipV2:
            case agriculturalStation:
            case connectedProbes:
            case lrmswan:
                return true;
            default:
                return false;
        }
    }

    public boolean isWifi() {
        switch (manufacturerData.getType()) {
            case 1:
            case 5:
            case 9:
            case 13:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 29:
            case 30:
            case 31:
            case 32:
            case 38:
            case 46:
            case 53:
            case 54:
            case 67:
            case 71:
            case 79:
            case 102:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 162:
            case 214:
            case 222:
            case 230:
            case 238:
            case 242:
            case 250:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Every code here is also in isWifi.
     */
    public boolean isWifiConfigurable() {
        switch (manufacturerData.getType()) {
            case 5:
            case 13:
            case 162:
            case 16:
            case 17:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    public boolean isCellular() {
        switch (manufacturerData.getType()) {
            case 8:
            case 12:
            case 14:
            case 15:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                return true;
            default:
                return false;
        }
    }

    public boolean isPowerSourceTypeConfigurable() {
        switch (manufacturerData.getType()) {
            case 178:
                return true;
            default:
                return false;
        }
    }

    public boolean isAccessRequestEnabled() {
        switch (manufacturerData.getType()) {
            case 254:
                return true;
            default:
                return false;
        }
    }

    /**
     * Radio products are judged by their parent's major version, not their own. With the same
     * Wi-Fi test, this method and isWifiAndTcp are exact complements. For example, a parent major
     * version of 3 selects TCP and 4 selects HTTP.
     */
    public boolean isWifiAndHttp() {
        boolean httpRequested = isWifi(manufacturerData.getType());
        boolean versionMatched = (isRadioProduct()) ? (generalData.getParentMajorVSoft() >= 4) :
                (manufacturerData.getMajorVSoft() >= 4);
        return (httpRequested & versionMatched);
    }

    /**
     * Wi-Fi types below the HTTP version threshold fall back to TCP.
     */
    public boolean isWifiAndTcp() {
        boolean httpRequested = isWifi(manufacturerData.getType());
        boolean versionMatched = (isRadioProduct()) ? (generalData.getParentMajorVSoft() >= 4) :
                (manufacturerData.getMajorVSoft() >= 4);
        return (httpRequested & !versionMatched);
    }

    /**
     * A non-radio product needs both a type from this list and major version 6 or more. A radio
     * product needs only a parent major version of 6 or more.
     */
    public boolean isWifiAndHttpV2() {
        boolean httpRequested = isWifi(manufacturerData.getType());
        boolean versionMatched = (isRadioProduct()) ? (generalData.getParentMajorVSoft() >= 6) :
                ((manufacturerData.getType() == 5) |
                        (manufacturerData.getType() == 13) |
                        (manufacturerData.getType() == 8) |
                        (manufacturerData.getType() == 36) |
                        (manufacturerData.getType() == 15) |
                        (manufacturerData.getType() == 14) |
                        (manufacturerData.getType() == 162) |
                        (manufacturerData.getType() == 16) |
                        (manufacturerData.getType() == 17) |
                        (manufacturerData.getType() == 19) |
                        (manufacturerData.getType() == 20) |
                        (manufacturerData.getType() == 37) |
                        (manufacturerData.getType() == 39) |
                        (manufacturerData.getType() == 40) |
                        (manufacturerData.getType() == 41) |
                        (manufacturerData.getType() == 35) |
                        (manufacturerData.getType() == 12)) &
                        (manufacturerData.getMajorVSoft() >= 6);
        return (httpRequested & versionMatched);
    }

    /**
     * Defaults to true for every type, including unknown ones. Only 117 and 126 return false.
     */
    public boolean usesRemoteInputFunctions() {
        switch (manufacturerData.getType()) {
            case 117:
            case 126:
                return false;
            default:
                return true;
        }
    }

}
