/*
 * Models a relay device. Construction fixes its identity fields and creates its relay inventory
 * and scan status, and JSON encoding and copying carry that inventory along with the base product
 * data. Each device operation first stores a phase code in mPhase, plus any name, code or
 * parameters it needs in mNewName, mNewCode or mInternetParams. Over Bluetooth, sendCommand turns
 * the phase into a list of frames in mRequests and runs it; over network or web service, the
 * operation hands off to an HTTP request class instead. A path with no usable transport ends in
 * notifyError.
 */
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

public class LR_BST_25_EU extends Product {
    /**
     * Both constructors run DansConstructeur after the base constructor, so its settings overwrite
     * whatever the base set for these fields.
     */
    public LR_BST_25_EU() {
        super();
        DansConstructeur();
    }

    /**
     * fromCache goes only to the base constructor; the setup afterwards is the same as in the
     * no-argument form.
     */
    public LR_BST_25_EU(boolean fromCache) {
        super(fromCache);
        DansConstructeur();
    }

    @Override
    public void jsonEncode(JSONObject o) {
        // Base fields are written first, then the relay inventory adds its own entries to the same
        // object; jsonDecode reads in the same order.
        super.jsonEncode(o);
        relayInventory.jsonEncode(o);
    }

    @Override
    public void jsonDecode(JSONObject o) {
        super.jsonDecode(o);
        relayInventory.jsonDecode(o);
    }

    /**
     * Fixes type code 8, zero outputs and software string "6.0.0", and derives the battery voltage
     * from level 5 with the false flag through the base conversion. Scan status and inventory get
     * fresh objects on every call, so calling this again after construction discards their
     * contents.
     */
    public void DansConstructeur() {
        manufacturerData.setType(8);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
        relayScanStatusData = new RelayScanStatusData();
        relayInventory = new RelayInventory(this);
    }

    @Override
    public boolean copyFieldsTo(Product newDevice) {
        // The base result is ignored and true is always returned. The target must already hold
        // non-null relayScanStatusData and relayInventory, as any instance of this class does
        // after construction.
        super.copyFieldsTo(newDevice);
        relayScanStatusData.copyFieldsTo(newDevice.relayScanStatusData);
        relayInventory.copyFieldsTo(newDevice.relayInventory);
        return true;
    }

