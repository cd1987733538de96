/*
 * Models one product type on top of Product, with type code 13. The constructors set default
 * manufacturer and general values and create relay scan status and inventory objects, which JSON
 * encoding and copying then include after the base fields. Each action records a phase in mPhase,
 * plus any arguments it needs. It then either calls sendCommand, which maps the phase to
 * mFrameManager frames for BleManager, or starts an HTTP exchange through URLInformation,
 * URLConfiguration or URLInventory. If there is no HTTP link or no matching channel, notifyError
 * is called.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInventory;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LRMB_US extends Product {

    public LRMB_US() {
        super();
        // Called after super, so these values replace the base defaults and the relay objects are
        // ready for JSON and copy calls.
        DansConstructeur();

    }

    public LRMB_US(boolean dummy) {
        super(dummy);
        DansConstructeur();
    }

    @Override
    public void jsonEncode(final JSONObject aObj) {
        super.jsonEncode(aObj);
        // Appends the relay inventory to the object the base encoding filled.
        relayInventory.jsonEncode(aObj);
    }

    @Override
    public void jsonDecode(final JSONObject aObj) {
        super.jsonDecode(aObj);
        // Needs relayInventory non-null, which every constructor guarantees.
        relayInventory.jsonDecode(aObj);
    }

    //Produit
    public void DansConstructeur() {
        // Type code 13 with no outputs and a preset version string.
        manufacturerData.setType(13);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        // Battery level 5 is converted by the base helper to give a starting voltage.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
        relayScanStatusData = new RelayScanStatusData();
        relayInventory = new RelayInventory(this);
    }

    @Override
    public boolean copyFieldsTo(Product product) {
        // Returns true regardless of the base call. The target's relay objects receive the copied
        // state, so they must already exist.
        super.copyFieldsTo(product);
        relayScanStatusData.copyFieldsTo(product.relayScanStatusData);
        relayInventory.copyFieldsTo(product.relayInventory);
        return true;
    }

    //Requetage

    @Override
    protected void sendCommand() {
        // Clearing first keeps frames from a previous phase out of this batch.
        mRequests.clear();
        // An unmatched phase, such as 20, yields an empty list.
        switch (mPhase) {
            case 2:
                mRequests.addAll(mFrameManager.identificationWithNetworkingInformation());
                break;
            case 6:
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;
            case 7:
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;
            case 13:
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 14:
                mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
                break;
            case 15:
                // The time set comes first, then the inventory read.
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.getInventory());
                break;
            case 21:
                mRequests.addAll(mFrameManager.identificationWithNetworkingInformation());
                // Identification and the code read go together in a single batch.
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 22:
                // The name frame is queued only when the new name differs from generalData's name.
                // If the two are equal, only the end frame and the time set go out.
                if (!mNewName.equals(generalData.getName()))
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
            case 23:
                mRequests.addAll(mFrameManager.writeWiFiConfig(mNewName, mHotspot, mPassword));
                break;
            case 24:
                mRequests.addAll(mFrameManager.getHotspots());
                break;
            default:
                break;
        }

        // If not connected, this product is handed to connect and the queued requests are left in
        // mRequests.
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
            // Only net or web service reach here, so lecture receives true just for the web
            // service.
            if (mHTTPLink != null)
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        // Always uses Bluetooth, whatever the communication channel.
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void identificationList() {
        mPhase = 2;
        // HTTP only, so Bluetooth leads to notifyError.
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null)
                new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String name, int newCode) {
        // These fields must be set before sendCommand, which reads them for phase 22.
        mPhase = 22;
        mNewName = name;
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
    public void wifiConfig(String name, Hotspot hotspot, String passphrase) {
        mPhase = 23;
        mNewName = name;
        mHotspot = hotspot;
        mPassword = passphrase;
        sendCommand();
    }

    @Override
    public void getHotspots() {
        mPhase = 24;
        sendCommand();
    }

    @Override
    public void writeName(String name) {
        mPhase = 7;
        mNewName = name;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLConfiguration(this).postName(!communicationData.isByNet(), name);
            } else
                notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeInternetParams(GeneralData internetParams, boolean blacklistOperation) {
        mPhase = 14;
        mInternetParams = internetParams;
        // When blacklistOperation is true, Bluetooth is bypassed. Only the net channel is accepted
        // for HTTP, so the flag passed to postInternetParams is false.
        if (communicationData.isByBluetooth() && !blacklistOperation) {
            sendCommand();
        } else if (communicationData.isByNet()) {
            if (mHTTPLink != null) {
                // Set only when the HTTP post is actually made.
                mInternetChange = true;
                mBlacklistOperation = blacklistOperation;
                new URLConfiguration(this).postInternetParams(!communicationData.isByNet(), internetParams);
            } else
                notifyError();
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
            if (mHTTPLink != null)
                new URLInventory(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            else
                notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void inventoryList() {
        // HTTP only: any other channel calls notifyError.
        mPhase = 15;
        if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLInventory(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
            } else
                notifyError();
        } else {
            notifyError();
        }
    }

    @Override
    public void dissociation(final CommandeAssociation aCmdAssoc) {
        // Phase 20 is not handled by sendCommand, so this method queues and sends its own frames.
        mPhase = 20;
        mCommandeAssociationDissociation = aCmdAssoc;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // Bluetooth sends only the first association entry, which must exist. HTTP hands the
            // full command to ecriture.
            mRequests.addAll(mFrameManager.postInventory(false, aCmdAssoc.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLInventory(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), aCmdAssoc);
            } else
                notifyError();
        } else {
            notifyError();
        }
    }
}
