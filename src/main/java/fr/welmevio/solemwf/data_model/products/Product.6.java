package fr.welmevio.solemwf.data_model.products;
import android.os.Bundle;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;
import fr.welmevio.solemwf.data_model.models.MistingData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Base class for a device. Every device request defaults to notifyError(), so a subclass overrides
 * only the requests its device supports and the rest fail at once.
 */
public class Product {

    /**
     * Ascending thresholds, compared with generalData.getBatteryVoltage() in that value's own
     * unit. The level is the number of thresholds reached, so it runs from 0 to 5.
     */
    private static final int[] BATTERY_LEVELS_9V = new int[]{60, 65, 70, 75, 80};
    private static final int[] BATTERY_LEVELS_CELLULAR = new int[]{400, 405, 415, 420, 425};
    private static final int[] BATTERY_LEVELS_AAA = new int[]{43, 47, 51, 53, 55};
    private static final int[] BATTERY_LEVELS_LITHIUM_SAFT_3V65 = new int[]{346, 359, 366, 379, 395};

    public ManufacturerData manufacturerData;
    public GeneralData generalData;
    public CommunicationData communicationData;
    public InputsData inputsData;
    public MistingData mistingData;
    public AgriculturalStatusData agriculturalStatusData;
    public MasterValveStatusData masterValveStatusData;
    public RelayInventory relayInventory;

    public boolean disabled;

    /**
     * Reported in the error event and reset to 0 by notifyError().
     */
    protected int mPhase = 0;
    ArrayList<byte[]> mRequests = new ArrayList<>();
    ArrayList<Runnable> mURLRequests = new ArrayList<>();


