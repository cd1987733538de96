/*
 * Models one product that has inputs and no outputs, and drives it over BLE or HTTP. Each public
 * operation stores a phase number in mPhase, plus any operands such as mNewName, mNewCode or
 * mCurrentInput. It then either calls sendCommand, which turns the phase into a list of frames
 * from mFrameManager, or starts an HTTP helper built on this object. Frames run at once when
 * BleManager reports a live connection; otherwise they stay in mRequests and a connection is
 * requested with this product. The JSON encode and decode methods and copyFieldsTo add the inputs
 * data on top of what Product already handles.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPR_AG_EU extends Product {

    /**
     * Both constructors run DansConstructeur after the superclass constructor, so the defaults it
     * sets overwrite any values Product put in those fields.
     */
    public LRPR_AG_EU() {
        super();
        DansConstructeur();
    }

    public LRPR_AG_EU(boolean forDemoMode) {
        super(forDemoMode);
        DansConstructeur();
    }

    /**
     * Fills fixed demo values. It declares one input (setNbIn(1)) where DansConstructeur declares
     * five, so jsonIJCEncode emits a single input entry in demo mode; only mInputs[0] is
     * configured.
     */
    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("350001ABCDEF0000");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.00");
        manufacturerData.setBleAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(this.batteryLevelToBatteryVoltage(3, false));

        generalData.setRssi(3);

        inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x");
        inputsData.mInputs[0].setReverseFunction("x");
    }

    /**
     * Sets the defaults shared by both constructors: a fresh InputsData in place of any inherited
     * one, type 53, five inputs, no outputs, and a battery voltage that
     * batteryLevelToBatteryVoltage derives from level 5 with false as its second argument.
     */
    public void DansConstructeur() {
        this.inputsData = new InputsData();

        manufacturerData.setType(53);
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(5);
        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(this.defaultPowerSourceType());
        generalData.setBatteryVoltage(this.batteryLevelToBatteryVoltage(5, false));
    }

    /**
     * Copies the inherited fields first, then the inputs into the cache's own InputsData; it
     * returns true whatever the superclass call returned.
     */
    @Override
    public boolean copyFieldsTo(Product productCache) {
        super.copyFieldsTo(productCache);

        inputsData.copyFieldsTo(productCache.inputsData);

        return true;
    }

    /**
     * Product fields are written first, then the inputs data is added to the same JSON object, so
     * both share one flat object.
     */
    @Override
    public void jsonEncode(JSONObject data) {
        super.jsonEncode(data);

        inputsData.jsonEncode(data);
    }

    /**
     * Builds an "inputs" array with one object per declared input, read from mInputs[0] through
     * mInputs[getNbIn()-1], so mInputs must hold at least getNbIn() entries. Each object gets a
     * 1-based "index": with the default five inputs the array carries indexes 1 to 5. The output
     * count is passed to each input's encoder.
     */
    @Override
    public void jsonIJCEncode(JSONObject data) {
        super.jsonIJCEncode(data);
        try {
            JSONArray tblInputs = new JSONArray();
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject oInput = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                oInput.put("index", i + 1);
                tblInputs.put(oInput);
            }
            data.put("inputs", tblInputs);
        } catch (JSONException e) {
            // A JSONException is printed and swallowed, so data can end up without "inputs" while
            // the superclass fields written above remain.
            e.printStackTrace();
        }
    }

    /**
     * Decoding follows the same order as jsonEncode: superclass fields first, then inputs from the
     * same object.
     */
    @Override
    public void jsonDecode(JSONObject data) {
        super.jsonDecode(data);
        inputsData.jsonDecode(data);
    }

    @Override
    public void jsonIJCDecode(JSONObject data) {
        super.jsonIJCDecode(data);
        inputsData.jsonIJCDecode(data);
    }

    /**
     * Rebuilds mRequests from scratch for the current mPhase. A phase with no case here leaves the
     * list empty, and an empty list is still handed to execRequests when connected.
     */
    @Override
    protected void sendCommand() {
        mRequests.clear();

        // Build the BLE frames for the current phase
        switch (mPhase) {
            case 2:
                mRequests.addAll(mFrameManager.identificationV6());
                break;
            case 1:
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                // The LoRa status frame is only added when the device is reached directly, that
                // is, with no parent Bluetooth device; phase 3 applies the same rule.
                if (communicationData.getParentBluetoothDevice() == null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;
            case 3:
                mRequests.addAll(mFrameManager.statusV5());
                if (communicationData.getParentBluetoothDevice() == null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;
            // Phase 4 passes this product as the second argument to both input writers, while
            // phase 33 passes null; in both, the first argument is this device's cache from
            // DataManager.
            case 4:
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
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
            case 21:
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            // mNewName must be non-null here because equals is called on it. The rename frame is
            // added only when the name differs from generalData's, while the install-end frame
            // with mNewCode and the time frame are always added.
            case 22:
                if (!mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
            case 33:
                // In communication mode I, mNewCode is overwritten with the stored Bluetooth key
                // before the install-end frame, so any code left by an earlier phase is replaced.
                if (communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                    mNewCode = generalData.getBluetoothKey();
                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                    mRequests.addAll(mFrameManager.setTimeV6());
                }
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), null));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), null));
                break;
            case 32:
                // Phase 32 frames depend only on isLoRaWANProduct and isBattery; no cache is
                // passed to the frame builder.
                mRequests.addAll(mFrameManager.writeLoRaConfiguration(this.isLoRaWANProduct(), this.isBattery(), null));
                break;

            case 25:
                mRequests.addAll(mFrameManager.testLora());
                break;
            case 26:
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;
            case 27:
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;
        }

        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(this);
        }
    }

    /**
     * Over BLE the identification frames are sent. Over net or web server, a URLInformation read
     * starts, and its lecture flag is true exactly when the link is not by net. Without mHTTPLink,
     * or with no known transport, notifyError is called.
     */
    @Override
    public void identification() {
        mPhase = 2;
        if (communicationData.isByBluetooth()) {
            this.sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLInformation(this, isWifiAndHttpV2())
                        .lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * No transport check: phase 21 always goes through sendCommand, which sends identification
     * followed by the install code request.
     */
    @Override
    public void identificationInstall() {
        mPhase = 21;
        sendCommand();
    }

    /**
     * Stores the name and code that phase 22 reads while building frames; the name is compared
     * with the current one there.
     */
    @Override
    public void exitBleInstall(String nom, int locking_code) {
        mPhase = 22;
        mNewName = nom;
        mNewCode = locking_code;
        sendCommand();
    }

    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }


    /**
     * Over HTTP no request is built here; manageHttpAnswer is called directly.
     */
    @Override
    public void readConfiguration() {
        mPhase = 1;
        if (communicationData.isByBluetooth()) {
            this.sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                manageHttpAnswer();
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * Phase 3 reads status only, without the time frame that phase 1 adds.
     */
    @Override
    public void readState() {
        mPhase = 3;
        if (communicationData.isByBluetooth()) {
            this.sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLStatus(this).lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * Over HTTP the configuration is posted only when it differs from productCache or the cache's
     * general data has not been sent; otherwise manageHttpAnswer runs straight away.
     */
    @Override
    public void writeConfiguration(Product productCache) {
        mPhase = 4;
        if (communicationData.isByBluetooth()) {
            this.sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                if (isConfigurationDifferent(productCache) || !productCache.generalData.hasBeenSent())
                    new URLConfiguration(this).ecriture(!communicationData.isByNet(), productCache);
                else {
                    manageHttpAnswer();
                }
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * Phase 33 frames are built in sendCommand from the DataManager cache.
     */
    @Override
    public void setupWrite(Product productCache) {
        mPhase = 33;
        sendCommand();
    }

    /**
     * No transport check: the new code goes out only as BLE frames.
     */
    @Override
    public void writeSecurityCode(int new_code) {
        mPhase = 6;
        this.mNewCode = new_code;
        sendCommand();
    }

    /**
     * mNewName is set before the transport check, so it holds the new name even when notifyError
     * follows; over HTTP the name is posted through postName.
     */
    @Override
    public void writeName(String new_name) {
        mPhase = 7;
        this.mNewName = new_name;
        if (communicationData.isByBluetooth()) {
            this.sendCommand();
        } else if (communicationData.isByNet() || communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                new URLConfiguration(this).postName(!communicationData.isByNet(), new_name);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * Only the first entry of mTblAssocieDissocie is paired, so that list must not be empty.
     * Pairing needs a direct BLE link with no parent device, and the frames are built here because
     * sendCommand has no case for phase 19.
     */
    @Override
    public void association(CommandeAssociation commandeAssociation) {
        mPhase = 19;
        mCommandeAssociationDissociation = commandeAssociation;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();

            mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else {
            notifyError();
        }
    }

    /**
     * Same gating as association; the unpairing frame takes the command's mForced flag, and phase
     * 20 also has no case in sendCommand.
     */
    @Override
    public void dissociation(CommandeAssociation commandeAssociation) {
        mPhase = 20;
        mCommandeAssociationDissociation = commandeAssociation;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();

            mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else {
            notifyError();
        }
    }


    /**
     * Phase 25 goes through sendCommand with no transport check.
     */
    @Override
    public void testLora() {
        mPhase = 25;
        sendCommand();
    }

    /**
     * A read needs a direct BLE link with no parent device; the frames are the same ones
     * sendCommand builds for phase 26.
     */
    @Override
    public void readSensorValue(int input_index) {
        mPhase = 26;
        mCurrentInput = input_index;

        if (communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();

            mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else {
            notifyError();
        }
    }

    /**
     * A reset accepts any BLE link, including one through a parent device, and goes through
     * sendCommand in phase 27.
     */
    @Override
    public void resetSensorData(int input_index) {
        mPhase = 27;
        mCurrentInput = input_index;

        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeLoRaConfiguration(Product productCache) {
        mPhase = 32;
        sendCommand();
    }

    /**
     * Only delegates, so no inputs data is copied along with the status.
     */
    @Override
    public void copyStatusTo(Product destProduct) {
        super.copyStatusTo(destProduct);
    }

}
