/*
 * Represents a relay-base product and runs its device operations as numbered phases. Public
 * request methods set mPhase, keep the name, code or parameters the phase needs, and then either
 * build Bluetooth frames through sendCommand or, for net or web-service links with mHTTPLink set,
 * delegate to URLInformation, URLConfiguration or URLInventory. sendCommand maps mPhase to frames
 * from mFrameManager and executes them on an open BLE connection, or asks BleManager to connect
 * with this product. On top of the base Product state it holds a relay inventory and relay scan
 * status, which are serialized to JSON, read back and copied along with the base fields.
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

public class LR_BST_REACT_4G_US extends Product{
    public LR_BST_REACT_4G_US() {
        super();
        // Both constructors finish with the same setup, so a cache-only instance has the same
        // type, version, battery voltage and relay objects as a regular one.
        DansConstructeur();
    }

    public LR_BST_REACT_4G_US(boolean cacheOnly) {
        super(cacheOnly);
        DansConstructeur();
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        // Relay inventory data shares the JSON object with the base fields, and jsonDecode reads
        // it back from that object through relayInventory.jsonDecode.
        relayInventory.jsonEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        relayInventory.jsonDecode(json);
    }

    public void DansConstructeur() {
        // Type 41 is the only value in this class that differs from LR_BST_REACT_4G_EU, which sets
        // 40.
        manufacturerData.setType(41);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        // The starting voltage comes from battery level 5 passed to batteryLevelToBatteryVoltage,
        // with its flag false.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
        relayScanStatusData = new RelayScanStatusData();
        // jsonEncode, jsonDecode, copyFieldsTo and phase 33 of sendCommand all dereference these
        // two objects, so they must be created here; the inventory is given this product as its
        // owner.
        relayInventory = new RelayInventory(this);
    }

    public boolean copyFieldsTo(Product product) {
        super.copyFieldsTo(product);

        // The target's relay objects are dereferenced and must be non-null, as they are in any
        // instance of this class.
        relayScanStatusData.copyFieldsTo(product.relayScanStatusData);
        relayInventory.copyFieldsTo(product.relayInventory);

        // Returns true regardless of what super.copyFieldsTo returned.
        return true;
    }

    protected void sendCommand() {
        // Clearing first keeps frames from an earlier phase out of this send. Phases 20 and 30
        // have no case here, because dissociation and cellularMaintenance build their own lists.
        mRequests.clear();
        switch (mPhase) {
            case 7:
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;

            case 2:
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readCellularConfiguration());
                mRequests.addAll(mFrameManager.readCellularStatus());
                break;

            case 29:
                // The configuration comes from the DataManager cache for this device rather than
                // from this instance.
                mRequests.addAll(mFrameManager.writeCellularConfiguration(DataManager.getInstance().getDeviceCache(this)));
                break;

            case 21:
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.readCellularConfiguration());
                mRequests.addAll(mFrameManager.readCellularStatus());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 22:
                // A name frame is queued only if the requested name differs from generalData's:
                // requesting "Hall" when the name is already "Hall" queues just the install-end
                // and time frames. A null mNewName would fail on equals.
                if (!mNewName.equals(generalData.getName()))
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;

            case 6:
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;

            case 13:
                mRequests.addAll(mFrameManager.installCodeV5());
                break;

            case 14:
                mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
                break;

            case 15:
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.getInventory());
                break;

            case 33:
                // don't override copied identification
                if (communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                    mNewCode = DataManager.getInstance().getDeviceCache(this).generalData.getBluetoothKey();
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    mRequests.addAll(mFrameManager.setTimeV6());
                }

                // override name
                mNewName = DataManager.getInstance().getDeviceCache(this).generalData.getName();
                // The cached name overwrites the device name in every mode.
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));

                // relays disassociation / association
                for (String relayName : relayInventory.associatedDevices)
                    if (!DataManager.getInstance().getDeviceCache(this).relayInventory.associatedDevices.contains(relayName))
                        mRequests.addAll(mFrameManager.postInventory(false, relayName));

                // The first loop dissociates (false) relays associated on the device but absent
                // from the cache; this loop then associates (true) cached relays absent from the
                // device. With device {R1, R2} and cache {R2, R3}: dissociate R1, associate R3,
                // leave R2 untouched.
                for (String relayName : DataManager.getInstance().getDeviceCache(this).relayInventory.associatedDevices)
                    if (!relayInventory.associatedDevices.contains(relayName))
                        mRequests.addAll(mFrameManager.postInventory(true, relayName));

                // launch maintenance
                mRequests.addAll(mFrameManager.cellularMaintenance(0));
                // Mode 0 maintenance is the last frame group, after the name and relay changes.
                break;
        }

        // If not connected, connect is called with this product and the frames remain in
        // mRequests.
        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    /*------------------------------------------
      Requêtes Header
      ------------------------------------------*/
    public void identification() {
        // Bluetooth reads identification, cellular configuration and cellular status; net or web
        // service uses URLInformation, whose flag is true when the link is not by net. No HTTP
        // link, or no recognised mode, gives an error.
        mPhase = 2;

        if (communicationData.isByBluetooth())
            sendCommand();
        else if ((communicationData.isByNet()) || (communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    public void identificationList() {
        // Net and web-service version of identification; a Bluetooth link reports an error.
        mPhase = 2;

        if ((communicationData.isByNet()) || (communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    /*------------------------------------------
      Requêtes Install
      ------------------------------------------*/
    public void identificationInstall() {
        // Calls sendCommand without any link check; phase 21 adds the install code read to the
        // phase 2 frames.
        mPhase = 21;
        sendCommand();
    }

    public void exitBleInstall(String iName, int iCode) {
        // sendCommand reads the name and code stored here when building the phase 22 frames.
        mPhase = 22;
        mNewName = iName;
        mNewCode = iCode;
        sendCommand();
    }

    public void readSecurityCode() {
        // Uses the same installCodeV5 frame that phase 21 includes.
        mPhase = 13;
        sendCommand();
    }

    public void writeSecurityCode(int iCode) {
        mPhase = 6;
        mNewCode = iCode;
        sendCommand();
    }

    public void setupWrite(Product product) {
        // Phase 33 takes its name, key and relay list from the DataManager cache for this device.
        mPhase = 33;
        sendCommand();
    }

    public void writeInternetParams(GeneralData netParams, boolean blacklistOperation) {
        mPhase = 14;
        mInternetParams = netParams;

        // Sent only over Bluetooth and only when blacklistOperation is false. mInternetParams is stored even when
        // an error is reported.
        if ((communicationData.isByBluetooth()) && (!blacklistOperation)) {
            sendCommand();
        }
        else
            notifyError();
    }

    public void writeCellularConfiguration(Product cacheConfiguration) {
        mPhase = 29;

        sendCommand();
    }

    /*------------------------------------------
      Requêtes Maintenance
      ------------------------------------------*/
    public void cellularMaintenance(int mode) {
        // The frames are built here with the caller's mode instead of through sendCommand, which
        // has no phase 30 case; links other than Bluetooth report an error.
        mPhase = 30;

        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.cellularMaintenance(mode));
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else
            notifyError();
    }

    /*------------------------------------------
      Requêtes Config
      ------------------------------------------*/
    public void writeName(String iName) {
        mPhase = 7;
        // The name is stored whichever path runs; over HTTP it is posted with the flag true when
        // the link is not by net.
        mNewName = iName;

        if (communicationData.isByBluetooth())
            sendCommand();
        else if ((communicationData.isByNet()) || (communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLConfiguration(this).postName(!communicationData.isByNet(), iName);
            else
                notifyError();
        }
        else
            notifyError();
    }

    /*------------------------------------------
      Requêtes Association
      ------------------------------------------*/
    public void inventory() {
        // Over Bluetooth the clock is set and then the inventory is read.
        mPhase = 15;

        if (communicationData.isByBluetooth())
            sendCommand();
        else if ((communicationData.isByNet()) || (communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLInventory(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    public void inventoryList() {
        // Inventory read over HTTP only; a Bluetooth link reports an error.
        mPhase = 15;

        if ((communicationData.isByNet()) || (communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLInventory(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        }
        else
            notifyError();
    }

    public void dissociation(CommandeAssociation commande) {
        mPhase = 20;
        // The command is stored in mCommandeAssociationDissociation. Bluetooth dissociates only
        // the first name in mTblAssocieDissocie, while HTTP sends the full command to
        // URLInventory.ecriture.
        mCommandeAssociationDissociation = commande;

        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.postInventory(false, mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this);
        }
        else if ((communicationData.isByNet()) || (communicationData.isByWebSrv())) {
            if (mHTTPLink != null)
                new URLInventory(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), mCommandeAssociationDissociation);
            else
                notifyError();
        }
        else
            notifyError();
    }
}
