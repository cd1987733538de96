/*
 * Models a product with twelve agricultural outputs plus a set of inputs. It copies and serializes
 * that data to and from JSON, and sends commands to the device over BLE or HTTP. Each public
 * operation first stores a phase code in mPhase, plus any name, code or input index in mNewName,
 * mNewCode or mCurrentInput. For Bluetooth it then calls sendCommand, which reads those fields to
 * choose the frames, so they must be set before that call. For the net or web-server channels it
 * builds URL request objects instead. Any other channel, or a missing mHTTPLink, ends in
 * notifyError.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.ManualAgriculturalCommand;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLPrograms;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.http.traitements.URLValues;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.AgriculturalData;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRAG_EU extends Product {

    /**
     * Both constructors run DansConstructeur after the superclass constructor, so the
     * product-specific data objects replace whatever the superclass set up.
     */
    public LRAG_EU() {
        super();
        DansConstructeur();
    }

    public LRAG_EU(boolean accesUrlEbox) {
        super(accesUrlEbox);
        DansConstructeur();
    }

    /**
     * Replaces the inputs, agricultural and status objects with fresh ones, so calling it again
     * discards any data already loaded. It also fixes the manufacturer type and output count and
     * sets the power source and a battery voltage derived from level 5.
     */
    public void DansConstructeur() {
        inputsData = new InputsData();

        // Both agricultural objects are built with 12 entries, the same count passed to setNbOut
        // below.
        agriculturalData = new AgriculturalData(12);
        agriculturalStatusData = new AgriculturalStatusData(12);
        manufacturerData.setType(102);
        manufacturerData.setNbOut(12);
        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5,false));
    }

    /**
     * Fills the model with fixed values so the product can be shown without a device; packageName
     * is only used to pick the default name.
     */
    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("660401ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbIn(1);
        // After this call getNbOut reports 4, while the agricultural arrays built in
        // DansConstructeur still hold 12 entries.
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("6.0");
        communicationData.setIPAddress("C8B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3,false));
        generalData.setRssi(3);
        // Program 0, first start/end slot: times 720 to 840, misting 120 and interval 10*60 = 600.
        agriculturalData.mPrograms[0].mStartEnds[0].setTime(720,840);
        agriculturalData.mPrograms[0].mStartEnds[0].setMistingTime(120);
        agriculturalData.mPrograms[0].mStartEnds[0].setIntervalTime(10*60);
        // Status entry 0 gets 7200 remaining, entry 1 off state 3, and entry 2 state 1 with 600
        // remaining.
        agriculturalStatusData.setDureeRestante(0,7200);
        agriculturalStatusData.setOffState(1,3);
        agriculturalStatusData.setState(2,1);
        agriculturalStatusData.setDureeRestante(2,10*60);
    }


    /**
     * Copies the base fields, then configuration, status and inputs into p, and always returns
     * true; copyStatusTo below copies only the status part.
     */
    @Override
    public boolean copyFieldsTo(Product p) {
        super.copyFieldsTo(p);
        agriculturalData.copyFieldsTo(p.agriculturalData);
        agriculturalStatusData.copyFieldsTo(p.agriculturalStatusData);
        inputsData.copyFieldsTo(p.inputsData);
        return true;
    }

    /**
     * Only configuration and inputs are written here; agriculturalStatusData is not part of this
     * JSON.
     */
    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        agriculturalData.jsonEncode(json);
        inputsData.jsonEncode(json);
    }

    /**
     * Writes an "inputs" array with one object per declared input, each given a 1-based "index";
     * with getNbIn() = 1 the array is [{..., "index": 1}]. The loop reads mInputs up to getNbIn(),
     * so that array must hold at least that many entries. A JSONException is only printed, so the
     * key may then be missing.
     */
    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
        agriculturalData.jsonIJCEncode(json);
        try {
            JSONArray inputs = new JSONArray();
            for(int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject input = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                input.put("index",i+1);
                inputs.put(input);
            }
            json.put("inputs",inputs);
        }
        catch(JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Unlike copyFieldsTo, only the live status travels here, leaving p's configuration and inputs
     * untouched.
     */
    @Override
    public void copyStatusTo(Product p) {
        super.copyStatusTo(p);
        agriculturalStatusData.copyFieldsTo(p.agriculturalStatusData);
    }

    /**
     * Decoding mirrors jsonEncode: base fields, then agricultural configuration, then inputs.
     */
    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        agriculturalData.jsonDecode(json);
        inputsData.jsonDecode(json);
    }

    /**
     * Mirrors jsonIJCEncode: base fields, agricultural data, then inputs.
     */
    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        agriculturalData.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }

    // Builds the BLE frames for the current phase and sends them
    @Override
    protected void sendCommand() {
        // The list is emptied first so frames from the previous phase are never resent; a phase
        // with no case below leaves it empty.
        mRequests.clear();
        switch(mPhase) {
            // Phase 1 is the full read: status, output status, clock set, characteristics and all
            // input configuration, thresholds and alerts.
            case 1 :
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.outputStatusV5());
                mRequests.addAll(mFrameManager.setTimeV6());
                mRequests.addAll(mFrameManager.readCarac());
                // Program configuration is read only while the agricultural data is still in its
                // just-created state.
                if (agriculturalData.isJustCreated()) {
                    mRequests.addAll(mFrameManager.readConfigV5());
                }
                // LoRa status is requested only when no parent Bluetooth device is set.
                if(communicationData.getParentBluetoothDevice() == null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                mRequests.addAll(mFrameManager.readInputsConfiguration());
                mRequests.addAll(mFrameManager.readInputsThresholds());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            case 3 :
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.outputStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                if(communicationData.getParentBluetoothDevice() == null) {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }
                break;
            case 4:
                // The values to write come from the DataManager device cache for this product, not
                // from this object's own fields.
                mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
                break;
            case 6:
                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
                break;
            case 13:
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            case 7:
                mRequests.addAll(mFrameManager.writeNameV6(mNewName));
                break;
            case 2:
                mRequests.addAll(mFrameManager.identificationV6());
                break;
            case 21:
                mRequests.addAll(mFrameManager.identificationV6());
                mRequests.addAll(mFrameManager.installCodeV5());
                break;
            // Needs mNewName to be non-null because equals is called on it; the name frame is only
            // sent when it differs from the stored name.
            case 22:
                if(!mNewName.equals(generalData.getName())) {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }
                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
                break;
            // Uses whatever input index was last stored in mCurrentInput, since testLora itself
            // does not set it.
            case 25:
                mRequests.addAll(mFrameManager.testLora());
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;
            case 26:
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;
            case 27:
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;
            case 5:
                // Output alerts are reset, then status, valve status and input alerts read again.
                mRequests.addAll(mFrameManager.resetValveStatusV5());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            // Phase 28 acknowledges input alerts, then rereads status, valve status and input
            // alerts so the model reflects the cleared state.
            case 28 :
                mRequests.addAll(mFrameManager.ackInputsAlerts());
                mRequests.addAll(mFrameManager.statusV5());
                mRequests.addAll(mFrameManager.readValveStatusV5());
                mRequests.addAll(mFrameManager.readInputsAlerts());
                break;
            default : break;
        }
        // When the link is down, the connection is ended and reopened for this product, while the
        // frames built above remain in mRequests.
        if(BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        }
        else {
            BleManager.getInstance().endConnection();
            BleManager.getInstance().connect(this);
        }
    }

    /**
     * Phase 2; over BLE it sends identification frames, otherwise it reads device information by
     * URL. The boolean given to lecture is !isByNet(), so it is true on the web-server path.
     */
    @Override
    public void identification() {
        mPhase = 2;
        if(communicationData.isByBluetooth()) {
            sendCommand();
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                URLInformation request = new URLInformation(this,isWifiAndHttpV2());
                request.lecture(!communicationData.isByNet());
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * Always uses the BLE path; there is no transport check or notifyError branch here.
     */
    @Override
    public void identificationInstall() {
        mPhase = 21;
        sendCommand();
    }
    /**
     * Name and code are stored before sendCommand because phase 22 reads both of them.
     */
    @Override
    public void exitBleInstall(String name, int code) {
        mPhase = 22;
        mNewName = name;
        mNewCode = code;
        sendCommand();
    }
    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }
    /**
     * The new code is stored so the phase 6 case can build its write frame from it.
     */
    @Override
    public void writeSecurityCode(int nouveauCode) {
        mPhase = 6;
        mNewCode = nouveauCode;
        sendCommand();
    }

    /**
     * Over HTTP, program reads are wrapped in Runnables and queued in mURLRequests when the data
     * is just created. Only the configuration read is started at once.
     */
    @Override
    public void readConfiguration() {
        mPhase = 1;
        if(communicationData.isByBluetooth()) {
            sendCommand();
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                if(agriculturalData.isJustCreated()) {
                    for(final URLPrograms request:URLPrograms.getProgramsRequests(this)) {
                        mURLRequests.add(new Runnable() {
                            @Override
                            public void run() {
                                request.lecture(!communicationData.isByNet());
                            }
                        });
                    }
                }
                URLConfiguration request = new URLConfiguration(this);
                request.lecture(!communicationData.isByNet());
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * Phase 7; over HTTP the name is posted directly through URLConfiguration instead of going
     * through mNewName.
     */
    @Override
    public void writeName(String nouveauNom) {
        mPhase = 7;
        mNewName = nouveauNom;
        if(communicationData.isByBluetooth()) {
            sendCommand();
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                URLConfiguration request = new URLConfiguration(this);
                request.postName(!communicationData.isByNet(),nouveauNom);
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }
    /**
     * Over BLE the nouvelleConfiguration argument is not used, since phase 4 takes its values from
     * the device cache. Over HTTP every program write is queued, and the configuration is posted
     * only when it differs.
     */
    @Override
    public void writeConfiguration(final Product nouvelleConfiguration) {
        mPhase = 4;
        if(communicationData.isByBluetooth()) {
            sendCommand();
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                for(final URLPrograms request:URLPrograms.getProgramsRequests(this)) {
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            request.ecriture(!communicationData.isByNet(),nouvelleConfiguration);
                        }
                    });
                }
                // When nothing differs, manageHttpAnswer is called directly so the queued program
                // writes still proceed without a configuration request.
                if(isConfigurationDifferent(nouvelleConfiguration)) {
                    URLConfiguration request = new URLConfiguration(this);
                    request.ecriture(!communicationData.isByNet(),nouvelleConfiguration);
                }
                else {
                    //will manage next http ask
                    manageHttpAnswer();
                }
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * Phase 3 is the lighter periodic read; compared with phase 1 it skips configuration, clock
     * and characteristics.
     */
    @Override
    public void readState() {
        mPhase = 3;
        if(communicationData.isByBluetooth()) {
            sendCommand();
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                URLStatus request = new URLStatus(this);
                request.lecture(!communicationData.isByNet());
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * Builds its BLE frames inline rather than through sendCommand. It sends the manual run, then
     * status and output status so the result is visible, and it connects without ending the old
     * connection first.
     */
    @Override
    public void agriManualRunValveRequest(int valve, int duration, int misting, int interval) {
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.testValvesV5(valve,duration,misting,interval));
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.outputStatusV5());
            if(BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                ManualAgriculturalCommand agriculturalCommand = new ManualAgriculturalCommand();
                agriculturalCommand.sendManualCommand(valve, duration, misting, interval);
                URLManual request = new URLManual(this);
                request.ecriture(!communicationData.isByNet(),agriculturalCommand);
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * Same shape as the manual run, but sends a stop for r; over HTTP it uses stopCommand on the
     * same URLManual endpoint.
     */
    @Override
    public void agriManualStopRequest(int r) {
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualStopV5(r));
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.outputStatusV5());
            if(BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                ManualAgriculturalCommand agriculturalCommand = new ManualAgriculturalCommand();
                agriculturalCommand.stopCommand(r);
                URLManual request = new URLManual(this);
                request.ecriture(!communicationData.isByNet(),agriculturalCommand);
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * Over HTTP the status command is sent with time 0 and state 1 for r, through URLStatus rather
     * than URLManual.
     */
    @Override
    public void agriStateOn(int r) {
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOnV5(r));
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.outputStatusV5());
            if(BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                ManualAgriculturalCommand agriculturalCommand = new ManualAgriculturalCommand();
                agriculturalCommand.sendStatusCommand(0, 1, r);
                URLStatus request = new URLStatus(this);
                request.ecriture(!communicationData.isByNet(),agriculturalCommand);
            }

            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * The HTTP form mirrors agriStateOn, with the time t first and state 0, so agriStateOff(r, 30)
     * sends sendStatusCommand(30, 0, r).
     */
    @Override
    public void agriStateOff(int r, int t) {
        mPhase = 8;
        if(communicationData.isByBluetooth()) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualOffV5(r, t));
            mRequests.addAll(mFrameManager.statusV5());
            mRequests.addAll(mFrameManager.outputStatusV5());
            if(BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            }
            else {
                BleManager.getInstance().connect(this);
            }
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                ManualAgriculturalCommand agriculturalCommand = new ManualAgriculturalCommand();
                agriculturalCommand.sendStatusCommand(t, 0, r);
                URLStatus request = new URLStatus(this);
                request.ecriture(!communicationData.isByNet(),agriculturalCommand);
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }
    /**
     * Pairing is allowed only over direct BLE with no parent device, and uses only the first entry
     * of mTblAssocieDissocie; every other case reports an error.
     */
    @Override
    public void association(CommandeAssociation commandeAssociationDissociation) {
        mPhase = 19;
        mCommandeAssociationDissociation = commandeAssociationDissociation;
        if(communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        }
        else {
            notifyError();
        }
    }
    /**
     * Same conditions as association; only the command's mForced flag is passed to the unpairing
     * frame.
     */
    @Override
    public void dissociation(CommandeAssociation commandeAssociationDissociation) {
        mPhase = 20;
        mCommandeAssociationDissociation = commandeAssociationDissociation;
        if(communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * Always goes through sendCommand, whatever the channel; phase 25 also resets sensor data for
     * the current mCurrentInput.
     */
    @Override
    public void testLora() {
        mPhase = 25;
        sendCommand();
    }

    /**
     * The input index is kept in mCurrentInput so both the BLE phase 26 frames and the HTTP
     * request use the same value.
     */
    @Override
    public void readSensorValue(int input) {
        mPhase = 26;
        mCurrentInput = input;
        if(communicationData.isByBluetooth()) {
            sendCommand();
        }
        else if(communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if(mHTTPLink != null) {
                URLValues request = new URLValues(this);
                request.getInputInstantValue(!communicationData.isByNet(), mCurrentInput);
            }
            else {
                notifyError();
            }
        }
        else {
            notifyError();
        }
    }

    /**
     * Phase 27; over HTTP the reset goes through URLConfiguration rather than URLValues.
     */
    @Override
    public void resetSensorData(int input) {
        mPhase = 27;
        mCurrentInput = input;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLConfiguration request = new URLConfiguration(this);
                request.resetSensorData(!communicationData.isByNet(), mCurrentInput);
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * Phase 5; over HTTP the acknowledgement is a single URLStatus call, with no rereads.
     */
    @Override
    public void ackOutputsAlerts() {
        mPhase = 5;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLStatus request = new URLStatus(this);
                request.ackOutputsAlerts(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

    /**
     * Phase 28 mirrors phase 5 but for inputs; over HTTP it is again one URLStatus call.
     */
    @Override
    public void ackInputsAlerts() {
        mPhase = 28;
        if (communicationData.isByBluetooth()) {
            sendCommand();
        } else if (communicationData.isByNet() ||
                communicationData.isByWebSrv()) {
            if (mHTTPLink != null) {
                URLStatus request = new URLStatus(this);
                request.ackInputsAlerts(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else {
            notifyError();
        }
    }

}
