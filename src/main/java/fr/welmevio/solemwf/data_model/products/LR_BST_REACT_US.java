package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInventory;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LR_BST_REACT_US extends Product {

    public LR_BST_REACT_US() {
        DansConstructeur();
    }

    public LR_BST_REACT_US(boolean bIdentifyOnly) {
        super(bIdentifyOnly);
        DansConstructeur();
    }

    @Override
    public void jsonEncode(JSONObject json) {
        // Relay inventory data goes into the same JSON object after the base fields, and
        // jsonDecode reads it back in the same order.
        super.jsonEncode(json);
        relayInventory.jsonEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        relayInventory.jsonDecode(json);
    }

    /**
     * Sets the fixed identity and defaults: type 12, no outputs, software "6.0.0", the default
     * power source and a battery voltage derived from level 5. Because the method is public,
     * calling it again replaces relayScanStatusData and relayInventory with new objects.
     */
    public void DansConstructeur() {
        manufacturerData.setType(12);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
        relayScanStatusData = new RelayScanStatusData();
        relayInventory = new RelayInventory(this);
    }

    @Override
    public boolean copyFieldsTo(Product p) {
        super.copyFieldsTo(p);
        relayScanStatusData.copyFieldsTo(p.relayScanStatusData);
        relayInventory.copyFieldsTo(p.relayInventory);
        return true;
    }

    @Override
    protected void sendCommand() {
        mRequests.clear();
        switch (mPhase) {
            // Reads identity first, then the cellular configuration and then the cellular status.
            case 2: { //--- recup des infos (Identification) ---
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readCellularConfiguration());
                mRequests.addAll(mFrameManager.readCellularStatus());
                break;
            }
            case 6: { //--- Changement code securité ---
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;
            }
            case 7: { //--- ecrire le nom ---
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;
            }
            // The install-code frames serve as the security-code read.
            case 13: { //--- Lire le code securité ---
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            }
            case 14: //--- ecrire parametres internet ---
            {
                mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
                break;
            }
            // Sets the clock before asking for the inventory.
            case 15: { //--- lire l'inventaire ---
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.getInventory());
                break;
            }
            // The install identification combines the phase-2 reads with the phase-13 code read.
            case 21: {
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readCellularConfiguration());
                mRequests.addAll(mFrameManager.readCellularStatus());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            }
            case 22: {
                // The install name is sent only if it differs from the stored name; an unchanged
                // name leaves just the end-install and time frames. mNewName must be non-null, or
                // equals throws.
                if (!mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
            }
            case 29: {  //--- Ecriture de la configuration de la carte cellular ---
                // The configuration written comes from DataManager's cached copy of this product,
                // not from this object's fields.
                mRequests.addAll(mFrameManager.writeCellularConfiguration(DataManager.getInstance().getDeviceCache(this)));
                break;
            }
            case 33: { //--- Envoi de la configuration ---
                if (communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                    mNewCode = DataManager.getInstance().getDeviceCache(this).generalData.getBluetoothKey();
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    mRequests.addAll(mFrameManager.setTimeV6());
                }
                mNewName = DataManager.getInstance().getDeviceCache(this).generalData.getName();
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                // Aligns associations with the cache. A device found only here is posted with
                // false, and one found only in the cache is posted with true. For example, here
                // {A, B} and cache {B, C} give A with false and C with true, and nothing for B.
                for (String deviceName : relayInventory.associatedDevices) {
                    if (!DataManager.getInstance().getDeviceCache(this).relayInventory.associatedDevices.contains(deviceName)) {
                        mRequests.addAll(mFrameManager.postInventory(false, deviceName));
                    }
                }
                for (String deviceName : DataManager.getInstance().getDeviceCache(this).relayInventory.associatedDevices) {
                    if (!relayInventory.associatedDevices.contains(deviceName)) {
                        mRequests.addAll(mFrameManager.postInventory(true, deviceName));
                    }
                }
                // Every phase-33 sequence ends with maintenance frames of type 0.
                mRequests.addAll(mFrameManager.cellularMaintenance(0));
                break;
            }
            default:
                break;
        }
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void identification() {
        mPhase = 2;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLInformation httpInformationRequest = new URLInformation(this, isWifiAndHttpV2());
                httpInformationRequest.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void identificationList() {
        mPhase = 2;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLInformation httpInformationRequest = new URLInformation(this, isWifiAndHttpV2());
                httpInformationRequest.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String newName, int newCode) {
        mPhase = 22;
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int newCode) {
        mPhase = 6;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void setupWrite(Product currentDeviceCache) {
        mPhase = 33;
        sendCommand();
    }

    @Override
    public void writeInternetParams(GeneralData mInternetParams, boolean blacklistOperation) {
        mPhase = 14;
        this.mInternetParams = mInternetParams;
        // This write is allowed only over Bluetooth and outside a blacklist operation. Otherwise the phase is
        // set but an error is reported.
        if (communicationData.isByBluetooth() && !blacklistOperation) {
            sendCommand();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeCellularConfiguration(Product currentDeviceCache) {
        mPhase = 29;
        sendCommand();
    }

    @Override
    public void cellularMaintenance(int type) {
        mPhase = 30;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.cellularMaintenance(type));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void writeName(String newName) {
        mPhase = 7;
        mNewName = newName;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLConfiguration httpConfigurationRequest = new URLConfiguration(this);
                httpConfigurationRequest.postName(!communicationData.isByNet(), newName);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void inventory() {
        mPhase = 15;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLInventory httpInventoryRequest = new URLInventory(this, isWifiAndHttpV2());
                httpInventoryRequest.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void inventoryList() {
        mPhase = 15;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLInventory httpInventoryRequest = new URLInventory(this, isWifiAndHttpV2());
                httpInventoryRequest.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void dissociation(CommandeAssociation mCommandeAssociationDissociation) {
        mPhase = 20;
        this.mCommandeAssociationDissociation = mCommandeAssociationDissociation;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.postInventory(false, mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLInventory httpInventoryRequest = new URLInventory(this, isWifiAndHttpV2());
                httpInventoryRequest.ecriture(!communicationData.isByNet(), mCommandeAssociationDissociation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }
}
