/*
 * Models one product type on top of Product. The constructors set fixed manufacturer and general
 * defaults and attach relay scan status and relay inventory objects, and the JSON and copy
 * overrides carry these along with the base fields. Each public action stores its arguments and a
 * phase number in mPhase. It then either goes over Bluetooth, where sendCommand turns the phase
 * into frames from mFrameManager and passes them to BleManager, or goes over HTTP through
 * URLInformation, URLConfiguration or URLInventory. A missing HTTP link or an unmatched channel
 * ends in notifyError.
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

public class LRMB_EU extends Product {
    public LRMB_EU() {
        super();
        // Runs after the base constructor, so the defaults below overwrite what Product set, and
        // the relay objects exist before any JSON or copy call reads them.
        DansConstructeur();
    }

    public LRMB_EU(boolean dummy) {
        super(dummy);
        DansConstructeur();
    }

    @Override
    public void jsonEncode(final JSONObject aObj) {
        super.jsonEncode(aObj);
        // Relay inventory data is written into the same object the base encoding has just filled.
        relayInventory.jsonEncode(aObj);
    }

    @Override
    public void jsonDecode(final JSONObject aObj) {
        super.jsonDecode(aObj);
        // Reads from the same object as the base decode and relies on relayInventory being
        // non-null, which both constructors ensure.
        relayInventory.jsonDecode(aObj);
    }

    //Produit
    public void DansConstructeur() {
        // Fixed type code 5 and zero outputs; the version string is a preset default.
        manufacturerData.setType(5);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        // The base helper converts level 5, so a new instance already carries a preset battery
        // voltage.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
        relayScanStatusData = new RelayScanStatusData();
        relayInventory = new RelayInventory(this);
    }

    @Override
    public boolean copyFieldsTo(Product product) {
        // The base result is ignored and the method returns true whatever that result is. The
        // relay state goes into the target's own relay objects, which must therefore exist.
        super.copyFieldsTo(product);
        relayScanStatusData.copyFieldsTo(product.relayScanStatusData);
        relayInventory.copyFieldsTo(product.relayInventory);
        return true;
    }

    //Requetage
    @Override
    protected void sendCommand() {
        // The list is rebuilt on each call, so frames from an earlier phase are not sent again.
        mRequests.clear();
        // Any phase without a case here, such as 20 set by dissociation, leaves the list empty.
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
                // The clock is set before the inventory read, within the same batch.
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.getInventory());
                break;
            case 21:
                mRequests.addAll(mFrameManager.identificationWithNetworkingInformation());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 22:
                // For example, if mNewName is "Salon" and the stored name is also "Salon", the
                // name frame is skipped and only the end frame with mNewCode and the time set are
                // queued.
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

        // When not connected, connect receives this product, and the filled mRequests stays in
        // place instead of being executed here.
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
            // Inside this branch the channel is net or web service, so the flag passed to lecture
            // is true only for the web service.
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
        // There is no channel check, so this always goes through sendCommand and Bluetooth.
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void identificationList() {
        mPhase = 2;
        // There is no Bluetooth branch, so a Bluetooth channel ends in notifyError.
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
        // The name and code are stored first because phase 22 in sendCommand reads them from these
        // fields.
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
        // A blacklist operation skips Bluetooth and reaches the HTTP path only on the net channel.
        // The web service channel is not accepted here, so postInternetParams always gets false.
        if (communicationData.isByBluetooth() && !blacklistOperation) {
            sendCommand();
        } else if (communicationData.isByNet()) {
            if (mHTTPLink != null) {
                // Both flags are set only on the HTTP path, before the post is made.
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
        // Works over HTTP only. Bluetooth and any other channel reach notifyError.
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
        // sendCommand has no case for phase 20, so the Bluetooth frames are built and sent here
        // directly.
        mPhase = 20;
        mCommandeAssociationDissociation = aCmdAssoc;
        if (communicationData.isByBluetooth()) {
            mRequests.clear();
            // Only the first entry of mTblAssocieDissocie goes out over Bluetooth, so the list
            // needs at least one entry. The HTTP path instead passes the whole command to
            // ecriture.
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