    /**
     * Applies a status answer to this product and, when DataManager holds a cache copy, to that
     * copy too. The product-family branches are exclusive and tested in this order.
     */
    private void manageStatusAnswer(Bundle message) {
        Bundle reading = message.getBundle("informations");
        if (reading != null) {
            // The alarm is cleared first, so an answer without "heure" in "alarme" clears a flag
            // set by an earlier answer.
            generalData.setAlarmeHeure(false);
            if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                DataManager.getInstance().getDeviceCache(this).generalData.setAlarmeHeure(false);
            }
            String arrayData = reading.getString("alarme");
            if (arrayData != null && arrayData.contains("heure")) {
                generalData.setAlarmeHeure(true);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    DataManager.getInstance().getDeviceCache(this).generalData.setAlarmeHeure(true);
                }
            }
        }
        if (inputsData != null) {
            ArrayList<Input> inputs = message.getParcelableArrayList("inputs");
            if (inputs != null) {
                // Inputs are matched by position. mInputs must have at least as many entries as
                // the received list, or the index runs past its end.
                int ii = 0;
                for (Input input : inputs) {
                    Input inp = inputsData.mInputs[ii];
                    input.copyStatusTo(inp);
                    ii++;
                }
            }
        }

        if (isLightingProduct()) {
            ArrayList<LightingStatusData> lightingStatus = message.getParcelableArrayList("lightingStatus");
            Bundle status = message.getBundle("statut");
            if (lightingStatus != null) {
                Utilitaires.setLightingStatus(this, lightingStatus);
                // "statut" is passed on even when absent, so setLightingStatus receives null in
                // that case.
                Utilitaires.setLightingStatus(this, status);
                if (DataManager.getInstance().getDeviceCache(this) != null) {
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(this), lightingStatus);
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(this), status);
                }
            }
        } else if (isAgricultural()){
            AgriculturalStatusData status = message.getParcelable("agriculturalStatus");
            Bundle message2 = message.getBundle("statut");
            if (status != null) {
                status.copyFieldsTo(this.agriculturalStatusData);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    status.copyFieldsTo(DataManager.getInstance().getDeviceCache(this).agriculturalStatusData);
                }

                // message2 may be null here; only the parcelable status is checked.
                Utilitaires.setAgriculturalStatus(this, message2);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    Utilitaires.setAgriculturalStatus(DataManager.getInstance().getDeviceCache(this), message2);
                }
            }
        } else if (isWateringProduct()) {
            Bundle message2 = message.getBundle("statut");
            if (message2 != null) {
                if (mistingData != null && mistingData.isMisting()) {
                    Utilitaires.setMistingStatus(this, message2);
                    if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                        Utilitaires.setMistingStatus(DataManager.getInstance().getDeviceCache(this), message2);
                    }
                    // Re-checked after setMistingStatus: event 5 is posted only when this update
                    // turned misting off.
                    if (mistingData != null && !mistingData.isMisting()) {
                        EventBus.getDefault().post(new ProductEvent(this, 5));
                    }
                } else {
                    Utilitaires.setStatusIrrigation(this, message2);
                    if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                        Utilitaires.setStatusIrrigation(DataManager.getInstance().getDeviceCache(this), message2);
                    }
                    // The flag switches the product into misting mode. Event 5 is then posted, so
                    // it fires on a switch in either direction.
                    if (mistingData != null && message2.getBoolean("modebrumisation", false)) {
                        mistingData.setMisting(true);
                    }
                    if (mistingData != null && mistingData.isMisting()) {
                        EventBus.getDefault().post(new ProductEvent(this, 5));
                    }
                }
            }
        } else if (isMasterValve()) {
            MasterValveStatusData status = message.getParcelable("masterValveStatus");
            Bundle message2 = message.getBundle("statut");
            if (status != null) {
                status.copyFieldsTo(this.masterValveStatusData);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    status.copyFieldsTo(DataManager.getInstance().getDeviceCache(this).masterValveStatusData);
                }

                Utilitaires.setMasterValveStatus(this, message2);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    Utilitaires.setMasterValveStatus(DataManager.getInstance().getDeviceCache(this), message2);
                }
            }
        } else {
            // Here a "statut" bundle is required. -1 marks a missing value, so a value of -1 is
            // never stored.
            Bundle message2 = message.getBundle("statut");
            int batteryLevel = message2.getInt("batteryVoltage", -1);
            String rssi = message2.getString("rssi");
            if (batteryLevel != -1) {
                generalData.setBatteryVoltage(batteryLevel);
            }
            if (rssi != null) {
                // The rssi string must be a decimal integer, or parseInt throws
                // NumberFormatException.
                generalData.setRssi(Integer.parseInt(rssi));
            }
            // Cellular fields are read only for cellular products. Each one is independent, so a
            // partial answer updates only what it carries.
            if (isCellular()) {
                int powerState = message2.getInt("powerState", -1);
                int MCC_MNC = message2.getInt("MCCMNC", -1);
                int CSQ = message2.getInt("CSQ", -1);
                int networkType = message2.getInt("networkType", -1);
                if (powerState != -1) {
                    generalData.setPowerState(powerState);
                }
                if (MCC_MNC != -1) {
                    communicationData.setMCCMNC(MCC_MNC);
                }
                if (CSQ != -1) {
                    communicationData.setCellularSignalQuality(CSQ);
                }
                if (networkType != -1) {
                    communicationData.setNetworkType(CommunicationData.NetworkType.fromIntValue(networkType));
                }
            }
        }
    }

    public void bluetoothKeyHasBeenHandled() {
        sendCommand();
    }

    /**
     * The phase is captured before the reset, so the error event reports the step that failed. The
     * request queues are also emptied, so the next command starts from phase 0.
     */
    protected void notifyError() {
        Bundle message = new Bundle();
        message.putInt("phase", this.mPhase);
        communicationData.setOffLine();
        mPhase = 0;
        initRequests();
        EventBus.getDefault().post(new ProductEvent(this, 1, message));
    }


    /**
     * The queues get new lists rather than being cleared, so code still holding the old lists
     * keeps their contents.
     */
    private void initRequests(){
        mRequests = new ArrayList<>();
        mURLRequests = new ArrayList<>();
    }

    /**
     * Not supported by this class. Each of these requests reports an error and sets the product
     * offline.
     */
    public void identification() {notifyError();}
    public void identificationInstall() {
        notifyError();
    }
    public void identificationList() {
        notifyError();
    }
    public void exitBleInstall(String ssid, int installation_Mode) {
        notifyError();
    }
    public void exitBleInstall(String ssid, int installation_Mode, boolean showError) {
        notifyError();
    }
    public void exitWiFiInstall() {
        notifyError();
    }
    public void exitWiFiInstall(InstalleWFEnAP demandeRJ) {
        notifyError();
    }
    public void exitWiFiInstall(InstalleWFEnClient demandeRDR) {
        notifyError();
    }
    public void getHotspots() {
        notifyError();
    }
    public void wifiConfig(String idWeb, Hotspot selectedHotspot, String wifiName){
        notifyError();
    }
    public void writeName(String name){notifyError();}
    public void writeInternetParams(GeneralData generalData, boolean initServerDetection){
        notifyError();
    }
    public void changeMode() {
        notifyError();
    }
    public void inventory(){
        notifyError();
    }
    public void inventoryList(){ notifyError();}
    public void readSecurityCode() {
        notifyError();
    }
    public void writeSecurityCode(int code) {
        notifyError();
    }
    public void readConfiguration(){
        notifyError();
    }

    public void writeConfiguration(Product w){
        notifyError();
    }
    public void setupWrite(Product w) {notifyError();}
    public void readState(){
        notifyError();
    }
    public void resetStationAnomaly(int channel){
        notifyError();
    }
    public void irriManualRunValveRequest(int valve, int time){
        notifyError();
    }
    public void irriManualRunProgramRequest(int program){
        notifyError();
    }
    public void irriManualStopRequest(){
        notifyError();
    }
    public void irriManualTestValvesRequest(int time){
        notifyError();
    }

    public void irriStateOn(){
        notifyError();
    }
    public void irriStateOff(int value){
        notifyError();
    }
    public void writeLightingState(LightingStatusData data){
        notifyError();
    }
    public void detectionControl(Object message){
        notifyError();
    }
    public void detectionState(){
        notifyError();
    }
    public void association(CommandeAssociation message){
        notifyError();
    }
    public void dissociation(CommandeAssociation message){
        notifyError();
    }


    public void agriManualRunValveRequest(int valve, int time, int nozzleRank, int fertDuration) {
        notifyError();
    }

    public void agriManualStopRequest(int valve) {
        notifyError();
    }

    public void agriStateOn(int valve) {
        notifyError();
    }

    public void agriStateOff(int valve, int option) {
        notifyError();
    }

    public void masterValveStateOn(int valve) {
        notifyError();
    }

    public void masterValveStateOff(int valve, int option) {
        notifyError();
    }

    public void testLora(){
        notifyError();
    }

    public void readSensorValue(int sensorNumber){
        notifyError();
    }
    public void resetSensorData(int sensor){
        notifyError();
    }

    public void ackOutputsAlerts(){notifyError();}

    public void ackInputsAlerts(){notifyError();}

    public void writeCellularConfiguration(Product w){
        notifyError();
    }

    public void cellularMaintenance(int seq1) {notifyError();}

    public void writeLoRaConfiguration(Product p) {notifyError();}

    public void writePowerSourceType(Product p) {notifyError();}

    public void masterValveManualRunValveRequest(int i, int i1, int nozzleRank, int fertDuration) {
        notifyError();
    }

    public void masterValveManualStopRequest(int i) {
        notifyError();
    }

    /**
     * Side effect: an undefined power source is replaced by the type's default. Table choice:
     * lithium Saft comes first, then any cellular product whatever its source, then AAA, else 9V.
     * Example with the 9V table: 72 reaches 60, 65 and 70 but not 75, giving level 3. Below 60
     * gives 0, and 80 or more gives 5.
     */
    public int getBatteryLevel() {
        int milliVolts = generalData.getBatteryVoltage();
        int value_array[] = BATTERY_LEVELS_9V;
        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.undefined) {
            // Fall back to the default power source of the product type
            generalData.setPowerSourceType(defaultPowerSourceType());
        }
        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            value_array = BATTERY_LEVELS_LITHIUM_SAFT_3V65;
        } else if (isCellular()) {
            value_array = BATTERY_LEVELS_CELLULAR;
        } else if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
            value_array = BATTERY_LEVELS_AAA;
        }
        int level = 0;
        while (level < value_array.length && milliVolts >= value_array[level]) {
            level++;
        }
        return level;
    }

    /**
     * @return One unit less than the voltage threshold of the given battery level,
     *         or the highest threshold when the level is beyond the table.
     */
    public int batteryLevelToBatteryVoltage(int batteryLevel, boolean isTripleAAlkaline) {
        // No undefined fallback here, so an undefined source uses the 9V table unless the product
        // is cellular. The return maps back through getBatteryLevel to the same level: 9V level 2
        // gives 70 - 1 = 69, which reaches 60 and 65 only. Any level of 5 or more gives the top
        // threshold, 80, which is level 5. A negative level indexes out of range.
        int value_array[] = BATTERY_LEVELS_9V;
        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            value_array = BATTERY_LEVELS_LITHIUM_SAFT_3V65;

            if (batteryLevel >= value_array.length) {
                return value_array[value_array.length - 1];
            } else {
                return value_array[batteryLevel] - 1;
            }

        } else if (isCellular()) {
            value_array = BATTERY_LEVELS_CELLULAR;

            if (batteryLevel >= value_array.length) {
                return value_array[value_array.length - 1];
            } else {
                return value_array[batteryLevel] - 1;
            }

        } else if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
            // Ignores batteryLevel. 39 is below the AAA alert limit of 40 in isBatteryAlert.
            if (isTripleAAlkaline) {
                return 39;
            }

            value_array = BATTERY_LEVELS_AAA;

            if (batteryLevel >= value_array.length) {
                return value_array[value_array.length-1];
            } else {
                return value_array[batteryLevel] - 1;
            }
        }

        // Ignores batteryLevel for the 9V table. 49 is below the alert limit of 50. For lithium
        // Saft and cellular products the flag has no effect.
        if (isTripleAAlkaline) {
            return 49;
        }


        if (batteryLevel >= value_array.length) {
            return value_array[value_array.length - 1];
        } else {
            return value_array[batteryLevel] - 1;
        }
    }

    /**
     * The limit is 40 for AAA and 50 for every other source, including undefined, cellular and
     * lithium.
     */
    public boolean isBatteryAlert() {
        int milliVolts = generalData.getBatteryVoltage();

        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
            return milliVolts < 40;
        } else {
            return milliVolts < 50;
        }
    }

    /**
     * Copy made by a JSON round trip: anything jsonEncode does not write is not carried into the
     * copy, and initFromJSON builds the object.
     */
    @Override
    public Product clone(){
        JSONObject object = new JSONObject();
        jsonEncode(object);
        return DataManager.getInstance().initFromJSON(object);
    }

    public boolean typeIsNewDFU() {
        return this.manufacturerData.getType() == 0x74 ||
                this.manufacturerData.getType() == 0x7C ||
                this.manufacturerData.getType() == 0xD6 ||
                this.manufacturerData.getType() == 0xDE ||
                this.manufacturerData.getType() == 0x26 ||
                this.manufacturerData.getType() == 0x2E ||
                this.manufacturerData.getType() == 0xB2 ||
                this.manufacturerData.getType() == 0x1A ||
                this.manufacturerData.getType() == 0x66 ||
                this.manufacturerData.getType() == 0x6E ||
                this.manufacturerData.getType() == 0x47 ||
                this.manufacturerData.getType() == 0x4F ||
                this.manufacturerData.getType() == 0x1F ||
                this.manufacturerData.getType() == 0x20 ||
                this.manufacturerData.getType() == 0x1D ||
                this.manufacturerData.getType() == 0x1E ||
                this.manufacturerData.getType() == 0x35 ||
                this.manufacturerData.getType() == 0x36 ||
                this.manufacturerData.getType() == 0x1C;
    }

    /**
     * Types not listed return undefined. getBatteryLevel then retries this on every call and falls
     * back to the 9V table, unless the product is cellular.
     */
    public GeneralData.PowerSourceType defaultPowerSourceType() {
        switch (manufacturerData.getType()) {
            case 0x0001:
            case 0x0005:
            case 0x0009:
            case 0x000D:
            case 0x0010:
            case 0x0011:
            case 0x0012:
            case 0x0013:
            case 0x0014:
            case 0x0022:
            case 0x0026:
            case 0x002E:
            case 0x0042:
            case 0x0043:
            case 0x0047:
            case 0x004F:
            case 0x00A2:
                return GeneralData.PowerSourceType.alternativeCurrent24V;
            case 0x0008:
            case 0x0024:
            case 0x0025:
            case 0x0027:
                return GeneralData.PowerSourceType.lead4V2;
            case 0x000C:
            case 0x0023:
            case 0x0028:
            case 0x0029:
                return GeneralData.PowerSourceType.lithiumSaft3V65;
            case 0x000E:
            case 0x000F:
                return GeneralData.PowerSourceType.lithium7V2;
            case 0x001A:
            case 0x001C:
            case 0x001D:
            case 0x001E:
            case 0x001F:
            case 0x0020:
            case 0x0035:
            case 0x0036:
            case 0x0052:
            case 0x0062:
            case 0x0066:
            case 0x006E:
            case 0x0074:
            case 0x0075:
            case 0x007C:
            case 0x007E:
            case 0x00D6:
            case 0x00DE:
            case 0x00E2:
            case 0x00E6:
            case 0x00EE:
            case 0x00F2:
            case 0x00FA:
                return GeneralData.PowerSourceType.nineVolts;
            case 0x00B2:
                return GeneralData.PowerSourceType.tripleA;
            case 0x00FE:
                return GeneralData.PowerSourceType.lithium3V6;
        }

        return GeneralData.PowerSourceType.undefined;
    }

    /*
     * Copies this relay's connection settings to every device of its inventory, and removes the radio
     * devices whose parent is this relay but which are no longer in its inventory. */

    public void handleInventoryUpdate() {
        if (this.relayInventory == null) {
            return;
        }

        for (final String solematSn : this.relayInventory.associatedDevices) {
            // Every associated serial must be known to DataManager; the result is used without a
            // null check.
            final Product product = DataManager.getInstance().getDevice(solematSn);

            product.manufacturerData.setIDWeb(this.manufacturerData.getIDWeb());
            if (product.isBluetooth()) {
                product.manufacturerData.setBleAddress(product.manufacturerData.getBleAddressFromSN());
            }
            product.generalData.setWebSrv(this.generalData.getWebSrv());
            product.generalData.setWebGID(this.generalData.getWebGID());
            product.generalData.setWebURL(this.generalData.getWebURL());
            product.generalData.setWebSite(this.generalData.getWebSite());
            product.generalData.setSsidInstall(this.generalData.getSsidInstall());
            product.generalData.setParentSN(this.manufacturerData.getSN());
            product.generalData.setParentMajorVSoft(this.manufacturerData.getMajorVSoft());
            product.communicationData.setIPAddress(this.communicationData.getIPAddress());
            product.communicationData.setByNet(this.communicationData.isByNet());
            product.communicationData.setByWebSrv(this.communicationData.isByWebSrv());

            // This checks whether the relay is persisted, not the device. For an unsaved relay the
            // settings are copied in memory only, and nothing is saved or posted.
            if (!DataManager.getInstance().isDevicePersisted(this)) {
                continue;
            }
            // Event 15 carries the relay, not the device, and is posted once per device saved.
            if (!product.isIJCCompatible()) {
                DataManager.getInstance().saveProduct(product);
                EventBus.getDefault().post(new ProductEvent(this, 15));
            } else if (product.manufacturerData.getIdIJC().isEmpty() && !product.disabled) {  // Not yet registered on IJC
                final Product relay = this;
                // The device is saved only after registration succeeds. Event 15 is posted on both
                // success and failure so listeners always hear back.
                Networking.addModuleToUser(product, new Runnable() { @Override public void run() {
                    DataManager.getInstance().saveProduct(product);
                    EventBus.getDefault().post(new ProductEvent(relay, 15));
                }}, new Runnable() { @Override public void run() {
                    EventBus.getDefault().post(new ProductEvent(relay, 15));
                }});
            }
        }

        // Removal applies only to relay types 0x1 and 0x9.
        if (this.manufacturerData.getType() == 0x1 || this.manufacturerData.getType() == 0x9) {
            /* Only radio modules whose parent is this relay are removed. */
            for (final Product product : (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone()) {
                if (!product.isRadioProduct()) {
                    continue;
                }
                // Radio products must have a non-null parent serial here.
                if (!product.generalData.getParentSN().equals(this.manufacturerData.getSN())) {
                    continue;
                }
                if (this.relayInventory.containsSN(product.manufacturerData.getSN())) {
                    continue;
                }
                // For an IJC relay the device is removed through the server, and only with a
                // non-empty user token; without one it stays. Otherwise its local record, current
                // data and DFU data are all dropped.
                if (this.isIJCCompatible()) {
                    if (!App.getInstance().getUserToken().isEmpty())
                            Networking.removeProduct(product, true, null, null);
                } else {
                    DataManager.getInstance().dropProduct(product);
                    DataManager.getInstance().dropCurrent(product);
                    DataManager.getInstance().dropDfuFile(product.manufacturerData.getType(), product.manufacturerData.getBleAddress());
                    DataManager.getInstance().dropDfuProduct(product);
                }
            }
        }
    }

    public boolean isAgriculturalModuleGroupMasterValve() {
        return this.generalData.isAgriculturalModuleGroupMasterValve();
    }
}