    @Override
    protected void sendCommand() {    //Transmision via BLE
        // Cleared first so frames from an earlier phase are not sent again with the new ones.
        mRequests.clear();
        // A phase with no case here, such as 20 or 30, leaves mRequests empty, yet the execution
        // or connection step below still runs.
        switch (mPhase) {
            // The install scan adds the security-code read to the same identification frames as
            // phase 2.
            case 21: //Scan temporaire pour installation
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readCellularConfiguration());
                mRequests.addAll(mFrameManager.readCellularStatus());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 2: //Identification
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readCellularConfiguration());
                mRequests.addAll(mFrameManager.readCellularStatus());
                break;
            case 22: //Validation de l'installation
                // The name frame is sent only when the requested name differs from the stored one,
                // and mNewName must be non-null here. The code and time frames are always added.
                if (!mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
            case 33: //Ecriture du paramétrage depuis le cache
                if (communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                    mNewCode = DataManager.getInstance().getDeviceCache(this).generalData.getBluetoothKey();
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    mRequests.addAll(mFrameManager.setTimeV6());
                }
                mNewName = DataManager.getInstance().getDeviceCache(this).generalData.getName();
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                // The two loops reconcile the device inventory with the cache. Entries the device
                // lists but the cache lacks are posted with false, and cache entries the device
                // lacks are posted with true. Example: device {A, B} and cache {B, C} give
                // postInventory(false, A), then postInventory(true, C); B produces no frame.
                for (String s : relayInventory.associatedDevices) {
                    if (!DataManager.getInstance().getDeviceCache(this).relayInventory.associatedDevices.contains(s)) {
                        mRequests.addAll(mFrameManager.postInventory(false, s));
                    }
                }
                for (String s : DataManager.getInstance().getDeviceCache(this).relayInventory.associatedDevices) {
                    if (!relayInventory.associatedDevices.contains(s)) {
                        mRequests.addAll(mFrameManager.postInventory(true, s));
                    }
                }
                // Maintenance with zero bits is always the last frame of the cache write sequence.
                mRequests.addAll(mFrameManager.cellularMaintenance(0));
                break;
            case 13: //Lecture du code de sécurité
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 15: //Lecture de l'inventaire
                // The clock is set before the inventory is read, in the same batch.
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.getInventory());
                break;
            case 6: //Ecriture du code de sécurité
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;
            case 14: //Ecriture des paramètres internet
                mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
                break;
            case 29: //Ecriture de la configuration cellulaire
                // The values written are whatever the DataManager cache holds for this device when
                // the phase runs.
                mRequests.addAll(mFrameManager.writeCellularConfiguration(DataManager.getInstance().getDeviceCache(this)));
                break;
            case 7: //Ecriture du nom
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;
        }
        //Exécution
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void identification() {
        // Bluetooth goes through sendCommand, while network or web service reads through
        // URLInformation, whose flag is true only when isByNet is false. With no HTTP link or no
        // known mode, notifyError is called and mPhase stays 2.
        mPhase = 2;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLInformation(this, isWifiAndHttpV2()).lecture(
                        !communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        // There is no transport check, so the install scan always takes the Bluetooth path.
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void identificationList() {
        // List identification has no Bluetooth branch, so only network or web service can succeed.
        mPhase = 2;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLInformation(this, isWifiAndHttpV2()).lecture(
                        !communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String nameMaster, int codeSecurite) {
        // Name and code are stored before sendCommand, which reads both in phase 22.
        mPhase = 22;
        mNewName = nameMaster;
        mNewCode = codeSecurite;
        sendCommand();
    }

    @Override
    public void readSecurityCode() {
        // Reads the code with the same frame the install scan uses.
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int codeSecurite) {
        // mNewCode must be stored before sendCommand builds the write frame from it.
        mPhase = 6;
        mNewCode = codeSecurite;
        sendCommand();
    }

    @Override
    public void writeInternetParams(GeneralData newInternetParams, boolean blacklistOperation) {
        mPhase = 14;
        mInternetParams = newInternetParams;
        // Parameters are written only over BLE and only when blacklistOperation is false. Every other case
        // reports an error, with mPhase already set to 14.
        if (communicationData.isByBluetooth() && !blacklistOperation) {
            sendCommand();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeCellularConfiguration(Product newRelayCellularParams) {
        // In phase 29, sendCommand takes the configuration from the device cache. There is no
        // transport check, so the Bluetooth path is always used.
        mPhase = 29;
        sendCommand();
    }

    @Override
    public void cellularMaintenance(int maintenanceCrtlBits) {
        // Phase 30 has no case in sendCommand, so the frame list is built and run here directly,
        // over Bluetooth only.
        mPhase = 30;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.cellularMaintenance(maintenanceCrtlBits));
            //Exécution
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
    public void setupWrite(Product newRelayParams) {
        // Phase 33 syncs code, name and inventory from the device cache, always over Bluetooth.
        mPhase = 33;
        sendCommand();
    }

    @Override
    public void writeName(String nameMaster) {
        mPhase = 7;
        mNewName = nameMaster;
        // mNewName serves the Bluetooth frame; the HTTP post receives nameMaster directly.
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLConfiguration(this).postName(!communicationData.isByNet(), nameMaster);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void inventory() {
        // Bluetooth sets the clock and then reads the inventory; network or web service reads
        // through URLInventory.
        mPhase = 15;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLInventory(this, isWifiAndHttpV2()).lecture(
                        !communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void inventoryList() {
        // The inventory list has no Bluetooth branch, so Bluetooth mode reports an error.
        mPhase = 15;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLInventory(this, isWifiAndHttpV2()).lecture(
                        !communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociationDissociation) {
        mPhase = 20;
        mCommandeAssociationDissociation = commandeAssociationDissociation;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // Over Bluetooth, only the first entry of mTblAssocieDissocie is posted, with false,
            // so the list must hold at least one entry. The HTTP path passes the whole command.
            mRequests.addAll(mFrameManager.postInventory(false, mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));
            //Exécution
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLInventory(this, isWifiAndHttpV2()).ecriture(
                        !communicationData.isByNet(), commandeAssociationDissociation);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }
}
