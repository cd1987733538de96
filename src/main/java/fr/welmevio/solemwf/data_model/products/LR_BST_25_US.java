/*
 * Represents a relay device whose operations all pass through a phase code kept in mPhase.
 * Construction sets its type, output count and software string and creates a fresh relay inventory
 * and scan status, which JSON encoding, decoding and copying carry alongside the base product
 * fields. An operation records its phase and any inputs (new name, security code, internet
 * parameters). Over Bluetooth it then calls sendCommand, which maps the phase to frames in
 * mRequests and runs them on the shared BleManager. For network or web-service modes, it delegates
 * to URLInformation, URLConfiguration or URLInventory, and otherwise calls notifyError.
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

public class LR_BST_25_US extends Product {
    /**
     * The base constructor runs first, then DansConstructeur replaces the device-specific fields.
     */
    public LR_BST_25_US() {
        super();
        DansConstructeur();
    }

    /**
     * Same setup as the default constructor; only the base receives fromCache.
     */
    public LR_BST_25_US(boolean fromCache) {
        super(fromCache);
        DansConstructeur();
    }

    @Override
    public void jsonEncode(JSONObject o) {
        // Inventory entries are added to the object after the base fields; decoding follows the
        // same order.
        super.jsonEncode(o);
        relayInventory.jsonEncode(o);
    }

    @Override
    public void jsonDecode(JSONObject o) {
        super.jsonDecode(o);
        relayInventory.jsonDecode(o);
    }

    /**
     * Sets type code 36, no outputs and software string "6.0.0", and converts battery level 5 with
     * the false flag into a voltage. New scan status and inventory objects replace any earlier
     * ones each time this runs.
     */
    public void DansConstructeur() {
        manufacturerData.setType(36);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
        relayScanStatusData = new RelayScanStatusData();
        relayInventory = new RelayInventory(this);
    }

    @Override
    public boolean copyFieldsTo(Product newDevice) {
        // Always returns true whatever the base returns. It needs newDevice to have
        // relayScanStatusData and relayInventory set, as every instance of this class has.
        super.copyFieldsTo(newDevice);
        relayScanStatusData.copyFieldsTo(newDevice.relayScanStatusData);
        relayInventory.copyFieldsTo(newDevice.relayInventory);
        return true;
    }

    @Override
    protected void sendCommand() {    //Transmision via BLE
        // Emptying the list first keeps frames from the previous phase out of this batch.
        mRequests.clear();
        // Phases without a case leave the list empty, and the execution or connection below still
        // happens.
        switch (mPhase) {
            // Phase 21 adds the code read to the three identification frames that phase 2 sends.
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
                // Sends the name frame only when the new name differs from the current one, which
                // calls equals on mNewName and so needs it non-null.
                if (!mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
            case 33: //Ecriture du paramétrage depuis le cache
                // The cached Bluetooth key and a clock set are written only in communication mode
                // I, ahead of the name.
                if (communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                    mNewCode = DataManager.getInstance().getDeviceCache(this).generalData.getBluetoothKey();
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    mRequests.addAll(mFrameManager.setTimeV6());
                }
                mNewName = DataManager.getInstance().getDeviceCache(this).generalData.getName();
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                // Removals come before additions. Device entries missing from the cache go out
                // with false, and cache entries missing from the device go out with true. Example:
                // device {X}, cache {X, Y} yield only postInventory(true, Y).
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
                // Maintenance with bits 0 always ends the cache write.
                mRequests.addAll(mFrameManager.cellularMaintenance(0));
                break;
            case 13: //Lecture du code de sécurité
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 15: //Lecture de l'inventaire
                // The clock frame precedes the inventory read in the batch.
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
                // The cellular settings written are read from the DataManager cache entry for this
                // product.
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
        // The HTTP flag passed to lecture is true only when isByNet is false. A missing HTTP link
        // or an unknown mode leads to notifyError with mPhase left at 2.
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
        // The install scan is always sent through sendCommand, with no mode check.
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void identificationList() {
        // Bluetooth mode reports an error here, since only network or web service is handled.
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
        // sendCommand reads the stored name and code in phase 22, so both are set first.
        mPhase = 22;
        mNewName = nameMaster;
        mNewCode = codeSecurite;
        sendCommand();
    }

    @Override
    public void readSecurityCode() {
        // Uses the same code-read frame as the install scan of phase 21.
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeInternetParams(GeneralData newInternetParams, boolean blacklistOperation) {
        mPhase = 14;
        mInternetParams = newInternetParams;
        // Written only over BLE with blacklistOperation false. Otherwise an error is reported, and mPhase
        // stays at 14.
        if (communicationData.isByBluetooth() && !blacklistOperation) {
            sendCommand();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeSecurityCode(int codeSecurite) {
        // The code is stored for sendCommand, which builds the write frame from mNewCode.
        mPhase = 6;
        mNewCode = codeSecurite;
        sendCommand();
    }

    @Override
    public void setupWrite(Product newRelayParams) {
        // Phase 33 writes code, name and inventory from the device cache, with no mode check
        // before sendCommand.
        mPhase = 33;
        sendCommand();
    }

    @Override
    public void writeCellularConfiguration(Product newRelayCellularParams) {
        // sendCommand builds the frames for phase 29 from the device cache, always on the
        // Bluetooth path.
        mPhase = 29;
        sendCommand();
    }

    @Override
    public void cellularMaintenance(int maintenanceCrtlBits) {
        // No case exists for phase 30 in sendCommand, so the maintenance frame is built and sent
        // here, over Bluetooth only.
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
    public void writeName(String nameMaster) {
        mPhase = 7;
        mNewName = nameMaster;
        // The Bluetooth frame uses mNewName, while the HTTP post takes nameMaster as given.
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
        // Over Bluetooth the clock is set, then the inventory is read; over network or web service
        // URLInventory reads it.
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
        // Only network or web service is served here; Bluetooth mode gets notifyError.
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
            // Bluetooth posts only the first entry of mTblAssocieDissocie, with false, so that
            // list must not be empty. The HTTP path hands the whole command to URLInventory.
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
